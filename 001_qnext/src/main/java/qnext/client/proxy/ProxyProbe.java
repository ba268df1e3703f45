package qnext.client.proxy;

// SHELL
public class ProxyProbe {
}
