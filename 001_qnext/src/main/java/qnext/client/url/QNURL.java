package qnext.client.url;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.PendingRequest;
import qnext.client.user.ExternalZone;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;

/**
 * This class represents an open connection to a Qnext URL.  This class
 * can be created on message, and a connection will be established as soon as possible.  Callers should
 * be ready to handle callbacks at any time except for during initialization.
 *
 */
public class QNURL implements PendingRequest.ConnectCallback {
    /**
     * Normal order is INITIALIZED, RESOLVING, RESOLVED, COMPLETE. ERRORSTATE is final: once fail()
     * sets it, setStatus() and fail() both ignore every later call.
     */
    public static final int ERRORSTATE = -1;
    public static final int INITIALIZED = 0;
    public static final int RESOLVING = 1;
    public static final int RESOLVED = 2;
    public static final int COMPLETE = 3;

    /**
     * Error codes read through getError(). The value stays ERROR_NONE unless status reached
     * ERRORSTATE.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNABLE_TO_RESOLVE = 1;
    public static final int ERROR_OFFLINE = 2;
    public static final int ERROR_ZONE_NOT_FOUND = 3;

    public static final String QNEXT_PROTOCOL = "qn";
    public static final String PROTOCOL_SEPERATOR = "://";
    public static final String HOST_SEPERATOR = "/";

    private ClientContext server = null;
    private int uid = 0;
    private String zone = null;
    private PeerNodeClient peer = null;
    private boolean addedPeer = false;
    private ExternalZone externZone = null;

    private URLConnector.ConnectionListener callback = null;
    private int status = INITIALIZED;
    private int error = ERROR_NONE;

    private Hashtable params = null;

    /**
     * Constructor
     *
     * @param server Client Context
     * @param s the URL to open
     * @throws QNURLException
     */
    public QNURL(ClientContext server, String s)
            throws QNURLException {
        // This must be assigned first, because every parse error, including those raised inside
        // stripParameters, builds its message through server.skin.
        this.server = server;

        // Strip out any parameter sets
        s = stripParameters(s);

        int i = s.indexOf(PROTOCOL_SEPERATOR);

        if (i < 0) {
            throw new QNURLException(formatMessage("qnurl.no.protocol", s));
        }
        if (!s.substring(0, i).equalsIgnoreCase(QNEXT_PROTOCOL))
            throw new QNURLException(formatMessage("qnurl.protocol",
                                                   s));
        String address = s.substring(i + PROTOCOL_SEPERATOR.length());
        int j = address.indexOf(HOST_SEPERATOR);
        if (j < 0) {
            throw new QNURLException(formatMessage("qnurl.no.host", s));
        }
        String uidText = address.substring(0, j);
        try {
            uid = Integer.parseInt(uidText);
        } catch (Exception _ex) {
            throw new QNURLException(formatMessage("qnurl.invalid.uid",
                                                   s));
        }
        // Zero and negative numbers parse, but they are rejected here, so uid is always positive
        // after construction.
        if (uid <= 0)
            throw new QNURLException(formatMessage("qnurl.invalid.uid",
                                                   s));
        zone = address.substring(j + HOST_SEPERATOR.length());
    }

    /**
     * Format a message from the string table
     *
     * @param key   name of string table key
     * @param value string to substitute
     * @return string from table
     */
    private String formatMessage(String key, String value) {
        // Returns the string table entry with every "%1" replaced by value.
        String message = server.skin.findStringTableEntry(key);
        return Toolbox.replaceAll(message, "%1", value);
    }

    /**
     * Encodes a String for use as a parameter in a QNURL.
     */
    public static String paramEncode(String s) {
        //First replace the % itself, since every encoded item contains it.
        s = Toolbox.replaceAll(s, "%", "%25");
        // For example "50% a=b" becomes "50%25%20a%3Db".
        s = Toolbox.replaceAll(s, " ", "%20");
        s = Toolbox.replaceAll(s, "=", "%3D");
        s = Toolbox.replaceAll(s, "&", "%26");
        s = Toolbox.replaceAll(s, "?", "%3F");

        return s;
    }

    /**
     * Decodes a String from a parameter in a QNURL.
     */
    public static String paramDecode(String s) {
        //Last Replace the % itself, since every encoded item contains it.
        s = Toolbox.replaceAll(s, "%3F", "?");
        // Because %25 is decoded last, "%253D" decodes to "%3D" and not to "=".
        s = Toolbox.replaceAll(s, "%26", "&");
        s = Toolbox.replaceAll(s, "%3D", "=");
        s = Toolbox.replaceAll(s, "%20", " ");
        s = Toolbox.replaceAll(s, "%25", "%");

        return s;
    }

