package qnext.gui.contacts.tooltip;

// SHELL
public class HoverTarget {
}
