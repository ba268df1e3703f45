/*
 * Runs a skinned wizard that either registers a new account or edits the account that is logged
 * on. The form reads and writes eighteen field strings plus a separate confirmation string by
 * index. When editing, the constructor starts a background fetch that fills the fields from a user
 * search on the current account id. Submitting disables the controls and starts one worker thread,
 * guarded by workerRunning. The worker either updates the current account using its existing
 * session, or registers a new account and then logs in to it, uploads the fields and logs out.
 */
package qnext.client.account;

import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JFrame;

import qnext.search.Contact;
import qnext.search.SearchCriteria;
import qnext.client.internal.LoginResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.UserAccount;

public final class CreateAccountWizard extends com.zalrelix.skin.Wizard {
  /**
   * These are inclusive bounds checked in validateFields, and they are substituted for %1 and %2
   * in its error messages.
   */
  public static final int MIN_PASSWORD_LENGTH = 6, MAX_PASSWORD_LENGTH = 32;
  public static final int                                           MIN_USERNAME_LENGTH = 3,  MAX_USERNAME_LENGTH = 32;
  /**
   * The sentinel -1 routes getValue and setValue to the confirmation string, because it cannot
   * index the values array.
   */
  protected static final int CONFIRM_INDEX = -1;

  private ClientContext client;
  private LogonDialog listener = null;
  /**
   * The index layout follows loadAccountDetails: 0 is the username, 1 the password, 5 the email,
   * and up to 17 the email-shared value. The whole array is sent to accountUpdate.
   */
  private String[] values = new String [18];
  private String confirmation = "";
  /**
   * workerRunning is set in submit and cleared in the worker's finally block, so only one worker
   * runs per wizard at a time.
   */
  private boolean editing, workerRunning = false;
  /**
   * The registered account is kept across submits until an update succeeds. After a failed update,
   * the next submit skips registration and only retries the update.
   */
  UserAccount createdAccount = null;
  private boolean autoCheck = true, notifyUpdates = true;

  public CreateAccountWizard(ClientContext context, JFrame frame, boolean edit) {
    super(context.properties, frame, context.properties.findStringTableEntry(
     edit ? "edit.account" : "create.account"), new Dimension(context.properties.findIntegerTableEntry(
      "PS.CREATE_ACCOUNT.width", 390), context.properties.findIntegerTableEntry(
       "PS.CREATE_ACCOUNT.height", 408)));

    Skin.validateThread();
    client = context;
    editing = edit;

    // Every slot starts as "" so that the length checks and getValue never see null before fields
    // are loaded, or in create mode.
    for (int i = 0; i < values.length; ++i)
      values[i] = "";

    // The fetch disables the controls, and loadAccountDetails re-enables them in its finally block
    // once the search ends.
    if (editing)
      fetchAccount(true);
  }

  public CreateAccountWizard(ClientContext context, JFrame frame, LogonDialog logonDialog) {
    this(context, frame, false);
    // Only this constructor sets the listener. The other constructor leaves it null, which the
    // registration path checks inside its invokeAndWait block.
    listener = logonDialog;
  }

  public void show() {
    Skin.validateThread();
    AccountFormBuilder w = new AccountFormBuilder(this, client);
    w.initialize();

    // The window is still disabled while a background fetch runs, so all four control states are
    // turned off to stop the user from advancing on empty fields.
    if (isFormEnabled() == false)
      setControlStates(false, false, false, false);

    super.show();
    SkinWindow.updateSizedWindow(wizardWindow, true, true);
  }

  public void hide() {
    super.hide();
    dispose();
  }

  protected boolean isEditing() {
    return editing;
  }

  protected void setControlsEnabled(boolean enabled) {
    new SWOP(0, wizardWindow, Boolean.valueOf(enabled), true).go();
  }

  protected boolean isFormEnabled() {
    return wizardWindow.isEnabled();
  }

  protected boolean getAutoCheck()
   { return autoCheck; }

  protected void setAutoCheck(boolean value)
   { autoCheck = value; }

  protected boolean getNotifyUpdates()
   { return notifyUpdates; }

  protected void setNotifyUpdates(boolean value)
   { notifyUpdates = value; }

