/*
 * Runs the modal skin dialog that creates a new e-mail account for one protocol or edits an
 * existing account. buildDialog binds the skin components by id; in edit mode it also loads the
 * stored credentials and contact lists. The synchronize action starts RetrieveThread, which
 * validates the credentials on the UI thread, fetches contacts on a worker, and then merges them
 * into the visible and hidden lists back on the UI thread. The arrow icons move selected contacts
 * between the two lists. OK saves the account and calls ContactSyncThread.syncAccount. The
 * retrieving flag blocks a second fetch and blocks OK while a fetch is running, and OK is enabled
 * only once contacts is non-null.
 */
package qnext.client.email;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import qnext.search.Contact;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;
import qnext.client.user.MailAccount;

/**
 * Acts as its own Comparator for sorting contacts by display name, as the arrow icons'
 * ActionListener, and as the selection listener that enables the arrows.
 */
public class EmailAccountDialog
        implements ApplicationCallback, Comparator, ListSelectionListener, ActionListener {

    private ClientContext context = null;
    private com.zalrelix.skin.SkinDialog dialog = null;

    private InstanceTextField usernameField = null;
    private InstancePassword passwordField = null;
    private InstanceButton okButton = null;
    private InstanceToolIcon synchronizeIcon = null;
    private InstanceCheckBox synchronizeStartCheckBox = null;
    private InstanceCheckBox defaultListCheckBox = null;

    private InstanceList visibleList = null;
    private InstanceList hiddenList = null;

    private InstanceToolIcon leftIcon = null;
    private InstanceToolIcon rightIcon = null;
    private StatusControl statusControl = null;

    /**
     * volatile because parseAction sets it on the UI thread while RetrieveThread clears it on its
     * worker thread.
     */
    private volatile boolean retrieving = false;
    private String protocolName;
    private int protocolId;

    /**
     * Null means no contact list has been fetched or loaded yet; updateButtonStates uses this to
     * gate OK, the lists and the username field.
     */
    private Contact[] contacts = null;
    private List visibleContacts = Collections.synchronizedList(new ArrayList());
    private List hiddenContacts = Collections.synchronizedList(new ArrayList());

    private boolean editing = false;
    private MailAccount account;
    /**
     * Credentials from the last successful fetch, or from the loaded account; saving uses these
     * rather than the current field text.
     */
    private String username;
    private String password;

    /**
     * Create-mode constructor; errors from buildDialog are printed and swallowed, so the dialog
     * may be partly built.
     */
    public EmailAccountDialog(ClientContext context, JFrame quartermaster, int protocolId) {
        Skin.validateThread();

        this.context = context;
        this.protocolId = protocolId;

        protocolName = getProtocolName(protocolId);

        try {
            buildDialog(quartermaster);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edit-mode constructor; editing is set before buildDialog so that it loads the account.
     */
    public EmailAccountDialog(ClientContext context, JFrame jFrame, MailAccount account) {
        Skin.validateThread();

        this.context = context;
        protocolId = account.getProtocol();
        this.account = account;
        protocolName = getProtocolName(protocolId);
        editing = true;

        try {
            buildDialog(jFrame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The returned name is used both in string-table keys and in the server request, e.g. 5 gives
     * "yahoo" and the key "email.protocol.yahoo"; an unknown id gives "?".
     */
    public static String getProtocolName(int protocolId) {
        String protocolName;
        switch (protocolId) {
            case 1:
                protocolName = "gmail";
                break;
            case 3:
                protocolName = "aol";
                break;
            case 5:
                protocolName = "yahoo";
                break;
            case 2:
                protocolName = "msn";
                break;
            case 4:
                protocolName = "dotMac";
                break;
            default:
                protocolName = "?";
                break;
        }
        return protocolName;
    }


    // Shows the modal dialog and disposes it once it has been closed.
    public synchronized void closeDialog() {
        // dialog stays null only if the SkinDialog constructor threw in buildDialog, in which case
        // nothing is shown.
        Skin.validateThread();

        if (dialog != null) {
            dialog.setVisible(true);
            dialog.dispose();
        }
    }

    /**
     * Returns the field itself, which is null until a fetch or loadAccount sets it.
     */
    public Contact[] getContacts() {
        return contacts;
    }

    public boolean hasContacts() {
        return contacts != null;
    }

    private void updateButtonStates() {
        // The username can be typed only when creating and before contacts exist, so the saved
        // list always belongs to the username it was fetched for.
        usernameField.setEnabled(!editing && (contacts == null));
        okButton.setEnabled(contacts != null);
        visibleList.setEnabled(contacts != null);
        hiddenList.setEnabled(contacts != null);
    }

    /**
     * Copies the stored credentials and lists, then builds contacts as the visible entries
     * followed by the hidden ones. For example, 2 visible and 1 hidden give a length of 3, with
     * the hidden entry at index 2. A non-null contacts enables OK straight away.
     */
    private void loadAccount() {
        usernameField.setText(account.getUsername());
        passwordField.setText(account.getPassword());
        visibleList.requestFocusInWindow();
        username = account.getUsername();
        password = account.getPassword();

        for (int i = 0; i < account.getVisibleContacts().length; i++)
            visibleContacts.add(account.getVisibleContacts()[i]);

        for (int i = 0; i < account.getHiddenContacts().length; i++)
            hiddenContacts.add(account.getHiddenContacts()[i]);

        contacts = new Contact[visibleContacts.size() + hiddenContacts.size()];
        for (int i = 0; i < visibleContacts.size(); i++)
            contacts[i] = (Contact) visibleContacts.get(i);
        for (int i = 0; i < hiddenContacts.size(); i++)
            contacts[visibleContacts.size() + i] = (Contact) hiddenContacts.get(i);

        refreshLists();
        visibleList.requestFocusInWindow();
    }

    /**
     * The left icon moves hidden to visible, so it needs a hidden selection; the right icon needs
     * a visible selection.
     */
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        leftIcon.setEnabled(hiddenList.getSelectedIndices().length > 0);
        rightIcon.setEnabled(visibleList.getSelectedIndices().length > 0);
    }

    /**
     * Contacts move by List.remove, which uses equals, and refreshLists re-sorts both lists. The
     * moved items are then found again by indexOf in the sorted target list and reselected there.
     * The lead is set to the lowest index so focus lands on the topmost moved item.
     */
    private void moveContacts(List fromContacts, InstanceList fromList, List toContacts,
                              InstanceList toList) {
        Object[] selected = fromList.getSelectedValues();
        for (int i = 0; i < selected.length; i++) {
            fromContacts.remove((Contact) selected[i]);
            toContacts.add((Contact) selected[i]);
        }

        refreshLists();

        int[] indices = new int[selected.length];
        for (int i = 0; i < selected.length; i++) {
            indices[i] = toList.indexOf(selected[i]);
        }
        Arrays.sort(indices);
        toList.setSelectedIndices(indices);

        if (indices.length > 0)
            toList.getSelectionModel().setLeadSelectionIndex(indices[0]);

        toList.requestFocusInWindow();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == rightIcon) {
            moveContacts(visibleContacts, visibleList, hiddenContacts, hiddenList);
        } else if (actionEvent.getSource() == leftIcon) {
            moveContacts(hiddenContacts, hiddenList, visibleContacts, visibleList);
        }
    }


    /**
     * A null frame falls back to the main frame; every component is looked up by its skin id and
     * cast to the expected type.
     */
    private void buildDialog(JFrame quartermaster) throws Exception {
        if (quartermaster == null)
            quartermaster = context.getMainFrame();

        dialog = new SkinDialog(context.skin, this, quartermaster, "EMAIL_ACCOUNT", true, null);

        InstanceLabel title =
                (InstanceLabel) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.title", InstanceLabel.class);
        InstanceLabel help =
                (InstanceLabel) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.help", InstanceLabel.class);
        InstanceImage protocol =
                (InstanceImage) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.protocol", InstanceImage.class);

        usernameField =
                (InstanceTextField) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.username", InstanceTextField.class);
        passwordField =
                (InstancePassword) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.password", InstancePassword.class);
        okButton =
                (InstanceButton) dialog.getSkinContentPane()
                        .findComponent("ok", InstanceButton.class);
        synchronizeIcon =
                (InstanceToolIcon) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.synchronize", InstanceToolIcon.class);
        synchronizeStartCheckBox =
                (InstanceCheckBox) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.synchronize.start", InstanceCheckBox.class);
        defaultListCheckBox =
                (InstanceCheckBox) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.default.list", InstanceCheckBox.class);
        visibleList =
                (InstanceList) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.visible", InstanceList.class);
        hiddenList =
                (InstanceList) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.hidden", InstanceList.class);
        leftIcon =
                (InstanceToolIcon) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.left", InstanceToolIcon.class);
        rightIcon =
                (InstanceToolIcon) dialog.getSkinContentPane()
                        .findComponent("EMAIL_ACCT.right", InstanceToolIcon.class);

        protocol.setIcon(context.getIcons().getProtocolIcon(protocolId));

        leftIcon.setEnabled(false);
        rightIcon.setEnabled(false);
        leftIcon.addActionListener(this);
        rightIcon.addActionListener(this);

        // In create mode both boxes start ticked; in edit mode they show the account's stored
        // settings.
        synchronizeStartCheckBox.setSelected(!editing || account.isAutoSync());
        defaultListCheckBox.setSelected(!editing || account.isNewVisible());

        visibleList.setCellRenderer(new AccountCellRenderer());
        visibleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        visibleList.addListSelectionListener(this);

        hiddenList.setCellRenderer(new AccountCellRenderer());
        hiddenList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        hiddenList.addListSelectionListener(this);

        // The help key ends in "edit" or "create", and %1 is replaced by the localized protocol
        // label, as in the header and window title below.
        help
                .setText(Toolbox
                        .replaceAll(context.skin.findStringTableEntry("email.acct.help." + (editing ? "edit" : "create")), "%1",
                                context.skin.findStringTableEntry("email.protocol." + protocolName)));

        title.setText(Toolbox.replaceAll(context.skin.findStringTableEntry("email.acct.Header"), "%1",
                context.skin.findStringTableEntry("email.protocol." + protocolName)));

        String dlgTitle = context.skin.findStringTableEntry("email.acct.Title");

        dialog.setTitle(Toolbox.replaceAll(dlgTitle, "%1", context.skin.findStringTableEntry("email.protocol." + protocolName)));

        InstanceLabel status =
                (InstanceLabel) dialog.getSkinContentPane().findComponent("Status",
                        InstanceLabel.class);
        statusControl = new StatusControl(status);

        // Identity 2 is the error style used by setErrorStatus, falling back to dark red when the
        // skin defines no colour.
        Color color = context.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
        statusControl.registerIdentity(2, "error", color);

        // Loading must come before updateButtonStates, so the non-null contacts list is reflected
        // in the control states.
        if (editing) {
            loadAccount();
            passwordField.requestFocusInWindow();
        }

        updateButtonStates();
    }

    protected void setStatus(String status) {
        statusControl.setStatus(status);
    }

    protected void setTimedStatus(String status) {
        statusControl.setTimedStatus(1, status);
    }

    /**
     * Clears the plain status first, then shows the message as a timed status with the error
     * identity.
     */
    protected void setErrorStatus(String status) {
        statusControl.setStatus("");
        statusControl.setTimedStatus(2, status);
    }

    /**
     * Writes the password, both lists as arrays, the two checkbox choices and the protocol; the
     * username is not written.
     */
    private void saveAccount(MailAccount account) {
        account.setPassword(password);
        Contact nodes[] = new Contact[hiddenContacts.size()];
        hiddenContacts.toArray(nodes);
        account.setHiddenContacts(nodes);
        nodes = new Contact[visibleContacts.size()];
        visibleContacts.toArray(nodes);
        account.setVisibleContacts(nodes);
        account.setNewVisible(defaultListCheckBox.isSelected());
        account.setAutoSync(synchronizeStartCheckBox.isSelected());
        account.setProtocol(MailAccount.protocolFromName(protocolName));
    }

    /**
     * createAccount returns null when an account with the same username and protocol exists, and
     * then nothing is saved and no "General" group is made.
     */
    private void saveNewAccount() {
        UserAccount manager = context.getUserManager().getCurrentUser();
        MailAccount account = manager.getEmailAccountRegistry().createAccount(username, password);
        if (account == null)
            return;
        saveAccount(account);
        ContactSyncThread.ensureGeneralGroup(manager, account);
    }

    /**
     * actions[2] holds the command, so only queries with cursor above 2 are handled; the
     * RetrieveThread constructor runs here on the UI thread and performs the validation.
     */
    public synchronized void parseAction(InstanceQuery query, String[] actions, int cursor) {
        Skin.validateThread();

        if (cursor > 2) {
            if (actions[2].equalsIgnoreCase("synchronize")) {
                // Controls are disabled before the worker starts; they are re-enabled by the
                // validation failure path, the SWOP batch or updateButtonStates.
                if (!retrieving) {
                    retrieving = true;
                    okButton.setEnabled(false);
                    synchronizeIcon.setEnabled(false);
                    passwordField.setEnabled(false);
                    usernameField.setEnabled(false);
                    new RetrieveThread().start();
                }
            } else if (actions[2].equalsIgnoreCase("ok")) {
                if (dialog != null && !retrieving) {
                    if (editing)
                        saveAccount(account);
                    else
                        saveNewAccount();

                    // Uses the last fetched username and the dialog's protocol to locate the
                    // account in the tree.
                    ContactSyncThread.syncAccount(context, username, protocolId, visibleContacts);

                    // Only hides the dialog; closeDialog disposes it afterwards.
                    dialog.setVisible(false);
                }
            }
        }
    }

    /**
     * Empty fields give error 1, and focus goes to the username when it is empty, otherwise to the
     * password. In create mode, an existing account with the same username and protocol gives
     * error 3 and clears both fields. Editing skips that check because the account already exists.
     */
    private boolean validateCredentials(String username, String password) {
        if (password.length() == 0 || username.length() == 0) {
            setErrorStatus(context.skin.findStringTableEntry("email.acct.error.1"));
            passwordField.setEnabled(true);
            usernameField.setEnabled(!editing && contacts == null);
            if (username.length() == 0)
                usernameField.requestFocusInWindow();
            else
                passwordField.requestFocusInWindow();
            return false;
        }

        if (!editing
                && context.getUserManager().getCurrentUser().getEmailAccountRegistry().findAccount(username, protocolId) != null) {
            setErrorStatus(context.skin.findStringTableEntry("email.acct.error.3"));
            usernameField.setText("");
            passwordField.setText("");
            passwordField.setEnabled(true);
            usernameField.setEnabled(true);
            usernameField.requestFocusInWindow();
            return false;
        }

        return true;
    }

    /**
     * Runs on the worker thread; a non-1 error code or any Throwable is shown as an error status
     * and returns false, and null server data becomes an empty array.
     */
    private boolean retrieveContacts(String username, String password) {
        try {
            setStatus(context.skin.findStringTableEntry("email.acct.retrieve"));

            UserAccount manager = context.getUserManager().getCurrentUser();

            ServerResponse emailContactResponse =
                    context.connection
                            .retrieveEmailContacts(manager.getId(), manager.getSessionId(),
                                    manager.getPrivateID(), protocolName, username, password);
            if (emailContactResponse.getErrorCode() != 1) {
                setErrorStatus(emailContactResponse.getErrorString());
                return false;
            }
            contacts = (Contact[]) emailContactResponse.getServerData();
        } catch (Throwable t) {
            t.printStackTrace();
            setErrorStatus(t.toString());
            return false;
        }
        if (contacts == null) {
            contacts = new Contact[0];
        }

        setStatus("");

        return true;
    }

    public static String getDisplayName(Contact c) {
        // An empty name falls back to the e-mail address.
        return (c.getName().length() > 0) ? c.getName() : c.getEmail();
    }

    public int compare(Object o, Object o1) {
        // String.compareTo is case-sensitive, so "Zed" sorts before "bob" because upper-case
        // letters have lower code points.
        return getDisplayName((Contact) o).compareTo(getDisplayName((Contact) o1));
    }

    /**
     * Sorts copies of the contact lists; the lists themselves keep their insertion order.
     */
    private void refreshLists() {
        Object[] list = visibleContacts.toArray();
        Arrays.sort(list, this);
        visibleList.setListData(list);

        list = hiddenContacts.toArray();
        Arrays.sort(list, this);
        hiddenList.setListData(list);
    }

    /**
     * Runs on the UI thread after a successful fetch. The count shown is taken before duplicates
     * are removed. Stale contacts are purged only when editing; when creating, every fetched
     * contact is appended to the list chosen by the default-list checkbox.
     */
    private void onRetrieveComplete() {
        if (dialog.isVisible()) {
            setTimedStatus(Toolbox
                    .replaceAll(context.skin.findStringTableEntry("email.acct.retrieve.count"), "%1",
                            "" + contacts.length));

            contacts = ContactSyncThread.distinctContacts(contacts);
            ContactSyncThread.mergeContacts(visibleContacts, hiddenContacts, contacts, editing,
                    defaultListCheckBox.isSelected());
            refreshLists();
            updateButtonStates();
        }
    }

    /**
     * The constructor runs on the UI thread and reads the fields there; run does the network call.
     */
    private class RetrieveThread extends Thread {
        private boolean valid;
        private String password;
        private String username;

        private RetrieveThread() {
            setName("Retrieve account worker thread");

            password = new String(passwordField.getPassword());
            username = usernameField.getText();
            valid = validateCredentials(username, password);

            // On invalid input the synchronize icon comes back at once, but the thread is still
            // started, and run's finally clears retrieving.
            if (!valid) {
                synchronizeIcon.setEnabled(true);
                okButton.setEnabled(contacts != null);
            }
        }

        public void run() {
            try {
                if (!valid)
                    return;

                if (retrieveContacts(username, password)) {
                    // The new credentials are stored only after a successful fetch, and on the UI
                    // thread, together with the merge.
                    Toolbox.invokeAndWait(new Runnable() {
                        public void run() {
                            EmailAccountDialog.this.username = username;
                            EmailAccountDialog.this.password = password;
                            retrieving = false;

                            onRetrieveComplete();
                        }

                    });
                } else {
                    // On failure, the password field, username field, OK button and synchronize icon are
                    // reset through SWOP as one batch, not touched directly from this worker
                    // thread.
                    SWOP.go(new SWOP[] {
                            new SWOP(4, passwordField, ""),
                            new SWOP(2, passwordField, Boolean.TRUE),
                            new SWOP(2, usernameField, Boolean.valueOf(!editing && contacts == null)),
                            new SWOP(2, okButton, Boolean.valueOf(contacts != null)),
                            new SWOP(12, passwordField, null),
                            new SWOP(2, synchronizeIcon, Boolean.TRUE,
                                    true) }, true);
                }
            } finally {
                // Clears the flag on every path, including invalid input and exceptions, so
                // synchronize and OK work again.
                retrieving = false;
            }

        }
    }
}
