package qnext.client.explorer.shares;

// SHELL
public interface PeerDropSubscriber {
}
