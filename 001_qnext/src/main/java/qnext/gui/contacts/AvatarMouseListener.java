package qnext.gui.contacts;

// SHELL
public class AvatarMouseListener {
}
