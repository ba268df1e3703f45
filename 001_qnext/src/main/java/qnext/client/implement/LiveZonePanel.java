package qnext.client.implement;

// SHELL
public interface LiveZonePanel {
}
