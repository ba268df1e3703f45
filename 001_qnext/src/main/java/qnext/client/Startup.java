package qnext.client;

// SHELL
public class Startup {
}
