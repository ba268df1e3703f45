package qnext.peernode.message.external;

import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JFrame;

import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * This handles the transfer of files between an external client and the
 * client.
 */

public final class ExternalClientFileHandler implements ExternalFileHandler {
    /**
     * Hashtable holding the FileEvent/FT session pairs.
     */
    private Hashtable<FileEvent, ExternalClientFileSession> activeSendSessions = new Hashtable<FileEvent, ExternalClientFileSession>();

    /**
     * Active FT sessions.
     */
    private final ArrayList<IFileTransfer> activeSessions = new ArrayList<IFileTransfer>();

    /**
     * Table of receive FT sessions.
     */
    private Hashtable<IFileTransfer, ExternalClientFileInvitation> activeReceiveSessions = new Hashtable<IFileTransfer, ExternalClientFileInvitation>();

    /**
     * The owner of this file handler
     */
    private ExternalClient owner;

    /**
     * Constructs this file handler with the owner.
     *
     * @param owner The owner
     */
    public ExternalClientFileHandler(ExternalClient owner) {
        /**
         * Assign owner.
         */
        this.owner = owner;
    }


    /**
     * Adds the given send session to the table.
     *
     * @param event   The FileEvent
     * @param session The session
     */
    private void addSendSession(FileEvent event, ExternalClientFileSession session) {
        activeSendSessions.put(event, session);
    }

    /**
     * Removes the given send session from the table.
     *
     * @param event The FileEvent
     */
    private void removeSendSession(FileEvent event) {
        activeSendSessions.remove(event);
    }


    /**
     * Returns the FileEvent/session pair.
     *
     * @param event The FileEvent
     * @return The FileEvent/session pair.
     */
    private ExternalClientFileSession getSendSession(FileEvent event) {
        return activeSendSessions.get(event);
    }


    /**
     * Tests if the given session is an active session.
     *
     * @param session The session
     * @return true if active
     */
    private boolean isActiveSession(IFileTransfer session) {
        // Reads the list without locking activeSessions, unlike add and remove.
        return activeSessions.contains(session);
    }

    /**
     * Adds the given session as an active session.
     *
     * @param session The session
     */
    private void addActiveSession(IFileTransfer session) {
        synchronized (activeSessions) {

            activeSessions.add(session);
        }
    }


    /**
     * Removes the given session from the active session table.
     *
     * @param session The session
     */
    private void removeActiveSession(IFileTransfer session) {
        synchronized (activeSessions) {
            activeSessions.remove(session);
            // Drops the session from both tables, so a receive stops being reachable from
            // cancelInvite as well.
            activeReceiveSessions.remove(session);
        }
    }


    /**
     * Disconnects the given session from the external client.
     *
     * @param session The session
     */
    private void sessionDisconnect(IFileTransfer session) {
        // Unlike cancel, decline and accept, exceptions from disconnect reach the caller.
        session.disconnect();
    }

    /**
     * Cancels the given session from the external client.
     *
     * @param session The session
     */
    private void sessionCancel(IFileTransfer session) {
        // Exceptions are swallowed, so a session that is already closed can be cancelled again
        // without error.
        try {
            session.cancel("cancel");
        } catch (Exception e) {
        }
    }


    /**
     * Declines the given session from the external client.
     *
     * @param session The session
     */
    private void sessionDecline(IFileTransfer session) {
        try {
            ((IFileTransferIncoming) session).reject("decline");
        } catch (Exception e) {
        }
    }


    /**
     * Accepts the given reply to the external client.
     *
     * @param session The session
     */
    private void sessionAccept(IFileTransfer session) {
        try {
            ((IFileTransferIncoming) session).accept();
        } catch (Exception e) {
        }
    }

    /**
     * This tells the FT that the external client has the ability to pause and continue sending.
     *
     * @return True if pausing is allowed when sending to this friend.
     */
    public boolean isPausable() {
        return (false);
    }

    /**
     * This tells the FT whether or not the file should be sent in a secure manner or not.
     *
     * @return True if the file should be sent securely when sending to this friend, false otherwise.
     */
    public boolean isSecure() {
        return (false);
    }


    /**
     * Gets the constant unique identifier of the remote host for queue management.
     */
    public String getUniqueIdentifier(int UID) {
        PeerNodeWrapper node = owner.getAPI().getNode(UID);
        if (node != null) {
            // Assumes every node reached by this UID has an ExternalFriend subscriber.
            ExternalFriend externalNode = (ExternalFriend) node.getPeerNodeSubscriber();
            return (externalNode.getUniqueIdentifier());
        }
        return (null);
    }


