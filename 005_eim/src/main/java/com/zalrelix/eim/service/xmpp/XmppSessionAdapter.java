/*
 * Ties the low-level XMPP connection to the XmppClient. Lifecycle callbacks go to the client: when
 * the connection opens, reading starts and then login runs; when connected, the session is
 * initialised; when closed, connection error handling runs. Errors are wrapped as
 * AdminMessageEvents for the client's listeners. The user, authentication and visibility checks
 * ask the client or compare against the server name.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.OutgoingPacket;

public final class XmppSessionAdapter extends AbstractXmppConnection {

    private XmppClient service;

    public XmppSessionAdapter( OutgoingPacket config, XmppClient service ) {
        super( config );

        this.service = service;
    }

    public void reportError( IMessage.Reason reason, String what, Throwable e ) {
        AdminMessageEvent adminMessage = new AdminMessageEvent( 0, reason, what, e );

        service.notifyListeners( adminMessage );
    }

    public XmppClient getService() {
        return service;
    }

    /**
     * A name without domain is taken as one of this server's users.
     */
    public boolean isUserInDomain( UidUser user ) {
        final String name = user.getName();
        final int at = name.indexOf( '@' );
        return at < 0 || name.substring( at + 1 ).split( "/" )[0].equalsIgnoreCase( getServerName() );
    }

    @Override
    protected void onConnectionOpened() {
        // Reading starts before login, so the server's replies to the login are received.
        startReading();

        service.login();
    }

    @Override
    public void onConnected() {
        service.initSession();
    }

    @Override
    public void onClosed() {
        service.handleConnectionError();
    }

    @Override
    public boolean isAuthenticationEnabled() {
        // Authentication is allowed only while the client reports itself disconnected, and never
        // when there is no client.
        return (service != null) && service.isDisconnected();
    }

    /**
     * Whether contacts that come online are asked for their last activity (jabber:iq:last); the
     * log tag XMPPDiscoveryEnabled turns it off.
     */
    public boolean isDiscoveryEnabled() {
        return EIMLogger.getInstance().getTagFlag( "XMPPDiscoveryEnabled", true );
    }

    public boolean isAllowed( UidUser to ) {
        return service.isContactVisible( to );
    }
}
