package qnext.gui.contacts;

// SHELL
public interface TreeContract {
}