    /**
     * Gets the title to be used for a given file transfer.
     */
    public String getTitle(int UID) {
        PeerNodeWrapper node = owner.getAPI().getNode(UID);
        if (node != null) {
            ExternalFriend externalNode = (ExternalFriend) node.getPeerNodeSubscriber();

            /**
             * Get the protocol and display names..
             */
            String protocol = owner.getProtocolName();

            String nick = externalNode.getDisplayName();
            String user = externalNode.getName();
            // The account name is appended only when it differs from the display name ignoring
            // case. For example "Bob" with "bob" stays "Bob", while "Bobby" with "bob" becomes
            // "Bobby (bob)".
            if (nick.equalsIgnoreCase(user) == false)
                nick += " (" + user + ")";

            String title = owner.getAPI().skin.getSkin().findStringTableEntry("im.ft.external.title");

            // %1 is the friend label, %2 the protocol name and %3 the owner's display name.
            title = Toolbox.replaceAll(title, "%1", nick);
            title = Toolbox.replaceAll(title, "%2", protocol);
            title = Toolbox.replaceAll(title, "%3", owner.getDisplayName());

            return (title);
        }

        // Returned for a UID with no node; getUniqueIdentifier returns null in the same case.
        return ("???");
    }


    /**
     * Gets the destination user name, with resource.
     *
     * @param friend The Friend
     * @return The name.
     */
    private String getDestinationUserName(ExternalFriend friend) {
        String res = friend.getResourceName();
        // For example name "user" and resource "work" give "user/work"; with no resource only the
        // name is used.
        return friend.getName() + (res != null ? "/" + res : "");
    }


    /**
     * Sends a file to the specified external host using the definitions in args.
     * Errors will be set in the FileEvent.
     */
    public boolean sendFile(int UID, Object obj) {
        FileEvent event = (FileEvent) obj;

        try {
            /**
             * Get the destination path.
             */
            String[] file = new String[]{event.getSendPath()};

            /**
             * Get the peer node wrapper.
             */
            PeerNodeWrapper node = owner.getAPI().getNode(UID);
            if (node == null)
                throw new IOException("Contact not found - UID: " + UID);

            /**
             * Get the friend.
             */
            ExternalFriend externalNode = (ExternalFriend) node.getPeerNodeSubscriber();

            /**
             * Create the FT session.
             */
            IFileTransferOutgoing session = owner.client.createFileTransferOutgoing(getDestinationUserName(externalNode), file);

            /**
             * Add the session as an active one.
             */
            addActiveSession(session);

            /**
             * Create the file session.
             */
            ExternalClientFileSession esession = new ExternalClientFileSession(owner, session, event);

            /**
             * Add the listener
             */
            session.addFileSessionListener(esession);

            /**
             * Perform the send.
             */
            session.invite();

            /**
             * Add the session
             */
            addSendSession(event, esession);

            /**
             * Set the status.
             */
            event.setStatus(1);

            return (true);
        } catch (Exception e) {
            /**
             * Bummer, the send failed.
             */
            event.setStatus(10);
            event.setReason(0);

            e.printStackTrace();
        }

        return (false);
    }


    /***
     * Sending of the given event is completed.
     * UI should have already been removed.  This should not
     * attempt to close the UI.  That is done in a callback thread.
     */
    public void sendComplete(Object obj) {
        FileEvent event = (FileEvent) obj;

        /**
         * Get the session.
         */
        ExternalClientFileSession esession = getSendSession(event);

        // No-op for an event with no recorded send session, for example one whose send failed
        // before it was recorded.
        if (esession != null) {
            /**
             * Remove the session.
             */
            removeActiveSession(esession.getSession());

            /**
             * Remove the send session.
             */
            removeSendSession(event);

            /**
             * Dispose the session.
             */
            esession.dispose();
        }
    }

    /***
     * Asks the file handler if the specified file is a valid one to send out.  Setting
     * the specified warnings, or none at all if valid.
     */
    public boolean isValidSend(int UID, String name, long size) {
        /***
         * Currently all files are assumed to be valid.
         */
        return (true);
    }

    /***
     * A send was added to the queue and then cancelled.  It is being removed without
     * ever having been removing by the FTView manager.  An open UI session should
     * be disposed, as it was created when sending.
     */
    public void queuedSendCancelled(int UID, Object obj, long size) {
        FileEvent event = (FileEvent) obj;

        /**
         * Get the session.
         */
        ExternalClientFileSession esession = getSendSession(event);

        if (esession != null) {
            /**
             * GEt the session.
             */
            IFileTransfer session = esession.getSession();


            /**
             * Should have theoretically reached here before a connect attempt could have been
             * made.  However, close it anyway.
             */
            sessionCancel(session);
        }
    }


