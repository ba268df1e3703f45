package qnext.client.explorer.eim;

// SHELL
public class EIMEntry {
}
