package qnext.gui.contacts;

// SHELL
public class TreeModelSync {
}