    /**
     * Gets the number of file transfer connections that the received files view will allow to occur
     * at the same time.
     *
     * @return The number of file transfer connections that can occur at the same time.
     */
    public int getConcurrentSendLimit() {
        // Only one external send runs at a time.
        return (1);
    }


    /**
     * Closes all sessions.
     */
    protected void close() {
        // Works on a snapshot, because removeActiveSession changes the list during the loop.
        Object sessions[] = activeSessions.toArray();

        for (int i = 0; i < sessions.length; i++) {
            IFileTransfer session = (IFileTransfer) sessions[i];

            /**
             * First remove the session
             */
            removeActiveSession(session);

            /**
             * Now get rid of it.
             */
            if (session instanceof IFileTransferOutgoing)
                sessionCancel(session);
            else
                sessionDecline(session);
        }
    }

    /***
     * Disposes this file handler, i.e. shutsdown.
     */
    public void dispose() {
        close();
    }


    /**
     * Gets the associated frame for the given UID.
     *
     * @param UID The UID
     * @return The associated frame
     */
    private JFrame getFrame(int UID) {
        SkinAPI skinAPI = owner.getAPI().skin;
        JFrame frame = skinAPI.getFrame(0);

        // The main skin frame is used unless the contact's window exists and is visible.
        ContactWindow cw = owner.getAPI().getContactWindowManager().getExistingContactWindow(UID);
        if (cw != null) {
            if (cw.isVisible())
                frame = cw.getSkinFrame().getFrame();
        }

        return (frame);
    }


    /**
     * Requests whether an incoming file receive should replace file of the same name
     * in the destination location.
     *
     * @param autoaccept If this receive came through autoaccept.
     * @param overwrite  If autoaccept had specified for the receive to overwrite.
     * @return True if the receive should replace an existing file, false if the receive should
     *         be declined.
     */
    private boolean requestReplace(FileEvent event, boolean autoaccept, boolean overwrite) {
        // Under autoaccept the stored overwrite choice decides and no dialog is shown.
        if (autoaccept)
            return (overwrite);

        SkinAPI skinAPI = owner.getAPI().skin;
        String options[] = new String[]{
                skinAPI.getSkin().findStringTableEntry("alert.overwrite"),
                skinAPI.getSkin().findStringTableEntry("alert.cancel")
        };

        int status = owner.getAPI().doAlertDialog(getFrame(event.getUID()),
                Skin.findImage("Common.Question"),
                "question",
                skinAPI.getSkin().findStringTableEntry("alert.the.file.already"),
                event.getFilename(),
                options,
                1);

        // Only option 0, overwrite, replaces the file. Any other result declines.
        return (status == 0);
    }


    /***
     * Receiving of the given event is completed.
     * UI should have already been removed.  This should not
     * attempt to close the UI.  That is done in a callback thread.
     */
    public void receiveComplete(Object obj) {
        FileEvent event = (FileEvent) obj;
        ExternalClientFileInvitation esession = (ExternalClientFileInvitation) event.getExternalFileInvitation();
        IFileTransfer session = esession.getSession();

        // Detaches the invitation listener only while the session is still registered, so a
        // repeated completion does nothing.
        if (isActiveSession(session)) {
            removeActiveSession(session);
            session.removeFileSessionListener(owner.getExternalClientFileSessionInvitation());
        }
    }

    /**
     * Cancels a pending FT invitation.
     *
     * @param friend  The friend
     * @param session The session
     */
    protected void cancelInvite(ExternalFriend friend, IFileTransfer session) {
        // Does nothing for a session that is no longer active, for example one already completed
        // or closed.
        if (isActiveSession(session)) {
            /**
             * Get the id.
             */
            TransferNode menu = (TransferNode) owner.getAPI().getPeerNodeMenu("File Transfer");
            FileTransferAPI api = (FileTransferAPI) menu.getPeerNodeAPI();

            /*
             * Get the primary event.
             */
            ExternalClientFileInvitation invite = activeReceiveSessions.get(session);
            // Invitations are found through activeReceiveSessions, which addInvite fills. A
            // session that was never added there cancels nothing.
            if (invite != null) {
                /**
                 * Cancel them all, their too late now (cancelled already).
                 */
                FileEvent events[] = invite.getEvents();
                for (int i = 0; i < events.length; i++) {
                    // Null entries are skipped. Each remaining event is first cancelled through
                    // the transfer API, then marked with reason 3 and status 10.
                    if (events[i] != null) {
                        api.cancelIncomingExternalFile(friend.getNode(), events[i].getExternalFileInvitation());


                        /**
                         * Set the status.
                         */
                        events[i].setReason(3);
                        events[i].setStatus(10);
                    }
                }
            }
        }
    }


