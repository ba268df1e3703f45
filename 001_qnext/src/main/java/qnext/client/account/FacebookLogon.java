/*
 * Runs the startup logon in two stages. It first tries the saved current account with its stored
 * password, handling one specific code through a link dialog. If that ends in a retry, it falls
 * back either to an automatic logon with stored or server-translated credentials, to an error
 * alert, or to the logon window. lastResult carries the first stage's logon code into the
 * fallback, where it becomes the code shown in the alert. The splash is hidden around dialogs, and
 * most paths finish by calling logonCheckComplete with the outcome.
 */
package qnext.client.account;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.util.Calendar;
import java.util.Map;

import qnext.errors.ErrorMessages;
import qnext.client.AppProperties;
import qnext.client.Qnext;
import qnext.client.dialog.AlertDialog;
import qnext.client.dialog.LoginRetryDialog;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

public class FacebookLogon
{
  /**
   * The three outcomes of checkAutomaticLogon that logon dispatches on.
   */
  private static final int RESULT_SUCCESS = 0, RESULT_RETRY = 1, RESULT_CANCELLED = 2;

  /**
   * This starts at 1 but is overwritten with a raw logon code, which is a different value space.
   * If checkAutomaticLogon returns before logging on, the 1 stays and is shown as the error code.
   */
  private int lastResult = RESULT_RETRY;

  /**
   * Hides the splash, runs the retry dialog, and shows the splash again only if a retry was
   * requested. The dialog is returned so the caller can read its choices.
   */
  private LoginRetryDialog showLinkDialog(LogonDialog logonDialog, UserAccount account, ClientContext client) {
    LoginRetryDialog d = null;

    client.splash.hideSplash();
    d = new LoginRetryDialog(logonDialog, account, client);
    d.run();
    if (d.isRetryRequested())
      client.splash.showSplash();

    return d;
  }

  /**
   * Returns the array username, email, uid and password. The saved properties are used only when
   * both the username and email are non-empty; otherwise facebook_code is translated by the
   * server. On a failed translation, an alert is shown and null is returned.
   */
  private String [] fetchCredentials(ClientContext client) {
    String s1, s2, states[] = new String [4];

    s1 = AppProperties.getProperty("facebook_code", "false");
    s2 = AppProperties.getProperty("facebook_username", "");

    String s, s3, s4;

    s3 = AppProperties.getProperty("facebook_email", "");
    s = AppProperties.getProperty("facebook_uid", "");
    s4 = AppProperties.getProperty("facebook_password", "");

    if ((s2.length() > 0) && (s3.length() > 0)) {
      states[0] = s2;
      states[1] = s3;
      states[2] = s;
      states[3] = s4;
    }
    else {
      ServerResponse r = client.server.translateCodeToEmail(s1);
      if (r.getErrorCode() == 1) {
        Map m = (Map) r.getServerData();

        states[0] = (String) m.get("userName");
        states[1] = (String) m.get("email");
        // The uid arrives as a Long and is stored as text. attemptLogin later reads it with
        // Integer.parseInt.
        states[2] = String.valueOf( (Long) m.get("uid") );
        states[3] = (String) m.get("password");
      }
      else {
        // Two codes each get their own email message, and any other failing code gets the generic
        // alert.
        if (r.getErrorCode() == -2090)
          showErrorAlert(client, r.getErrorCode(), client.properties.findStringTableEntry("facebook.error.email.alert.title")
           , client.properties.findStringTableEntry("facebook.error.email.alert.1"));
        else if (r.getErrorCode() == -2092)
          showErrorAlert(client, r.getErrorCode(), client.properties.findStringTableEntry("facebook.error.email.alert.title")
           , client.properties.findStringTableEntry("facebook.error.email.alert.2"));
        else
          showErrorAlert(client, r.getErrorCode(), client.properties.findStringTableEntry("facebook.error.alert.title")
           , client.properties.findStringTableEntry("facebook.error.alert"));

        return null;
      }
    }
    return states;
  }

  /**
   * Removes the code, username, email and uid keys but leaves facebook_password in place.
   */
  private void clearFacebookCredentials() {
    try { // don't care if remove fails here
      AppProperties.updateProperties(ClientContext.getDataDirectory()+ "qnext.properties", new String [][] {
        {"facebook_code", null}
         , {"facebook_username", null}, {"facebook_email", null}, {"facebook_uid", null} });
    }
    catch (Throwable t) {}
  }

  /**
   * Looks up the account by uid, or adds a temporary one with notifications and auto-check off. A
   * logon result of 1 marks the association under the new session and clears the saved
   * credentials. Any other result removes an account added here, and any throwable gives false.
   */
  private boolean attemptLogin(LogonDialog logonDialog, ClientContext client, String [] states) {
    try {
      boolean create = false;
      UserAccount account = null;
      int id = Integer.parseInt(states[2]);

      account = client.getServer().getAccount(id);
      if (account == null) {
        create = true;
        account = new UserAccount(client.getServer());
        client.getServer().addAccount(account);
        account.setUsername(states[0]);
        account.setId(id);
        account.setNotifyUpdates(false);
        account.setAutoCheck(false);
        account.setTemporary(true);
      }

      if (logonDialog.logon(account, account.getPassword(), false) == 1) {
        UserAccount current = client.getServer().getCurrentAccount();
        client.server.markFacebookAssociation(current.getId(), current.getSessionID(), current.getPrivateID());
        clearFacebookCredentials();

        return true;
      }

      if (create)
        client.getServer().removeAccount(account);
    }
    catch (Throwable t) {}
    return false;
  }

