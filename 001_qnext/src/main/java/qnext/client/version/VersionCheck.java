package qnext.client.version;

// SHELL
public class VersionCheck {
}