    /**
     * Adds an FT invitation.
     *
     * @param friend  The friend
     * @param session The session
     */
    protected void addInvite(ExternalFriend friend, IFileTransfer session) {
        /***
         * Manage adding session as active.
         */
        addActiveSession(session);


        /**
         * Add the session listener.
         */
        session.addFileSessionListener(owner.getExternalClientFileSessionInvitation());


        /**
         * Get the id.
         */
        TransferNode menu = (TransferNode) owner.getAPI().getPeerNodeMenu("File Transfer");
        FileTransferAPI api = (FileTransferAPI) menu.getPeerNodeAPI();


        /**
         * Create the FT invite.
         */
        ExternalClientFileInvitation esession = new ExternalClientFileInvitation(owner, session);
        // This mapping lets cancelInvite reach the invitation's events. removeActiveSession clears
        // it again.
        activeReceiveSessions.put(session, esession);


        /**
         * Add the incoming file through the API.
         */
        api.addIncomingExternalFile(friend.getNode(), esession);
    }

    /***
     * The user accepted a file to be received.  Record the session, etc.  Possibly will need
     * to request update access locations.
     */
    public void acceptReceiveFile(int UID, Object obj, boolean autoaccept, boolean overwrite) {
        FileEvent event = (FileEvent) obj;
        ExternalClientFileInvitation ecfi = (ExternalClientFileInvitation) event.getExternalFileInvitation();

        try {
            /**
             * Get the session.
             */
            IFileTransferIncoming session = (IFileTransferIncoming) ecfi.getSession();


            /**
             * Get the destination, then get the parent directory, which is
             * where the session actually saves to.
             **/
            File file = new File(event.getReceivePath());

            /**
             * Get rid of an existing file before accepting (i.e. autoaccept overwrite mode)
             */
            if (file.exists()) {
                /**
                 * Ask whether to replace the file.
                 */
                if (requestReplace(event, autoaccept, overwrite) == false) {
                    /**
                     * Decline the receive.
                     */
                    declineReceiveFile(UID, obj);

                    return;
                }

                /**
                 * Delete the file.
                 */
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }

            /**
             * Create the file session.
             */
            ExternalClientFileSession esession = new ExternalClientFileSession(owner, session, event);

            /**
             * Add the listener
             */
            session.removeFileSessionListener(owner.getExternalClientFileSessionInvitation());
            session.addFileSessionListener(esession);


            // A bare file name has no parent, so getParentFile returns null. The resulting
            // NullPointerException is caught below and sets status 10.
            File parent = file.isDirectory() ? file : file.getParentFile();

            /**
             * Verify that this directory existence
             */
            if (parent.exists() == false)
                parent.mkdirs();

            /**
             * Set the directory.
             */
            session.setSaveToDirectory(parent);


            /**
             * Manage successfully accepting the file.
             */
            sessionAccept(session);


            /**
             * Set status to ready.
             */
            event.setStatus(7);

        } catch (Exception e) {
            /**
             * Failed for some odd reason.
             */
            event.setStatus(10);
            event.setReason(0);

            e.printStackTrace();
        }
    }

    /***
     * The user refused a file to be received.  Close the session, etc.
     */
    public void declineReceiveFile(int UID, Object obj) {
        FileEvent event = (FileEvent) obj;
        ExternalClientFileInvitation ecfi = (ExternalClientFileInvitation) event.getExternalFileInvitation();

        /**
         * Get the session.
         */
        IFileTransferIncoming session = (IFileTransferIncoming) ecfi.getSession();

        /**
         * Take action for successful decline.
         */
        sessionDecline(session);
        sessionDisconnect(session);


        /**
         * Set the reason and status.
         */
        event.setReason(6);
        event.setStatus(10);
    }


    /***
     * The receive is being cancelled by the receiver, i.e. the user did
     * it by hand.
     */
    public void cancelReceiveFile(int UID, Object obj) {
        FileEvent event = (FileEvent) obj;
        ExternalClientFileInvitation ecfi = (ExternalClientFileInvitation) event.getExternalFileInvitation();

        /**
         * Get the session.
         */
        IFileTransferIncoming session = (IFileTransferIncoming) ecfi.getSession();

        // A hand cancel only disconnects, and is marked reason 7 rather than the decline reason 6.
        sessionDisconnect(session);

        /**
         * Set status.
         */
        event.setReason(7);
        event.setStatus(10);
    }
}
