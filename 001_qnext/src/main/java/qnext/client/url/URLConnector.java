package qnext.client.url;

import java.util.Hashtable;

import qnext.client.server.ClientContext;

/**
 * The Qnext URL Connector is used to interact with Qnext URL objects and provide them with thread
 * safety.  Imagine that URL's can originate from any number of sources throughout the application.
 * For instance, they can be bookmarks, or they can be linked through other objects within the
 * application or from the web.  Any source can create a connection to the URL, so it's best to
 * have a central location for these connections to be most efficiently managed.
 *
 */
public class URLConnector {
    /**
     * The Qnext Client this cto is associated with
     */
    private ClientContext server = null;

    /**
     * The list of connections currently being established
     */
    private Hashtable connections = new Hashtable();

    /**
    * The constructor runs independently, and provides neccessary system info.
    */
    public URLConnector(ClientContext server) {
        this.server = server;
    }

    /**
    * Open the Qnext URL, passing events to the callback as necessary.
    *
    * @param  urlString The URL
    * @throws           QNURLException
    */
    public void open(String urlString, ConnectionListener cl) throws QNURLException {
        //Makes sure we can create this
        QNURL url = new QNURL(server, urlString);

        //Create thread to conect to this url
        new ConnectionThread(url, cl).start();
    }

    /**
    * Registers the Qnext URL, and inserts it into the table
    *
    * @param url one of the Qnext URL objects created by this cto.
    */
    public synchronized void register(QNURL url) {
        // Keyed by uid only, so a second URL for the same uid, even for another zone, blocks until
        // the first unregisters.
        while(connections.get(new Integer(url.getUID())) != null) {
            // wait() releases the monitor so unregister() can run.
            try {
                //This client is being connected to.
                wait();
            }
            catch(InterruptedException e) {}
        }

        //Put the URL
        connections.put(new Integer(url.getUID()), url);
    }

    /**
    * Unregisters the Qnext URL, removes it from the table and notifies any pending threads.
    *
    * @param url one of the Qnext URL objects created by this cto.
    */
    public synchronized void unregister(QNURL url) {
        //Remove the URL
        connections.remove(new Integer(url.getUID()));

        //The Last Connection Thread is now allowed to continue
        notifyAll();
    }

    /**
     * These methods are called on the ConnectionThread, possibly while it holds the QNURL's
     * monitor.
     */
    public interface ConnectionListener
    {
        public void connectionStatus(QNURL url, int status);
        public void connectionError(QNURL url, int error);
        public void connectionComplete(QNURL url);
    }

    private class ConnectionThread extends Thread {
        QNURL url = null;
        ConnectionListener listener = null;

        public ConnectionThread(QNURL url, ConnectionListener cl) {
            this.setName("Qnext URL connection worker thread: " + url);
            this.url = url;
            listener = cl;
        }

        /**
         * connect() returns after failures as well, so unregister always runs unless connect
         * throws. notifyAll wakes all waiters, and each one re-checks the table.
         */
        public void run() {
            //Register this URL
            register(url);

            //Connect to wherever we want to connect to
            url.connect(listener);

            //Unregister this URL
            unregister(url);
        }
    }
}
