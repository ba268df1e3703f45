package qnext.client;

// SHELL
public class ServiceClassLoader {
}
