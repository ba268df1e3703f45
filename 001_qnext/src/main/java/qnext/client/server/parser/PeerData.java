package qnext.client.server.parser;

// SHELL
public class PeerData {
}
