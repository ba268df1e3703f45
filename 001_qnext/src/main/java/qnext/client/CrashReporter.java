package qnext.client;

// SHELL
public class CrashReporter {
}