  /**
   * Any index other than -1 must lie from 0 to 17, otherwise the array access throws.
   */
  protected String getValue(int index) {
    if (index == CONFIRM_INDEX)
      return confirmation;
    return values[index];
  }

  protected void setValue(int index, String value) {
    if (index == CONFIRM_INDEX)
      confirmation = value;
    else
      values[index] = value;
  }

  /**
   * Returns true only when validateFields finds no problem. Otherwise it shows the first failing
   * rule's message through setError.
   */
  protected boolean validateInput() {
    String s = validateFields();
    if (s != null)
      setError(s);
    return (s == null);
  }

  /**
   * The rules are checked in order and the first failure's message is returned, or null if all
   * pass. For example, the name "ab" has length 2, which is below 3, so the returned text is
   * create.Username_length with %1 set to 3 and %2 set to 32.
   */
  private String validateFields() {
    String name = getValue(0), pass1 = getValue(1), pass2 = getValue(CONFIRM_INDEX)
     , email = getValue(5);

    if ((name.length() < MIN_USERNAME_LENGTH) || (name.length() > MAX_USERNAME_LENGTH))
      return Toolbox.replaceAll(Toolbox.replaceAll(client.properties.findStringTableEntry("create.Username_length")
       , "%1", Integer.toString(MIN_USERNAME_LENGTH)), "%2", Integer.toString(MAX_USERNAME_LENGTH));

    if ((name.indexOf('\'') >= 0) || (name.indexOf('"') >= 0) || (name.indexOf('%') >= 0))
      return client.properties.findStringTableEntry("create.Username_contains");

    if ((pass1.length() < MIN_PASSWORD_LENGTH) || (pass1.length() > MAX_PASSWORD_LENGTH))
      return Toolbox.replaceAll(Toolbox.replaceAll(client.properties.findStringTableEntry("create.Password_length")
       , "%1", Integer.toString(MIN_PASSWORD_LENGTH)), "%2", Integer.toString(MAX_PASSWORD_LENGTH));

    // The confirmation is length-checked on its own before the equality test, so a short
    // confirmation reports its own message rather than a mismatch.
    if ((pass2.length() < MIN_PASSWORD_LENGTH) || (pass2.length() > MAX_PASSWORD_LENGTH))
      return Toolbox.replaceAll(Toolbox.replaceAll(client.properties.findStringTableEntry("create.Confirm_length")
       , "%1", Integer.toString(MIN_PASSWORD_LENGTH)), "%2", Integer.toString(MAX_PASSWORD_LENGTH));

    if (pass1.equals(pass2) == false)
      return client.properties.findStringTableEntry("create.Password_and_Confirmation");

    // The comparison is case-sensitive, so the name "Bob123" with the password "bob123" passes
    // this rule.
    if (name.equals(pass1))
      return client.properties.findStringTableEntry("create.Password_must_differ");

    if (Toolbox.isValidEmail(email) == false)
      return client.properties.findStringTableEntry("create.invalid.email");

    return null;
  }

  /**
   * For example, truncate("abcdef", 4) gives "abcd", and a string at or under the limit is
   * returned unchanged.
   */
  protected String truncate(String s, int limit) {
    if (s.length() <= limit)
      return s;
    return s.substring(0, limit);
  }

  protected void submit() {
    Skin.validateThread();

    // A second submit while a worker runs is ignored. The flag is read only here.
    if (workerRunning == false) {
      workerRunning = true;

      setControlStates(false, false, false, false);
      new AccountWorker(this).start();
    }
  }

  /**
   * Logs in to the account with the given password, and treats the login as good only when it
   * returns code 1 with a positive sessionID and privateID. It then sends values under that
   * session and logs out whatever the update result. A failed login only sets the error; a failed
   * update also queues show() on the event thread.
   */
  private boolean verifyAndUpdate(UserAccount account, String password) {
    ServerResponse r;
    LoginResponse resp;
    boolean ok;

    r = client.server.accountLogin(account.getId(), password, client.getClientInfo(), new ArrayList<>(), client.getNetworkSettings().getLoginMode(), false);
    // The cast happens before the code check, but resp is only dereferenced when the code is 1.
    resp = (LoginResponse) r.getServerData();
    ok = r.getErrorCode() == 1;
    if (ok)
      ok = resp.sessionID > 0 && resp.privateID > 0;
    if (ok == false)
      setError(r.getErrorString());

    if (ok) {
      r = client.server.accountUpdate(account.getId(), resp.sessionID, resp.privateID, values);
      if (r.getErrorCode() == 1)
        ok = (Boolean) r.getServerData();
      else {
        ok = false;
        setError(r.getErrorString());
        Toolbox.invokeLater(new Runnable() {
          public void run() {
            show();
          }
        });
      }
      // The logout follows both update outcomes, so the session opened here is closed before
      // returning.
      client.server.accountLogout(account.getId(), resp.sessionID, resp.privateID);
    }
    return ok;
  }

