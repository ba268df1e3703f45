package qnext.client.user;

import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.ProtocolSubscriber;

/**
 * The folder of one external network (a messaging account of another protocol) in the contact
 * tree: it holds that account's groups and contacts, and its subscriber is the client of that
 * network which answers for them.
 */
public class ProtocolContainer extends PeerNode
{
    private final ProtocolSubscriber subscriber;

    public ProtocolContainer( PeerTree aContext, ProtocolSubscriber aSubscriber, int aUid )
    {
        super( aContext, nameOf( aSubscriber ), aUid, PeerNode.ALLOWCHILDREN | PeerNode.PROTOCOL_GROUP );
        subscriber = aSubscriber;
        setStatic( true );
    }

    private static String nameOf( ProtocolSubscriber aSubscriber )
    {
        return aSubscriber instanceof ClientSubscriber ? ( (ClientSubscriber) aSubscriber ).getDisplayName() : "";
    }

    public boolean isExternalProtocol()
    {
        return true;
    }

    /** A top folder of the contact list, as the Qnext container (-110) and a mail account are. */
    public boolean isContainer()
    {
        return true;
    }

    public ProtocolSubscriber getSubscriber()
    {
        return subscriber;
    }

    public ProtocolSubscriber getProtocol()
    {
        return subscriber;
    }

    public ProtocolSubscriber getProtocolClient()
    {
        return subscriber;
    }

    public ProtocolSubscriber getProtocolSubscriber()
    {
        return subscriber;
    }

    public ProtocolSubscriber getService()
    {
        return subscriber;
    }

    /** The name of the account as the network client shows it now. */
    public String getName()
    {
        return subscriber instanceof ClientSubscriber ? ( (ClientSubscriber) subscriber ).getDisplayName() : super.getName();
    }

    public String getUniqueID()
    {
        return subscriber instanceof ClientSubscriber ? "PNP: " + ( (ClientSubscriber) subscriber ).getIdentifier() : null;
    }
}
