/*
 * Turns chat-state callbacks into notifications for the client. Only the composing start and
 * cancel callbacks act. Each one builds a NotifyIncoming from a numeric code and the sender's user
 * id, which the client's factory makes, and hands it to the client's listeners. The other three
 * callbacks ignore their arguments.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.event.NotifyIncoming;
import com.zalrelix.eim.service.xmpp.chat.extension.ChatStateListener;

public class ComposingNotifier implements ChatStateListener {

    private static final EIMLogger log = EIMLogger.getInstance();

    /**
     * Read once when the class loads, so changing the XMPP_NTF log level later does not turn these
     * trace lines on or off.
     */
    private static final boolean composingLogEnabled = log.canLogInfo( LogModule.XMPP_NTF );

    private XmppClient service;

    public ComposingNotifier( XmppClient service ) {
        super();

        this.service = service;
    }

    @Override
    public void onChatStateNotify( String fullName, String chatState ) {
        // do nothing
    }

    @Override
    public void onChatStateRequest( String fullName, String chatState ) {
        // do nothing
    }

    @Override
    public void onChatStateChanged( String fullName, String chatState ) {
        // do nothing
    }

    //--------------------------------------------------------------------------------------------------------------//

    @Override
    public void onComposingStart( String fullName, String chatState ) {
        // Code 1 is sent for the start of typing; fullName becomes a user id through the client's
        // factory before listeners see it.
        NotifyIncoming cmdMessage = new NotifyIncoming( 1,
                                                       service.getFactory().createUidUser( fullName ) );
        service.notifyListeners( cmdMessage );

        if (composingLogEnabled) {
            logMessage( LogModule.XMPP_NTF, " Composing a reply (From:" + fullName + ", " + chatState + ")" );
        }
    }

    @Override
    public void onComposingCancel( String fullName, String chatState ) {
        // Code 2 is sent for cancelled typing, the counterpart of code 1 in onComposingStart.
        NotifyIncoming cmdMessage = new NotifyIncoming( 2,
                                                       service.getFactory().createUidUser( fullName ) );
        service.notifyListeners( cmdMessage );

        if (composingLogEnabled) {
            logMessage( LogModule.XMPP_NTF, " Cancelled composing a reply (From:" + fullName + ", " + chatState + ")" );
        }
    }

    //--------------------------------------------------------------------------------------------------------------//

    private void logMessage( LogModule logModule, String what ) {
        log.traceInfo( logModule, what );
    }
}
