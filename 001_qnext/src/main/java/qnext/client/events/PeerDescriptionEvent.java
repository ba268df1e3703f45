package qnext.client.events;

// SHELL
public class PeerDescriptionEvent {
}