  /**
   * Fills the fields only when the search for the current account's id returns code 1 with exactly
   * one contact. Both password slots come from the local account rather than the search result.
   * The finally block re-enables the controls even when the search fails or throws.
   */
  private void loadAccountDetails() {
    Contact[] contacts = null;
    SearchCriteria[] list = new SearchCriteria[1];
    UserAccount account;
    ServerResponse r;

    try {
      account = client.getServer().getCurrentAccount();
      list[0] = new SearchCriteria(Integer.toString(account.getId()), 1, 1, 1);
      r = client.server.userSearch(list, false);
      if (r.getErrorCode() == 1)
        contacts = (Contact[]) r.getServerData();
      if (contacts == null)
        return;
      if (contacts.length != 1)
        return;

      setValue(0, contacts[0].getUsername());
      setValue(1, account.getPassword());
      setValue(CONFIRM_INDEX, account.getPassword());
      setValue(2, contacts[0].getFirstName());
      setValue(3, contacts[0].getLastName());
      setValue(4, contacts[0].getMiddleName());
      setValue(5, contacts[0].getEmail());
      setValue(6, contacts[0].getGender());
      setValue(7, contacts[0].getDob());
      setValue(8, contacts[0].getCountry());
      setValue(9, contacts[0].getCity());
      setValue(10, contacts[0].getState());
      setValue(11, contacts[0].getAddress());
      setValue(12, contacts[0].getZip());
      setValue(13, contacts[0].getHome());
      setValue(14, contacts[0].getBusiness());
      setValue(15, contacts[0].getFax());
      setValue(16, contacts[0].getCell());
      setValue(17, contacts[0].getEmailShared());
    }
    finally {
      setControlsEnabled(true);
      new SWOP(5, this, Boolean.TRUE, true).go();
    }
  }

  /**
   * Does nothing unless the wizard is editing and logged on. With background true, it disables the
   * controls, copies the two flags at once and loads the fields on a BackgroundTask. With false,
   * it loads them on the calling thread, which is how the worker refreshes after an update.
   */
  private void fetchAccount(boolean background) {
    if (editing == false)
      return;

    if (client.getServer().isLoggedOn() == false)
      return;

    if (background) {
      setControlsEnabled(false);
      setAutoCheck(client.getServer().getCurrentAccount().isAutoCheck());
      setNotifyUpdates(client.getServer().getCurrentAccount().isNotifyUpdates());

      new BackgroundTask("Get Account Details", true) {
        public void performTask() {
          loadAccountDetails();
        }
      }.start();
    }
    else
      loadAccountDetails();
  }

  /**
   * The worker reads and writes the enclosing wizard's fields directly. owner is that same wizard.
   */
  private class AccountWorker extends Thread {
    private CreateAccountWizard owner;

    private AccountWorker(CreateAccountWizard wizard) {
      super();

      setName("Account creation worker thread");
      owner = wizard;
    }

