package qnext.client.search;

// SHELL
public class SearchManager {
}
