package qnext.client.server;

// SHELL
public class DataParser {
}
