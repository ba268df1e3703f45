package qnext.client.pending;

// SHELL
public class PendingEvent {
}
