/*
 * Upgrades the current Facebook-linked account by asking for a password and sending it to the
 * server with the current session ids. It returns false when the dialog gives no password or the
 * server code is not 1. On success, it clears the saved Facebook properties, resets the account's
 * skin, temporary flag, token and name, stores the new password, deletes proxy.xml and reloads the
 * accounts.
 */
package qnext.client.account;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.io.File;

import qnext.errors.ErrorMessages;
import qnext.client.AppProperties;
import qnext.client.dialog.AlertDialog;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

public class FacebookUpgrader
{
  private ClientContext client;

  public FacebookUpgrader(ClientContext context)
   { client = context; }

  /**
   * Removes a wider set than the logon path does, including the password, app, simple_port, time
   * and upgrade keys. Failures are ignored.
   */
  private void clearFacebookProperties() {
    try { // don't care if remove fails here
      AppProperties.updateProperties(ClientContext.getDataDirectory()+ "qnext.properties", new String [][] {
        {"facebook_code", null}, {"facebook_email", null}, {"facebook_username", null}, {"facebook_uid", null}
         , {"facebook_password", null}, {"facebook_app", null}, {"simple_port", null}, {"facebook_time", null}
         , {"facebook_upgrade", null} });
    }
    catch (Throwable t) {}
  }

  /**
   * Fills %1 with the numeric code and %2 with its message before showing the alert.
   */
  private void showUpgradeError(int errorCode) {
    final String [] BUTTONS = { client.properties.findStringTableEntry("ok") };
    String s = client.properties.findStringTableEntry("facebook.upgrade.error.alert");
    s = Toolbox.replaceAll(s, "%1", Integer.toString(errorCode));
    s = Toolbox.replaceAll(s, "%2", ErrorMessages.getMessage(errorCode));

    AlertDialog.doAlert(client, Skin.findImage("Common.Error"), "notify", client.getMainFrame()
     , s, client.properties.findStringTableEntry("facebook.upgrade.error.alert.title")
     , BUTTONS, 0);
  }

  public boolean upgrade() {
    FacebookUpgradeDialog d;
    ServerResponse r;
    UserAccount account;
    String s;

    d = new FacebookUpgradeDialog(client);
    client.splash.hideSplash();
    d.showDialog();
    s = d.getPassword();
    // A null password means the dialog was cancelled. The splash stays hidden and nothing is sent.
    if (s == null)
      return false;

    account = client.getServer().getCurrentAccount();
    r = client.server.upgradeFacebookAccount(account.getId(), s, account.getSessionID(), account.getPrivateID());
    if (r.getErrorCode() != 1) {
      showUpgradeError(r.getErrorCode());
      return false;
    }
    // The splash is shown again only on success. After an error alert it stays hidden.
    client.splash.showSplash();
    clearFacebookProperties();
    client.getServer().getCurrentAccount().setSkin("vista");
    client.getServer().getCurrentAccount().setTemporary(false);
    client.getServer().getCurrentAccount().setFacebookToken("");
    client.getServer().getCurrentAccount().setFacebookName("");
    account.setPassword(s);
    // File.delete returns false when the file is absent, and that result is not checked.
    new File(ClientContext.getDataDirectory() + "proxy.xml").delete();
    client.reloadAccounts();

    return true;
  }
}
