package qnext.client.proxy;

import qnext.client.server.ClientContext;

/**
 * The address of this machine as other machines of the network see it.
 */
public final class LocalAddress
{
    private LocalAddress()
    {
    }

    /**
     * The IPv4 address of this machine's first active network interface, as text.
     */
    public static String getLocalAddress()
    {
        return ClientContext.networkHosts.localHost().getHostAddress();
    }
}
