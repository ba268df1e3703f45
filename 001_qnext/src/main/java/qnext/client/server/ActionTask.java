package qnext.client.server;

// SHELL
public class ActionTask {
}
