package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.RegistrationPacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.util.FormUtils;
import com.zalrelix.eim.service.xmpp.chat.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.handler.PacketCollector;
import com.zalrelix.eim.service.xmpp.request.AuthStage;
import com.zalrelix.eim.service.xmpp.register.ActionCode;
import com.zalrelix.eim.service.xmpp.register.RegistrationListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the ability to create a new account, change an account's password and delete
 * an account on XMPP servers.
 */
public class RegistrationManager {

    private static final EIMLogger logger = EIMLogger.getInstance();
    /**
     * Read once when the class loads; later changes to the log level do not affect this flag.
     */
    private static final boolean debugEnabled = logger.canLogInfo(EIMLogger.LogModule.XMPP_REGISTER);

    private AbstractXmppConnection connection;
    private RegistrationPacket registrationInfo = null;
    /**
     * Listeners told of the registration outcome.
     */
    private final List<RegistrationListener> listeners = new ArrayList<RegistrationListener>();

    private boolean supportsRegistration = false;
    private boolean initialized = false;


    /**
     * One handler per request. The action code decides how a non-error reply is used: 0 for the
     * answer to the fields request, 1 for the answer to account creation.
     */
    private class ResponseHandler implements PacketCollector {
        private final ActionCode action;

        public ResponseHandler(ActionCode action) {
            this.action = action;
        }

        public void processPacket(Stanza packet, PendingReply pending) {
            // stop pending from timer timeout
            pending.cancel();
            // Error replies go to every listener's onError for any action; registrationInfo and
            // initialized are left unchanged.
            if( ((IQ) packet).getType() == IQ.IQType.ERROR ) {
                for (RegistrationListener listener : (List<RegistrationListener>) (List) listeners) {
                    listener.onError(((IQ) packet));
                }
            } else {
                if (debugEnabled) logger.traceInfo(EIMLogger.LogModule.XMPP_REGISTER, "<<< " + packet.toXML());

                switch (action.getAction() ) {
                    case 0: // answer to the registration fields request
                        registrationInfo = (RegistrationPacket) packet;
                        // Reached only for non-error replies, so this always sets true.
                        setSupportsRegistration(registrationInfo.getType() != IQ.IQType.ERROR);
                        // Lets the polling loop in waitForInitialization finish.
                        initialized = true;
                    break;

                    case 1: // answer to the filled in registration fields
                        for (RegistrationListener listener : (List<RegistrationListener>) (List) listeners) {
                            listener.onSuccess();
                        }
                    break;

                    default:
                        logger.traceWarn(EIMLogger.LogModule.XMPP_REGISTER, "Receive packet with unknown action: " + action.getAction());
                    break;

                }
            }
        }
    }

    public RegistrationManager(AbstractXmppConnection connection) {
        this.connection = connection;
        // Sends the fields request only if connected and no info is held yet. initialized is then
        // set before any reply, so later calls do not throw and getUsernames waits for the reply
        // itself.
        requestRegistrationInfo();
        initialized = true;
    }

    void setSupportsRegistration(boolean supports) {
        supportsRegistration = supports;
    }

    public void requestRegistrationInfo() {
        if (registrationInfo == null && connection.isConnected()) {
            RegistrationPacket packet = new RegistrationPacket();
            packet.setTo( connection.getServerName() );

            OutgoingPacket out = new OutgoingPacket(packet.getPacketID());

            // The collector is attached before the request is sent, so a quick reply is not
            // missed.
            connection.collectReply(out).setCollector( new ResponseHandler( new ActionCode(0)));

            if (debugEnabled) logger.traceInfo(EIMLogger.LogModule.XMPP_REGISTER, ">>> " + packet.toXML());
            connection.sendPacket(packet);
        }
    }

    /**
     * Returns an unmodifiable Collection of the names of required account attributes,
     * waiting for the registration info from the server if it has not been received yet.
     *
     * @return the required account attributes.
     */
    public Collection<String> getUsernames() {
        if (!initialized) {
            throw new IllegalStateException("Account manager not initialized");
        }
        // Blocks the caller until the fields reply has arrived.
        waitForInitialization();
        
        Map<String, String> fields = registrationInfo.getFields();
        if (fields != null) {
            // An unmodifiable view backed by the fields map, so keys added later, such as
            // "username" in createAccount, show up in it.
            return Collections.unmodifiableSet(fields.keySet());
        }
        else {
            return Collections.emptySet();
        }
    }