    /**
     * Formats a jar URL from a path to the jar file, and the name of an entry inside that jar.
     */
    public static String getJarURL(String jarPath, String entry) {
        // The leading "/" is dropped so the entry doesn't follow "!/" with a second slash.
        if (entry.startsWith("/")) {
            entry = entry.substring(1);
        }
        // Backslashes become forward slashes. "C:\a\b.jar" with entry "x/y" gives
        // "jar:file:/C:/a/b.jar!/x/y" before encoding, and "/home/a.jar" gives
        // "jar:file:/home/a.jar!/...".
        String path = jarPath.replace('\\', '/');
        if (path.startsWith("/")) {
            // The string is XML-encoded and then param-encoded, so it can sit as a parameter
            // value. paramDecode undoes only the outer layer.
            return paramEncode(Utility.xmlEncode("jar:file:/" + path.substring(1) + "!/" + entry));
        } else {
            return paramEncode(Utility.xmlEncode("jar:file:/" + path + "!/" + entry));
        }
    }

    /**
     * Strips the parameters from the URL, and saves them into the table as parsed
     *
     * @param s The URL to parse
     * @return URL minus parameter set
     * @throws QNURLException
     */
    private String stripParameters(String s)
            throws QNURLException {
        int qpoint = s.indexOf('?');
        String params = null;

        // With no '?', this.params stays null, and null is what openZone later receives.
        if (qpoint < 0) //No parameters to strip off
            return s;

        params = s.substring(qpoint + 1); //params contains the parameter set
        s = s.substring(0, qpoint);       //s contains just the URL

        // StringTokenizer skips empty tokens, so "a=1&&b=2" and a trailing "&" are fine. A URL
        // ending in "?" leaves this.params null.
        StringTokenizer st = new StringTokenizer(params, "&");

        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            int i;
            // Each pair needs a non-empty name before its first '='. "=x" and "x" throw, while
            // "a=" gives an empty value and "a=b=c" gives value "b=c".
            if ((i = tok.indexOf('=')) <= 0)
                throw new QNURLException(formatMessage("qnurl.invalid.uid",
                                                       s));
            // Names are not decoded, only values. For a repeated name the last value wins.
            String in = tok.substring(0, i);
            String value = paramDecode(tok.substring(i + 1));

            if (this.params == null)
                this.params = new Hashtable();

            this.params.put(in, value);
        }

