package qnext.client.user;

// SHELL
public interface PeerInfo {
}