  /**
   * Fills %1 with the code and %2 with its message. It returns true when the single OK button,
   * index 0, is chosen.
   */
  private boolean showErrorAlert(ClientContext client, int errorCode, String title, String msg) {
    final String [] BUTTONS = { client.properties.findStringTableEntry("ok") };

    client.splash.hideSplash();
    String s = Toolbox.replaceAll(Toolbox.replaceAll(msg, "%1", Integer.toString(errorCode))
     , "%2", ErrorMessages.getMessage(errorCode));

    int val = AlertDialog.doAlert(client, Skin.findImage("Common.Error"), "notify", client.getMainFrame()
     , s, title, BUTTONS, 0);
    return val == 0;
  }

  /**
   * The password and the current time in milliseconds are saved before the login attempt, so they
   * persist whatever the outcome. Without auto-logon, the passed reason code is shown as an alert
   * in Facebook mode; otherwise the logon window opens.
   */
  private void runAutomaticLogon(LogonDialog logonDialog, ClientContext client, int reason) {
    String [] states;
    long time = 0;

    if (ClientContext.isAutoLogon()) {
      client.splash.setSplashMessage(Qnext.getString("splash.automatic.login"));

      states = fetchCredentials(client);
      if (states == null)
        client.splash.logonCheckComplete(false);
      else {
        time = Calendar.getInstance().getTimeInMillis();
        try { // don't care if the update fails here
          AppProperties.updateProperties(ClientContext.getDataDirectory()+ "qnext.properties",
           new String [][] { {"facebook_password", states[3]}, {"facebook_time", Long.toString(time)} });
        }
        catch (Throwable t) {}

        if (attemptLogin(logonDialog, client, states)) {
          client.finishLogon();
          client.splash.logonCheckComplete(true);
        }
        else
          client.splash.logonCheckComplete(false);
      }
    }
    else {
      if (ClientContext.isFacebookMode()) {
        showErrorAlert(client, reason, client.properties.findStringTableEntry("facebook.error.alert.title")
         , client.properties.findStringTableEntry("facebook.error.alert"));
        client.splash.logonCheckComplete(false);
      }
      else {
        logonDialog.showWindow();
      }
    }
  }

  /**
   * Returns RETRY when there is no current account id (0), no matching account, no password, or a
   * logon code other than 1 or -2039. For -2039, the link dialog decides: no retry request gives
   * CANCELLED, a retry that is not accepted gives RETRY, and acceptance goes on to finish the
   * logon.
   */
  private int checkAutomaticLogon(LogonDialog logonDialog, ClientContext client) {
    UserAccount account;
    int userID, result;

    userID = client.getServer().getCurrentAccountId();
    if (userID == 0) // no current user
      return RESULT_RETRY;

    account = client.getServer().getAccount(userID);
    if (account == null)
      return RESULT_RETRY;

    // In Facebook mode, the required password is the dialog's Facebook password rather than the
    // account's stored one.
    if (ClientContext.isFacebookMode()) {
      if (logonDialog.getFacebookPassword().length() == 0)
        return RESULT_RETRY;
    }
    else {
      if (account.getPassword() == null)
        return RESULT_RETRY;
    }

    client.splash.setSplashMessage(Qnext.getString("splash.automatic.login"));

    result = logonDialog.logon(account, account.getPassword(), false);
    lastResult = result;
    if (result == 1)
      ;
    else if (result == -2039) {
      LoginRetryDialog d = showLinkDialog(logonDialog, account, client);
      if (d.isRetryRequested() == false)
        return RESULT_CANCELLED;
      if (d.isAccepted() == false)
        return RESULT_RETRY;
    }
    else
      return RESULT_RETRY;

    // The temporary flag is cleared only after a completed logon, so the account is kept
    // afterwards.
    if (account.isTemporary())
      account.setTemporary(false);
    client.finishLogon();
    client.splash.setSplashMessage(Qnext.getString("splash.finalizing.services"));

    return RESULT_SUCCESS;
  }

  /**
   * CANCELLED ends the check as failed and SUCCESS ends it as passed. RETRY hides the splash
   * outside Facebook mode and then runs the fallback with the saved code.
   */
  public void logon(ClientContext client) {
    LogonDialog d;
    int result;

    d = new LogonDialog(client);
    result = checkAutomaticLogon(d, client);
    if (result == RESULT_CANCELLED)
      client.splash.logonCheckComplete(false);
    else if (result == RESULT_RETRY) {
      if (ClientContext.isFacebookMode() == false)
        client.splash.hideSplash();

      runAutomaticLogon(d, client, lastResult);
    }
    else
      client.splash.logonCheckComplete(true);
  }
}