    private void waitForInitialization() {
        if (registrationInfo == null) {
            // Cleared so the loop waits for ResponseHandler case 0 to set it again. Polls every
            // 500 ms; an interrupt is logged and polling goes on.
            initialized = false;
            requestRegistrationInfo();
            while (!initialized) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logger.traceWarnError(EIMLogger.LogModule.XMPP_REGISTER, e);
                }
            }
        }
    }

    /**
     * Returns the String value of a given account attribute, or <tt>null</tt> if it has not
     * been set or no registration info has been received.
     *
     * @param name the name of the attribute.
     * @return the String value of the attribute or <tt>null</tt> if it has not been set.
     */
    public String getRegistrationField(String name) {
        if (!initialized) {
            throw new IllegalStateException("Account manager not initialized");
        }
        if (registrationInfo != null) {
            return registrationInfo.getFields().get(name);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the instruction text provided by the server for account registration,
     * or <tt>null</tt> if no instructions were provided.
     *
     * @return the instruction text, or <tt>null</tt> if no instructions were provided.
     */
    public String getInstructions() {
        if (!initialized) {
            throw new IllegalStateException("Account manager not initialized");
        }
        // Does not wait for the fields reply; registrationInfo must already be set.
        return registrationInfo.getInstructionText();
    }


    /**
     * Creates a new account using the specified username and password, sending an empty
     * value for every other account attribute the server asks for.
     *
     * @param username the username.
     * @param password the password.
     * @throws AccountException if account creation is not supported.
     */
    public void createAccount(String username, String password ) throws AccountException {
        if (!supportsRegistration) {
            throw new AccountException("Server does not support account creation.");
        }
        Map<String, String> map = new HashMap<String, String>();
        // Every field the server asks for starts as ""; the overload then fills the first two.
        for (String attribute : this.getUsernames()) {
            map.put(attribute, "");
        }
        createAccount(username, password, map);
    }


    /**
     * Creates a new account using the specified username and password. The first account
     * attribute is set to the username's node, the second to the password; the map with these
     * values is sent to the server. The result is reported to the registered listeners.
     *
     * @param username   the username.
     * @param password   the password.
     * @param additional attribute values in name-value pairs that will be sent
     *                   to the server during account creation.
     * @throws AccountException if account creation is not supported.
     */
    public void createAccount(String username, String password, Map<String, String> additional)
            throws AccountException {
        if (!initialized) {
            throw new IllegalStateException("Account manager not initialized");
        }
        if (!supportsRegistration) {
            throw new AccountException("Server does not support account creation.");
        }

        // Create a new account creation packet.
        RegistrationPacket packet = new RegistrationPacket();
        packet.setType(IQ.IQType.SET);
        packet.setTo( connection.getServerName() );

        // The first field gets the username's node, e.g. "user@host" gives "user"; the second gets
        // the password. Which fields come first follows the iteration order of the map returned by
        // getFields. The caller's map is changed in place.
        int i = 0;
        for (String attribute : registrationInfo.getFields().keySet()) {
            if( i == 0 ) {
                additional.put(attribute, username.split("@")[0]);
            } else if ( i == 1 ) {
                additional.put(attribute, password);
            }
            i++;
        }
        packet.setFields(additional);

        // Afterwards getRegistrationField("username") returns the full username, and the live view
        // from getUsernames includes "username".
        registrationInfo.getFields().put("username", username);
        if (debugEnabled) logger.traceInfo(EIMLogger.LogModule.XMPP_REGISTER, ">>> " + packet.toXML());

        OutgoingPacket out = new OutgoingPacket(packet.getPacketID());

        // Only IQ stanzas that also match out reach the collector.
        AndFilter filter = new AndFilter(out, new PacketTypeFilter(IQ.class));

        // The result arrives asynchronously and is reported through onSuccess or onError.
        connection.collectReply(filter).setCollector( new ResponseHandler( new ActionCode(1)));
        connection.sendPacket(packet);
    }

    /**
     * Changes the password of the connection's account and waits for the server's reply.
     *
     * @param newPassword the new password
     * @throws AccountException if the server does not reply or replies with an error.
     */
    public void changePassword(String newPassword) throws AccountException {
        // Create a new registration packet.
        RegistrationPacket packet = new RegistrationPacket();
        packet.setType(IQ.IQType.SET);
        packet.setTo( connection.getServerName() );
        // Field names are fixed here, so this works without the fields reply and without checking
        // initialized.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("username", FormUtils.getNode(connection.getUser()));
        attributes.put("password", newPassword);
        packet.setFields(attributes);

        // Wait for the response from the server.
        OutgoingPacket out = new OutgoingPacket(packet.getPacketID());

        AndFilter filter = new AndFilter(out, new PacketTypeFilter(IQ.class));

        // The pending reply is registered before sending so the answer cannot be missed.
        PendingReply pendingReply = connection.collectReply(filter);

        connection.sendPacket(packet);

        // Null means no reply within the default timeout.
        IQ response = (IQ)pendingReply.waitForResponse(PacketTimeout.getDefault());

        // Cancelled in every case so the pending reply is released before any exception is thrown.
        pendingReply.cancel();
        if (response == null) {
            throw new AccountException("No response from server.");
        }
        else if (response.getType() == IQ.IQType.ERROR) {
            throw new AccountException( response.getErrorText(), response.getError() );
        }
    }

    /**
     * Deletes the currently logged into account. An exception will be thrown if the server
     * does not reply or replies with an error.
     *
     * @throws AccountException if an error occurs while deleting the account.
     */
    public void deleteAccount() throws AccountException {
        if (!connection.isLoggedIn()) {
            throw new IllegalStateException(
                    "Must be logged in to delete a account.");
        }

        // Create the account deletion packet
        RegistrationPacket packet = new RegistrationPacket();

        packet.setType(IQ.IQType.SET);
        packet.setTo( connection.getServerName() );

        Map<String, String> map = new HashMap<String, String>();
        // A lone "remove" field with an empty value asks the server to delete the account.
        map.put("remove", "");
        packet.setFields(map);

        OutgoingPacket out = new OutgoingPacket(packet.getPacketID());

        AndFilter filter = new AndFilter(out, new PacketTypeFilter(IQ.class));

        // Wait for the server's reply to the delete packet
        PendingReply pendingReply = connection.collectReply(filter);

        connection.sendPacket(packet);

        IQ response = (IQ)pendingReply.waitForResponse(PacketTimeout.getDefault());

        // Released on every outcome, as in changePassword.
        pendingReply.cancel();
        if (response == null) {
            throw new AccountException("No response from server.");
        }
        else if (response.getType() == IQ.IQType.ERROR) {
            throw new AccountException( response.getErrorText(), response.getError() );
        }
    }

    /**
     * Returns true if this manager is initialized.
     *
     * @return true if this manager is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }


    /**
     * Adds a listener of the registration outcome.
     */
    public void addListener(RegistrationListener listener) {
        ((List) listeners).add(listener);
    }

    public void removeListener(RegistrationListener listener) {
        listeners.remove(listener);
    }
}
