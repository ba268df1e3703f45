package qnext.client.explorer.skins;

// SHELL
public class SubskinEntry {
}
