package qnext.client;

// SHELL
public class ControlKeys {
}
