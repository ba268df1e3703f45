package qnext.client.catalog;

// SHELL
public class VersionEntry {
}