        return s;
    }

    /**
     * Called by the pending request once the connection attempt has finished.
     */
    public synchronized void connectCallback(PendingRequest sr, boolean success) {
        // This runs on whichever thread completes the request. connect() holds this monitor but
        // releases it inside wait(), which lets this method in. notifyAll then ends that wait.
        if (!success)
            fail(ERROR_OFFLINE);
        else if (success)
            setStatus(RESOLVED);
        notifyAll();
    }

    /**
     * The loop re-checks after every wakeup. Interrupts are swallowed, so only a status change
     * ends the wait.
     */
    private synchronized void waitWhileStatus(int status) {
        while (getStatus() == status) {
            try {
                wait();
            } catch (InterruptedException _ex) {
            }
        }
    }

    /**
     * This method connects to the Qnext URL related to this URL object
     * The connection is performed on whatever thread calls this method, and
     * so will hang that thread until it completes.  Typically this method
     * will be called as the first segment in a software thread.
     *
     * @param cl implementation of the ConnectionListener interface for callbacks as to status
     */
    protected synchronized void connect(URLConnector.ConnectionListener cl) {
        // Only the first call proceeds; later calls on the same object do nothing.
        if (getStatus() != INITIALIZED) //Ensure you can only make the connection once.
            return;

        this.callback = cl;

        setStatus(RESOLVING);

        // Initialize data

        PeerTree tree = server.getSession().getUserData().getPeerTree();

        // A node that exists but is not a peer client is treated like an unknown uid. Of a friend
        // first seen as a visitor, the node added as a friend holds the shares.
        PeerNode node = tree.findSharingNode(uid);
        if (node == null)
            node = tree.findNodeByUid(uid);

        if (node != null && node.isPeerClient())
            peer = (PeerNodeClient) node;

        // Now, do the connection

        if (peer != null) {
            if (!(peer.isOnline())) {
                // Fail immediately
                fail(ERROR_OFFLINE);
                return;
            }

            // Connect
            if (server.getAccessList().isListed(uid)) {
                // For a listed uid, the rest of this method works on a copy with attributes 0,
                // placed under the anonymous node. The original node is left untouched.
                PeerNodeClient peerNew = (PeerNodeClient) peer.copy();

                peerNew.setAttributes(0);
                tree.addChild(tree.getAnonymousNode(), peerNew);
                peer = peerNew;
            }

            // If the peer allows external zones, no round trip is needed and status moves straight
            // to RESOLVED.
            if (!peer.allowsExternalPeerZones()) {
                PendingRequest pr = server.getPendingRequests().create(4);

                pr.setCallback(this);

                PeerThread pt = peer.threads.getThread();

                // The message carries pr's request id. connectCallback on pr ends the wait below.
                pt.setRequestId(pr.getRequestId());
                pt.send((Object) new PeerWrapper(17));
                waitWhileStatus(RESOLVING);
            } else {
                setStatus(RESOLVED);
            }
        } else {
            // For an unknown uid, a temporary node named by toString() is created. It is added to
            // the tree only after refreshIP succeeds, so a failure here leaves nothing to clean
            // up.
            peer = new PeerNodeClient(tree, toString(), uid, 16);

            peer.setKnownPeer(false);

            if (!peer.refreshIP(server)) {
                // Fail immediately
                fail(ERROR_UNABLE_TO_RESOLVE);
                return;
            }

            tree.addChild(tree.getAnonymousNode(), peer);

            // This tells fail() that the node was added by this object.
            addedPeer = true;

            PendingRequest pr = server.getPendingRequests().create(4);

            pr.setCallback(this);
            server.connectPeer(peer, 3,
                     pr.getRequestId());
            waitWhileStatus(RESOLVING);
        }

        // Did the connection succeed?

        if (getStatus() == RESOLVED) {
            // If the wait above ended in failure, status is ERRORSTATE and this whole block is
            // skipped. connectionError has already been sent.
            externZone = peer.externZoneList.findZoneByName(zone);

            if (externZone == null) {
                fail(ERROR_ZONE_NOT_FOUND);
                return;
            }

            // The node is looked up again from the tree rather than taken from peer. Both the node
            // and its thread may be null.
            PeerNode found = tree.findNodeByUid(uid);
            PeerNodeClient thisPeer = (found != null && found.isPeerClient()) ? (PeerNodeClient) found : null;

            if (thisPeer != null) {
                PeerThread pt = thisPeer.threads.getThread();

                if (pt != null)
                    pt.setPersistent(true);
            }

            // Go to specified external zone
            Toolbox.invokeAndWait(new Runnable() {
                public void run() {
                    server.getZoneHost().openZone(peer.getUID(),
                                                  externZone.getId(),
                                                  externZone.getName(),
                                                  params,
                                                  true);
                }
            });


            // invokeAndWait returns only after openZone has run, so COMPLETE is reported only once
            // the zone is open.
            setStatus(COMPLETE);
        }
    }

    /**
     * @return Returns the URL string that was used to initialize this object
     */
    public String toString() {
        // The string is rebuilt from uid and zone. Parameters are not included, and the protocol
        // is always lower case.
        return QNEXT_PROTOCOL + PROTOCOL_SEPERATOR +
               uid + HOST_SEPERATOR +
               zone;
    }

    /**
     * The status of this connection
     *
     * @return The status is one of the constant stati provided in this class
     */
    public int getStatus() {
        return status;
    }

    /**
     * Internal method to set the status
     *
     * @param stat status
     */
    private void setStatus(int stat) {
        // Don't allow setting if in an error state
        if (status == ERRORSTATE)
            return;

        // Listeners are called on the caller's thread. From connect() or connectCallback() that
        // thread still holds this object's monitor.
        status = stat;
        if (callback != null) {
            callback.connectionStatus(this, stat);
            // connectionComplete always follows a connectionStatus call carrying COMPLETE.
            if (stat == COMPLETE)
                callback.connectionComplete(this);
        }
    }

    /**
     * On error this method will return the related error code for the problem
     *
     * @return error code
     */
    public int getError() {
        return error;
    }

    /**
     * Called when the connection fails
     *
     * @param err error code
     */
    private void fail(int err) {
        // Don't change error state once failed
        if (status == ERRORSTATE)
            return;

        // The first error wins; later fail() and setStatus() calls are ignored.
        status = ERRORSTATE;
        error = err;

        // Remove the external peer if it's been added
        if (addedPeer) {
            if (peer.getParent() != null)
                server.getSession().getUserData().getPeerTree().removeChild(peer.getParent(), peer);
            // Cleared so this cleanup runs at most once.
            addedPeer = false;
        }

        if (callback != null) // Send error event
            callback.connectionError(this, err);
    }

    /**
     * Return the UID that this URL is associated with
     *
     * @return The user UID
     */
    public int getUID() {
        return uid;
    }

    /**
     * The Qnext zone that this URL is associated with.
     *
     * @return the string representing the zone for this instance
     */
    public String getZone() {
        return zone;
    }
}
