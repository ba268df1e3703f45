package qnext.client.catalog;

// SHELL
public class VersionCatalog {
}
