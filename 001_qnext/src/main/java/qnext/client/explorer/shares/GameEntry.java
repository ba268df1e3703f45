package qnext.client.explorer.shares;

// SHELL
public class GameEntry {
}
