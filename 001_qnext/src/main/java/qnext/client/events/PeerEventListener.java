package qnext.client.events;

// SHELL
public interface PeerEventListener {
}
