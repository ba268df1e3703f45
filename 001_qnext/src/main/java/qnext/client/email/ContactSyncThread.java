/*
 * Fetches a mail account's contacts from the server and reconciles them with the account's stored
 * visible and hidden contact lists and with the peer-tree nodes under that account. run claims the
 * account and requests the contacts on this worker thread. It then hands the result to the UI
 * thread through Toolbox.invokeAndWait, where duplicates are dropped, the result is merged into
 * copies of the stored lists, and the lists are written back. syncAccount then rebuilds the tree
 * nodes and saves settings. The static helpers are also called from EmailAccountDialog, and every
 * contact match in them compares e-mail addresses ignoring case.
 */
package qnext.client.email;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import qnext.search.Contact;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.EmailClientNode;
import qnext.client.user.UserAccount;
import qnext.client.user.MailAccount;

public class ContactSyncThread extends Thread {
    private MailAccount account;
    private ClientContext server;
    /**
     * Kept as a field rather than a local because the anonymous Runnable in run reassigns it with
     * the de-duplicated array, which a captured local could not allow.
     */
    private Contact[] contacts;

    public ContactSyncThread(ClientContext server, MailAccount account) {
        this.account = account;
        this.server = server;
    }

    /**
     * Linear scan, so each call costs the array length; mergeContacts calls it once per list entry
     * when purging.
     */
    private static boolean containsContact(Contact[] nodes, Contact node) {
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].getEmail().equalsIgnoreCase(node.getEmail()))
                return true;
        return false;
    }

    /**
     * With purge, entries of either list whose e-mail is absent from contacts are dropped, then
     * each fetched contact found in neither list is appended to the list picked by newVisible;
     * contacts already placed keep their list. Example: visible [a], hidden [b], contacts [b, c],
     * newVisible true gives visible [c], hidden [b]. Without purge, every fetched contact is
     * appended with no check against existing entries.
     */
    protected static void mergeContacts(List visibleContacts,
                                        List hiddenContacts, Contact[] contacts, boolean purge,
                                        boolean newVisible) {

        if (purge) {
            // Walks backwards so removing index i does not shift the entries still to be checked.
            for (int i = visibleContacts.size() - 1; i >= 0; i--) {
                if (!containsContact(contacts, (Contact) visibleContacts.get(i)))
                    visibleContacts.remove(i);
            }
            for (int i = hiddenContacts.size() - 1; i >= 0; i--) {
                if (!containsContact(contacts, (Contact) hiddenContacts.get(i)))
                    hiddenContacts.remove(i);
            }

            for (int i = 0; i < contacts.length; i++) {
                if (findContact(visibleContacts, contacts[i]) == null
                        && findContact(hiddenContacts, contacts[i]) == null) {
                    if (newVisible)
                        visibleContacts.add(contacts[i]);
                    else
                        hiddenContacts.add(contacts[i]);
                }
            }
        } else {
            for (int i = 0; i < contacts.length; i++) {
                if (newVisible)
                    visibleContacts.add(contacts[i]);
                else
                    hiddenContacts.add(contacts[i]);
            }
        }
    }

    /**
     * Returns the first entry whose e-mail equals username ignoring case, or null when none does
     * or the array is empty.
     */
    public static Contact findContact(Contact[] contacts, String username) {
        for (int i = 0; i < contacts.length; i++)
            if (contacts[i].getEmail().equalsIgnoreCase(username))
                return contacts[i];
        return null;
    }

    public static Contact findContact(List contacts, String username) {
        for (int i = 0; i < contacts.size(); i++)
            if (((Contact) contacts.get(i)).getEmail().equalsIgnoreCase(username))
                return (Contact) contacts.get(i);
        return null;
    }

    protected static Contact findContact(List contacts, Contact contact) {
        return findContact(contacts, contact.getEmail());
    }

    /**
     * Keeps the first contact for each e-mail ignoring case and preserves input order, e.g. [A@x,
     * a@X, b@y] becomes [A@x, b@y]; the lookup inside the loop makes this quadratic.
     */
    protected static Contact[] distinctContacts(Contact[] contacts) {
        ArrayList subset = new ArrayList();
        for (int i = 0; i < contacts.length; i++) {
            if (findContact(subset, contacts[i]) == null)
                subset.add(contacts[i]);
        }
        Contact[] result = new Contact[subset.size()];
        subset.toArray(result);
        return result;
    }

    /**
     * Any node that is not an e-mail client reports false, so syncNodes removes such nodes from
     * the account's groups.
     */
    private static boolean hasListedNode(List contacts, PeerNode toFind) {
        if (toFind.isEmailClient()) {
            EmailClientNode node = (EmailClientNode) toFind;
            for (int i = 0; i < contacts.size(); i++)
                if (((Contact) contacts.get(i)).getEmail().equalsIgnoreCase(node.getEmail()))
                    return true;
        }
        return false;
    }

    /**
     * Searches exactly two levels, the parent's groups and their direct children, and returns the
     * first e-mail client node whose address matches.
     */
    private static PeerNode findNodeForContact(Contact contact, PeerNode parent) {
        PeerNode nodes[] = parent.getChildren();

        for (int i = 0; i < nodes.length; i++) {
            PeerNode[] children = nodes[i].getChildren();
            for (int j = 0; j < children.length; j++) {
                if (children[j].isEmailClient()) {
                    EmailClientNode node = (EmailClientNode) children[j];
                    if (contact.getEmail().equalsIgnoreCase(node.getEmail()))
                        return node;
                }
            }
        }

        return null;
    }

    /**
     * Adds the account node under the tree root, then finds or creates its "General" group and
     * marks it static; a null account does nothing.
     */
    public static void ensureGeneralGroup(UserAccount manager, MailAccount account) {
        if (account == null)
            return;

        manager.getPeerTree().addNode(manager.getPeerTree().getRoot(), account);

        PeerNode node = account.findGroup("General");
        if (node == null) {
            node = new PeerNode(manager.getPeerTree(), "General", -103, 38);
            node.setEditOnInsert(false); // fixed (0x20): not renamed
            manager.getPeerTree().addNode(account, node);
        }
        node.setStatic(true);
    }

    /**
     * Two passes over the account's groups. The first removes every group child not matched in
     * contacts. The second adds, to "General" only, a static e-mail client node for each contact
     * with no node in any group, so a contact already placed in another group stays there. If
     * "General" is missing, only the removals happen.
     */
    public static void syncNodes(UserAccount manager, MailAccount mailAccountNode, List contacts) {
        if (mailAccountNode == null)
            return;

        // walk the account's groups, remove nodes not in contacts list
        PeerNode emailAccounts[] = mailAccountNode.getChildren();
        for (int i = 0; i < emailAccounts.length; i++) {
            PeerNode nodes[] = emailAccounts[i].getChildren();
            for (int j = 0; j < nodes.length; j++) {
                if (!hasListedNode(contacts, nodes[j]))
                    manager.getPeerTree().removeNode(emailAccounts[i], nodes[j], false);
            }
        }

        PeerNode group = mailAccountNode.findGroup("General");
        if (group != null) {
            for (int i = 0; i < contacts.size(); i++) {
                PeerNode node = findNodeForContact((Contact) contacts.get(i), mailAccountNode);
                if (node == null) {
                    // The node label is the contact's name, or its e-mail when the name is empty.
                    node = new EmailClientNode(manager.getPeerTree(), EmailAccountDialog
                            .getDisplayName((Contact) contacts.get(i)),
                            4);
                    ((EmailClientNode) node).setEmail(((Contact) contacts
                            .get(i)).getEmail());
                    node.setStatic(true);
                    manager.getPeerTree().addNode(group, node);
                }
            }
        }
    }

    /**
     * Copies the array into a list so the list overload does the work.
     */
    public static void syncNodes(UserAccount manager, MailAccount mailAccountNode, Contact[] contacts) {
        List list = new ArrayList();
        list.addAll(Arrays.asList(contacts));
        syncNodes(manager, mailAccountNode, list);
    }

    /**
     * The account is found by username and protocol; if none matches, syncNodes returns early, but
     * settings are still saved.
     */
    public static void syncAccount(ClientContext server, String username, int type, List contacts) {
        UserAccount manager = server.getUserManager().getCurrentUser();
        syncNodes(manager, manager.getEmailAccountRegistry().findAccount(username, type), contacts);
        server.saveSettings();
    }

    /**
     * Posts a nodeChanged for this account's tree node on the UI thread, so the node repaints
     * around the sync.
     */
    private void notifyNodeChanged() {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                server.getUserManager().getCurrentUser().getPeerTree().getTreeModel().nodeChanged(
                        account.getNode());
            }
        });
    }

    /**
     * Runs on this worker thread up to the server reply; all list and tree edits are pushed to the
     * UI thread.
     */
    public void run() {
        // only one synchronization per account at a time
        if (!account.tryClaim())
            return;

        try {
            notifyNodeChanged();

            UserAccount manager = server.getUserManager().getCurrentUser();
            String protocolName = EmailAccountDialog.getProtocolName(account.getProtocol());

            notifyNodeChanged();

            ServerResponse emailContactResponse =
                    server.connection.retrieveEmailContacts(manager.getId(),
                            manager.getSessionId(), manager.getPrivateID(), protocolName,
                            account.getUsername(), account.getPassword());
            // Only error code 1 counts as success; any other code ends the sync with no message,
            // and the finally block still runs.
            if (emailContactResponse.getErrorCode() != 1)
                return;

            contacts = (Contact[]) emailContactResponse.getServerData();
            if (contacts == null)
                contacts = new Contact[0];

            // invokeAndWait blocks this worker until the merge and tree update are done, so the
            // finally block runs after them.
            Toolbox.invokeAndWait(new Runnable() {
                public void run() {
                    contacts = distinctContacts(contacts);
                    // The stored arrays are copied into lists that mergeContacts can add to and
                    // remove from.
                    List visibleContacts = Collections.synchronizedList(new ArrayList());
                    visibleContacts.addAll(Arrays.asList(account.getVisibleContacts()));
                    List hiddenContacts = Collections.synchronizedList(new ArrayList());
                    hiddenContacts.addAll(Arrays.asList(account.getHiddenContacts()));
                    ContactSyncThread.mergeContacts(visibleContacts, hiddenContacts, contacts, true,
                            account.isNewVisible());
                    account.setHiddenContacts(hiddenContacts);
                    account.setVisibleContacts(visibleContacts);
                    ContactSyncThread.syncAccount(server, account.getUsername(),
                            account.getProtocol(), visibleContacts);
                }
            });
        } finally {
            // Placed in finally so the account is touched and its node refreshed even after a
            // failed claim-free exit, an error code or an exception.
            account.touch();
            notifyNodeChanged();
        }
    }
}
