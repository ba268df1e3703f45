package qnext.client.proxy;

import com.zalrelix.utility.Toolbox;

import java.util.logging.Level;

import qnext.client.Qnext;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.server.ClientContext;

/**
 * Proxy test worker thread.  This class controls the connection test worker used to
 * test the proxy connection.  This thread runs independent of the main thread and returns
 * a result.
 *
 */
public class ProxyTestThread extends Thread
{
    private ClientContext client;
    private boolean result = true;
    private boolean complete = false;
    private boolean quiet;
    private int port;

    public ProxyTestThread(ClientContext client, int port, boolean quiet)
    {
        setName("Proxy test worker thread: " + port + ", " + quiet);
        
        this.client = client;
        this.quiet = quiet;
        this.port = port;
    }

    /**
     * Blocks the current thread execution until the proxy test thread completes.
     * @return Boolean flag indicating the result of the test.
     */
    public boolean awaitResult()
    {
        while(!complete)
        {
            synchronized(this)
            {
                try{wait(100);}
                catch(InterruptedException e) {}
            }
        }

        return result;
    }

    private synchronized void markComplete()
    {
        client.splash.setSplashConnect(Qnext.getString("splash.connect.complete"));
        complete = true;
        notifyAll();
    }

    public void run()
    {
        if(ClientContext.isRestricted())
        {
            markComplete();
            return;
        }

        if(!quiet)
        {
            client.getServerHosts().select(4);
            port = client.getServerHosts().getPort();

            String text = Qnext.getString("splash.connect.testing");
            text = Toolbox.replaceAll(text, "%1", Integer.toString(port));            
            client.splash.setSplashConnect(text);

            LogFactory.getLogger(LogCategory.PROXY)
                    .log(Level.INFO, "Testing proxy requirement via server on port: " + port);
        }

        int probeID = (int)System.currentTimeMillis();

        try
        {
            ProxyProbe probe = new ProxyProbe(client, port, probeID);
            probe.start();

            ServerResponse response = client.server.proxyRequired(port, Integer.toString(probeID));
            probe.waitFor();

            if(response.getErrorCode() == 1)
                result = (Boolean)response.getServerData();

            // When not quiet, port 443 reporting no proxy requirement is checked again on port 80.
            if(!quiet)
            {
                if(!(result) && port == 443)
                {
                    LogFactory.getLogger(LogCategory.PROXY)
                            .log(Level.INFO, "Testing proxy requirement via server on port: " + 80);

                    String text = Qnext.getString("splash.connect.testing");
                    text = Toolbox.replaceAll(text, "%1", Integer.toString(80));

                    client.splash.setSplashConnect(text);

                    probe = new ProxyProbe(client, 80, probeID);
                    probe.start();

                    response = client.server.proxyRequired(80, Integer.toString(probeID));
                    probe.waitFor();

                    if(response.getErrorCode() == 1)
                        result = (Boolean)response.getServerData();
                    else
                        result = true; // Cannot determine, so fail safe
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = true; // Cannot determine, so fail safe
        }
        finally
        {
            // Ensure completion is always called to prevent thread from hanging.
            markComplete();
        }
    }
}
