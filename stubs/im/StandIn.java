/*
 * What the IM server stand-ins (im.msn.MsnServer, im.yahoo.YahooServer, im.myspace.MySpaceServer,
 * im.oscar.OscarServer)
 * share: a listening socket on 127.0.0.1 with a thread a connection, their accounts from
 * "login:password" arguments, every other account being a contact.
 */
package im;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StandIn implements Closeable {

    private final ServerSocket server;
    protected final Map<String, String> accounts = new LinkedHashMap<String, String>();

    /** Port 0 takes a free port. */
    protected StandIn(int port, Map<String, String> accounts) throws IOException {
        this.accounts.putAll(accounts);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** The accounts of the arguments after the port, else the defaults. */
    public static Map<String, String> of(String[] args, String... defaults) {
        Map<String, String> accounts = new LinkedHashMap<String, String>();
        for (String account : args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : defaults) {
            accounts.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        return accounts;
    }

    /** The port of the first argument, else the default. */
    protected static int port(String[] args, int port) {
        return args.length > 0 ? Integer.parseInt(args[0]) : port;
    }

    /** Serves a connection, in its own thread. */
    protected abstract Runnable connection(Socket socket) throws IOException;

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Accepts connections until closed. */
    public void run() {
        while (!server.isClosed()) {
            try {
                Thread t = new Thread(connection(server.accept()), getClass().getSimpleName());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Says where it listens, then runs. */
    protected void serve(String network) {
        System.out.println(network + " stand-in on 127.0.0.1:" + getPort() + " for " + accounts.keySet());
        run();
    }

    /** Runs in a thread of its own; gives the port. */
    public int start() {
        Thread t = new Thread(this::run, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return getPort();
    }

    protected List<String> contactsOf(String login) {
        List<String> contacts = new ArrayList<String>(accounts.keySet());
        contacts.remove(login);
        return contacts;
    }

    public static void close(Closeable connection) {
        try {
            connection.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
