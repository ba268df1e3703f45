package qnext.client.server.storage;

// SHELL
public class EmailEntry {
}
