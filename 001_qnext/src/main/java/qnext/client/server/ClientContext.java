package qnext.client.server;

// SHELL
public class ClientContext {
}
