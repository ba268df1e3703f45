/*
 * Shows a modal skin dialog where the user enters an e-mail address and has the server look up the
 * matching account. parseAction checks the address, then runs the lookup on a background task and
 * hands the result back to the UI thread. A found account is reused if it is already known by its
 * id, or otherwise added to the client's accounts. Either way it is stored as the selection before
 * the dialog is hidden, which lets open return.
 */
package qnext.client.account;

import java.awt.Color;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import qnext.client.internal.ServerResponse;
import qnext.client.internal.UserAccountResponse;
import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;
import qnext.errors.ErrorMessages;

/**
 * Retrieves an account that is not yet known on this computer (skin window "ACCOUNT_PICK"): the
 * server finds it by its e-mail address, and it joins the accounts the log-on window lists.
 */
public class AccountPicker implements ApplicationCallback
{
   private final ClientContext client;
   private final SkinApplication owner;
   private SkinDialog dialog = null;
   private InstanceTextField emailField = null;
   private StatusControl statusControl = null;
   /**
    * Blocks a second lookup until the first has answered; it is cleared only in the UI-thread
    * callback.
    */
   private volatile boolean searching = false;
   private UserAccount selected = null;

   public AccountPicker(ClientContext client, SkinApplication owner)
   {
      this.client = client;
      this.owner = owner;
   }

   /** Shows the dialog and returns once it was closed. */
   public void open()
   {
      try
      {
         dialog = new SkinDialog(client.skin, this, owner, "ACCOUNT_PICK", true, null);
         emailField = (InstanceTextField)dialog.getSkinContentPane().findComponent("ACCOUNT_PICK.email", InstanceTextField.class);
         InstanceLabel statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("ACCOUNT_PICK.status", InstanceLabel.class);
         statusControl = new StatusControl(statusLabel);
         // Identity 2 is the error status used by every failure message below, shown dark red
         // unless the skin defines the colour.
         statusControl.registerIdentity(2, "error", client.skin.resolveColor("Status.Error.Color", new Color(128,0,0)));
         // Blocks until the dialog is hidden by OK or Cancel, after which it is disposed.
         dialog.setVisible(true);
         dialog.dispose();
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   /** The account retrieved, or null. */
   public UserAccount getSelectedAccount()
   {
      return selected;
   }

   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      // The action name is read from values[2], so shorter queries are ignored.
      if (count < 3)
      {
         return;
      }
      if (values[2].equalsIgnoreCase("ok"))
      {
         final String email = emailField.getText().trim();
         if (!Toolbox.isValidEmail(email))
         {
            statusControl.setTimedStatus(2, client.skin.findStringTableEntry("addemail.invalid"));
            return;
         }
         // The address is checked before the busy flag, so an invalid address shows an error even
         // while a lookup runs.
         if (searching)
         {
            return;
         }
         searching = true;
         statusControl.setStatus(client.skin.findStringTableEntry("accountpick.searching"));
         new BackgroundTask("Account retrieval", true)
         {
            @Override
            public void performTask()
            {
               // The server is queried off the UI thread; the result is then handled on the UI
               // thread.
               final ServerResponse response = client.server.userName(email);
               Toolbox.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     searching = false;
                     // Only error code 1 is handled as a found account; anything else, or no
                     // response, falls to the error message.
                     if (response != null && response.getErrorCode() == 1)
                     {
                        UserAccountResponse found = (UserAccountResponse)response.getServerData();
                        // Looking the account up by its id first keeps an account already listed
                        // on this computer from being added twice.
                        UserAccount account = client.accounts().findAccount(found.UID);
                        if (account == null)
                        {
                           account = new UserAccount(client);
                           account.setId(found.UID);
                           account.setUsername(found.name);
                           client.accounts().addAccount(account);
                           client.refreshAccounts();
                        }
                        selected = account;
                        dialog.setVisible(false);
                     }
                     else
                     {
                        // Uses the message for the server's error code when one exists, otherwise
                        // the generic not-found text.
                        String message = response == null ? null : ErrorMessages.getMessage(response.getErrorCode());
                        statusControl.setTimedStatus(2, message != null ? message : client.skin.findStringTableEntry("accountpick.notfound"));
                     }
                  }
               });
            }
         }.start();
      }
      else if (values[2].equalsIgnoreCase("cancel"))
      {
         dialog.setVisible(false);
      }
   }
}
