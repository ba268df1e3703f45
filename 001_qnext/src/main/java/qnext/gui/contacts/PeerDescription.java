package qnext.gui.contacts;

// SHELL
public class PeerDescription {
}
