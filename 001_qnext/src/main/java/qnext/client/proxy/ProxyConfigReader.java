package qnext.client.proxy;

// SHELL
public class ProxyConfigReader {
}
