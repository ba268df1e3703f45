package qnext.client.server;

// SHELL
public class PeerThread {
}
