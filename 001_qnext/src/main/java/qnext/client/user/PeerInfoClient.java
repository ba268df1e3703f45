package qnext.client.user;

// SHELL
public class PeerInfoClient {
}
