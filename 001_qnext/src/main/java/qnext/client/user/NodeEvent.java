package qnext.client.user;

import javax.swing.ImageIcon;

import qnext.client.implement.PeerNodeMenu;

/**
 * Something waiting for the user on a node of the contact tree (a message, a game offer, a
 * contact coming online...). The handler is the peer node menu that created the event and acts
 * on it when it is activated; the data is whatever that menu needs for it. An event without a
 * handler is a plain notification: its type, message and image say what is shown.
 */
public class NodeEvent
{
    private final PeerNodeMenu handler;
    private final Object data;
    private final int uid;
    private final long created = System.currentTimeMillis();

    private boolean processed = false;
    private int notificationType = 0;
    private String message = null;
    private ImageIcon image = null;

    public NodeEvent( PeerNodeMenu aHandler, int aUid )
    {
        this( aHandler, null, aUid );
    }

    public NodeEvent( PeerNodeMenu aHandler, Object aData, int aUid )
    {
        handler = aHandler;
        data = aData;
        uid = aUid;
    }

    public PeerNodeMenu getHandler()
    {
        return handler;
    }

    public Object getData()
    {
        return data;
    }

    /** The uid of the node the event belongs to. */
    public int getUID()
    {
        return uid;
    }

    public long getCreated()
    {
        return created;
    }

    /** True once the contact tree has handled the event in its current round. */
    public boolean getEventProcessed()
    {
        return processed;
    }

    protected void setEventProcessed( boolean value )
    {
        processed = value;
    }

    public void setNotificationType( int value )
    {
        notificationType = value;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String value )
    {
        message = value;
    }

    public ImageIcon getImage()
    {
        return image;
    }

    public void setImage( ImageIcon value )
    {
        image = value;
    }

    /** True when the handler is an instance of the given class. */
    public boolean isHandledBy( Class aClass )
    {
        return handler != null && aClass.isInstance( handler );
    }
}
