/*
 * Keeps the current user's mail accounts in a synchronized list, with one account per username
 * (ignoring case) and protocol pair. New accounts get descending negative ids and are added to the
 * user's peer tree when they are created. Accounts are removed from the tree when they are dropped
 * from the list. The registry also starts a ContactSyncThread for each auto-sync account and
 * writes the accounts inside an emails block. Loops over the list hold its lock so that size and
 * get stay consistent.
 */
package qnext.client.email;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.UserAccount;
import qnext.client.user.MailAccount;

public final class EmailAccountRegistry {

    private final List accounts = Collections.synchronizedList(new ArrayList());
    /**
     * Decremented by each createAccount call, even when the add fails, e.g. -99000 and then
     * -99001.
     */
    private int nextId = -99000;

    private UserAccount userManager;

    public EmailAccountRegistry(UserAccount manager) {
        userManager = manager;
    }

    public int size() {
        return accounts.size();
    }

    /**
     * Returns the localized protocol label, or null for an unknown id.
     */
    public static String getProtocolLabel(ClientContext context, int id) {
        String label = null;

        switch (id) {
            case 3:
                label = context.skin.findStringTableEntry("email.protocol.aol");
                break;
            case 4:
                label = context.skin.findStringTableEntry("email.protocol.dotMac");
                break;
            case 1:
                label = context.skin.findStringTableEntry("email.protocol.gmail");
                break;
            case 2:
                label = context.skin.findStringTableEntry("email.protocol.msn");
                break;
            case 5:
                label = context.skin.findStringTableEntry("email.protocol.yahoo");
                break;
        }

        return label;
    }

    public MailAccount[] getAccounts() {
        MailAccount[] accts = null;
        synchronized (accounts) {
            accts = new MailAccount[accounts.size()];
            accounts.toArray(accts);
        }
        return accts;
    }

    public MailAccount getAccount(int cursor) {
        return (MailAccount) accounts.get(cursor);
    }

    /**
     * Starts one ContactSyncThread per account with auto-sync enabled, while holding the list
     * lock.
     */
    public void startSyncs(ClientContext context) {
        synchronized (accounts) {
            for (int i = 0; i < size(); i++) {
                MailAccount acct = getAccount(i);
                if (acct.isAutoSync())
                    new ContactSyncThread(context, acct).start();
            }
        }
    }

    /**
     * The username is matched ignoring case, and the protocol must be equal.
     */
    public MailAccount findAccount(String username, int type) {
        synchronized (accounts) {
            for (int i = 0; i < size(); i++) {
                MailAccount acct = getAccount(i);
                if (acct.getUsername().equalsIgnoreCase(username))
                    if (type == acct.getProtocol())
                        return acct;
            }
            return null;
        }
    }

    /**
     * Nodes that are not e-mail containers give null.
     */
    public MailAccount findAccount(PeerNode node) {
        return (node.isEmailContainer()) ? findAccount(((MailAccount) node).getUsername(),
                ((MailAccount) node).getProtocol()) : null;
    }

    /**
     * synchronized on the registry so that the duplicate check and the add happen together for
     * concurrent creators.
     */
    private synchronized boolean addAccount(MailAccount acct) {
        return ((findAccount(acct.getUsername(), acct.getProtocol()) == null) && accounts.add(acct));
    }

    public synchronized boolean removeAccount(MailAccount acct) {
        if (accounts.remove(acct)) {
            userManager.getPeerTree().removeNode(acct.getParent(), acct);
            return true;
        }
        return false;
    }

    /**
     * The node is built before the duplicate check, so a rejected create still uses up an id.
     */
    public MailAccount createAccount(String username, String password) {
        MailAccount acct =
                new MailAccount(userManager.getPeerTree(), username, nextId--, 130);
        if (addAccount(acct)) {
            acct.setUsername(username);
            acct.setPassword(password);
            acct.setStatic(true);
            return acct;
        } else {
            return null;
        }
    }

    /**
     * The indent rises by one after the opening tag, so with an indent of 2, "<emails>" and
     * "</emails>" sit at 2 and each account at 3; a blank line follows.
     */
    public void writeAccounts(ClientContext context, OutputStreamWriter out, int indent)
            throws IOException {
        context.writeLine(out, indent++, "<emails>");
        synchronized (accounts) {
            for (int i = 0; i < size(); i++)
                getAccount(i).writeAccount(context, out, indent);
        }
        indent--;
        context.writeLine(out, indent, "</emails>");
        context.writeLine(out, 0, "");
    }
}
