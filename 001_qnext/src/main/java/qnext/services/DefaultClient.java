package qnext.services;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerClient;
import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * Default implementation of PeerClient; subclasses override the
 * methods they need.
 * @see qnext.client.implement.PeerClient
 */
public class DefaultClient implements PeerClient
{
    // PUBLIC PRIVATE <variables>

    protected ClientAPI api = null;                             // service api reference
    protected JPanel component = null;                          // GUI panel reference for client
    protected PeerServiceDescriptor descriptor = null;          // service descriptor reference

    /**
     * Created once per instance with this object as the user object, so getNode always returns the
     * same node. Its display text comes from toString, which gives getName.
     */
    private DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
                                                                // tree node holding this client
    
    protected BroadcastNode broadcastNode = null;               // node passed at initialization


    // PUBLIC PRIVATE <methods>

    /**
    * Gets a DefaultMutableTreeNode for this client.
    * @return a DefaultMutableTreeNode object containing this client as
    *   the user object
    */
    public final DefaultMutableTreeNode getNode()
    { return node; }

    /**
    * Gets the string representation of this client, set to the name.
    * @return the name of this client
    */
    @Override
    public String toString()
    { return getName(); }


    // IMPLEMENTATION

    /**
    * Returns the name of this client.
    */
    public String getName()
    { return "Default Client"; }


    /**
     * Returns the identification of this client.
     */
    public String getIdentification()
    { return("DEFAULTCLIENT"); }


    /**
     * Shared by every instance; subclasses override getVersion to report their own.
     */
    static final private String VERSION = "1.00.00";

    /**
    * @return the version of this client.
    */
    public String getVersion()
    { return VERSION; }


    /**
    * Indicates whether this client needs an active connection.
    * <br><br>Default is true.
    */
    public boolean requiresConnection()
    { return true; }

    public boolean requiresComponent()
    { return true; }

    /**
     * A fresh 0 x 0 Dimension each call, so callers may change it.
     */
    public Dimension getMinimumSize()
    { return (new Dimension(0,0)); }

    /**
     * Only stores the arguments and reports success. An override that skips super must set
     * broadcastNode, descriptor and component itself.
     */
    public boolean initializeClient(BroadcastNode node, JPanel userGUI,
            PeerServiceDescriptor serviceDcr)
    {
        broadcastNode = node;
        this.descriptor = serviceDcr;
        this.component = userGUI;
        return true;
    }

    /**
     * Nothing to release here.
     */
    public void closeClient()
    {
    }

    /**
     * Sets the API used by this client.
     *
     * @param api The ClientAPI reference.
     */
    public final void setAPI(ClientAPI api)
    { this.api = api; }


    /**
     * Handles data passed into the client's thread.
     *
     * @param node BroadcastNode reference for the parent thread.
     * @param data Object passed from our parent thread.
     */
    public boolean parseData(BroadcastNode node, Object data)
    { return true; }

    /**
     * Called when the client thread has been initialized.
     *
     * @param node BroadcastNode reference for the parent client thread.
     * @param userData Object passed to the thread.
     */
    public void threadInitialized(BroadcastNode node, Object userData)
    { }

    /**
     * Called when the thread is closing.
     *
     * @param userData Object associated with the thread.
     */
    public void threadClosing(Object userData)
    { }

    /**
     * Called when the thread initialization failed.
     *
     * @param userData Object associated with the thread.
     */
    public void threadFailed(Object userData)
    { }

    /**
     * @param yesno whether this client's zone is activated
     */
    public void zoneActivate(boolean yesno)
    {
    }

    /**
     * @param peer the PeerClient being attached.
     */
    public void attachingPeerClient(PeerClient peer)
    {
    }


    /**
     * @param peer the PeerClient being detached.
     */
    public void detachingPeerClient(PeerClient peer)
    {
    }

    /**
     * Defaults: streamable, and no implied invites.
     */
    public boolean isStreamable()
    { return true; }

    public void initializeSearchCriteria()
    { }
    
    public boolean supportsImpliedInvites()
    {
        return false;
    }

}
