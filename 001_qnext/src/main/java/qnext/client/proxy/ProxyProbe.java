package qnext.client.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.server.ClientContext;

/**
 * Listens on a port of this computer while the server tests whether it can reach the client
 * there (the proxy test): the server connects and sends the probe's id, and the probe answers
 * with the same id, so the server knows it reached this client. The probe ends after one
 * connection, or when waitFor is called once the server has answered.
 */
public class ProxyProbe extends Thread
{
    /** How long the probe waits at most for the server's connection and its id. */
    private static final int TIMEOUT_MS = 15000;

    private final int port;
    private final int probeID;
    private ServerSocket listener = null;
    private volatile boolean reached = false;

    public ProxyProbe(ClientContext client, int port, int probeID)
    {
        super(client.threadGroup, "Proxy probe: " + port);
        setDaemon(true);
        this.port = port;
        this.probeID = probeID;
    }

    public void run()
    {
        ServerSocket socket = null;
        try
        {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            socket.setSoTimeout(TIMEOUT_MS);
            synchronized (this)
            {
                listener = socket;
            }
            Socket connection = socket.accept();
            try
            {
                connection.setSoTimeout(TIMEOUT_MS);
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "US-ASCII"));
                String line = in.readLine();
                if (line != null && line.trim().equals(Integer.toString(probeID)))
                {
                    OutputStream out = connection.getOutputStream();
                    out.write((probeID + "\r\n").getBytes("US-ASCII"));
                    out.flush();
                    reached = true;
                }
            }
            finally
            {
                connection.close();
            }
        }
        catch (IOException exc)
        {
            // No connection came, or the port can't be opened: the server won't reach the client.
            LogFactory.getLogger(LogCategory.PROXY).log(Level.INFO, "Proxy probe on port " + port + " ended: " + exc.getMessage());
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException exc)
                {
                    // already closed
                }
            }
        }
    }

    /**
     * Ends the probe once the server has answered (no connection is coming after that) and waits
     * for it to finish.
     */
    public void waitFor()
    {
        synchronized (this)
        {
            if (listener != null && !reached)
            {
                try
                {
                    listener.close();
                }
                catch (IOException exc)
                {
                    // already closed
                }
            }
        }
        try
        {
            join(TIMEOUT_MS);
        }
        catch (InterruptedException exc)
        {
            // stop waiting
        }
    }
}
