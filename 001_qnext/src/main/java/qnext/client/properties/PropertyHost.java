package qnext.client.properties;

// SHELL
public class PropertyHost {
}
