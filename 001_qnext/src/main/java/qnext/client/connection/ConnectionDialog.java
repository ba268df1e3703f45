package qnext.client.connection;

// SHELL
public class ConnectionDialog {
}