    public void run() {
      ServerResponse r;
      boolean ok;
      UserAccount account;
      PeerNode peer;
      String tmp, name, pass, email;

      try {
        name = getValue(0);
        pass = getValue(1);
        email = getValue(5);

        // Editing reuses the current session's ids, so no login or logout happens on this path.
        if (editing) {
          account = client.getServer().getCurrentAccount();

          owner.setStatus(client.properties.findStringTableEntry("create.Updating_account_user"));

          // update account details

          r = client.server.accountUpdate(account.getId(), account.getSessionID(), account.getPrivateID(), values);
          // ok becomes true only when the code is 1 and the server data is Boolean true.
          ok = false;
          if (r.getErrorCode() == 1)
            ok = (Boolean) r.getServerData();

          setStatus(client.properties.findStringTableEntry("create.Synchronizing"));
          // After a successful update, the fields are reloaded from the server on this worker
          // thread before the local account is changed.
          if (ok)
            fetchAccount(false); // update user data for local copy

          if (ok == false) {
            setError(r.getErrorString());
            new SWOP(5, owner, Boolean.TRUE, true).go();
          }
          else {
            // successful updates, refresh states
            account.setActive(true);
            account.setNotifyUpdates(getNotifyUpdates());
            account.setAutoCheck(getAutoCheck());
            account.setPassword(pass);

            // A rename is detected by comparing the local username with values[0]. The peer tree
            // root's threads and peer are refreshed, then the node for the account's own id is
            // renamed and the tools and splash are updated.
            if (account.getUsername().equals(values[0]) == false) {
              account.setUsername(values[0]);
              peer = client.getServer().getCurrentAccount().getPeerTree().getRootNode();
              peer.threads.updateThreads(true, true, false);
              client.addPeer(peer);
              peer = account.getPeerTree().findNode(account.getId());
              if (peer != null) {
                peer.setName(account.getUsername());
                client.updatePeer(peer);
                client.getMainWindow().updateTools();
              }
              client.splash.updateStatus(); // the header shows the new name
            }

            // In the status text, %1 becomes the username and %2 the numeric account id.
            tmp = client.properties.findStringTableEntry("create.Update");
            tmp = Toolbox.replaceAll(tmp, "%1", account.getUsername());
            tmp = Toolbox.replaceAll(tmp, "%2", Integer.toString(account.getId()));

            setStatus(tmp);
            new SWOP(5, owner, Boolean.FALSE, true).go();
            client.refreshAccounts();
          }
        }
        else {
          ok = false;
          // registering records whether this run started without a registered account. It is false
          // on a retry after a registration that succeeded.
          boolean registering = createdAccount == null;

          if (createdAccount == null) {
            // register new account
            owner.setStatus(client.properties.findStringTableEntry("create.Registering_account"));
            r = client.server.accountRegister(name, pass, email);
            // The id is cast before the code check, and it is read only when the code is 1.
            Integer id = (Integer) r.getServerData(); // id of new account
            ok = r.getErrorCode() == 1;

            if (ok) {
              // Beyond code 1, ok also needs a positive id before the update step below will run.
              ok = id.intValue() > 0;
              createdAccount = new UserAccount(client.getServer());
              client.getServer().addAccount(createdAccount);
              createdAccount.setUsername(name);
              createdAccount.setId(id);
              createdAccount.setNotifyUpdates(getNotifyUpdates());
              createdAccount.setAutoCheck(getAutoCheck());

              // update user accounts in UI
              Toolbox.invokeAndWait(new Runnable() {
                public void run() {
                  if (listener != null)
                    listener.updateAccounts(createdAccount);
                }
              });
              client.refreshAccounts();
            }
            else {
              setError(r.getErrorString());
              new SWOP(5, owner, Boolean.TRUE, true).go();
            }
          }

          // For example, a first run whose registration fails has registering true and ok false,
          // so this is skipped. A later run after a successful registration has registering false,
          // so it goes straight to verifyAndUpdate.
          if ((registering == false) || (ok)) {
            // update account details
            setStatus(client.properties.findStringTableEntry("create.Updating_new_account"));
            if (verifyAndUpdate(createdAccount, pass)) {
              tmp = client.properties.findStringTableEntry("create.Account_added");
              tmp = Toolbox.replaceAll(tmp, "%1", createdAccount.getUsername());
              tmp = Toolbox.replaceAll(tmp, "%2", Integer.toString(createdAccount.getId()));

              listener.showStatus(tmp, false);
              new SWOP(5, owner, Boolean.FALSE, true).go();
              // Clearing the account means the next submit registers a new account instead of
              // updating this one.
              createdAccount = null;
            }
            else
              new SWOP(5, owner, Boolean.TRUE, true).go();
          }
        }
      }
      finally {
        // The flag is cleared even if any step throws, so a later submit can start a new worker.
        workerRunning = false;
      }
    }
  }
}
