package qnext.client.dialog;

import java.awt.Color;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;

import qnext.client.account.LogonDialog;
import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;
import qnext.errors.ErrorMessages;

/**
 * Shown when the automatic log-on of an account was refused (skin window "LOGIN_RETRY"): the user
 * enters the account's password to log on again ("ok"), logs on another way through the log-on
 * window ("other"), or gives up ("cancel").
 */
public class LoginRetryDialog implements ApplicationCallback
{
   private final LogonDialog logonDialog;
   private final UserAccount account;
   private final ClientContext context;
   private SkinDialog dialog = null;
   private InstancePassword passwordField = null;
   private StatusControl statusControl = null;
   private boolean retryRequested = false;
   private boolean accepted = false;

   public LoginRetryDialog(LogonDialog logonDialog, UserAccount account, ClientContext context)
   {
      this.logonDialog = logonDialog;
      this.account = account;
      this.context = context;
   }

   /** Shows the dialog and returns once it was closed. */
   public void run()
   {
      try
      {
         dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "LOGIN_RETRY", true, null);
         passwordField = (InstancePassword)dialog.getSkinContentPane().findComponent("LOGIN_RETRY.password", InstancePassword.class);
         InstanceLabel statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("LOGIN_RETRY.status", InstanceLabel.class);
         statusControl = new StatusControl(statusLabel);
         statusControl.registerIdentity(2, "error", context.skin.resolveColor("Status.Error.Color", new Color(128,0,0)));
         dialog.setVisible(true);
         dialog.dispose();
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   /** False when the user gave up the log-on. */
   public boolean isRetryRequested()
   {
      return retryRequested;
   }

   /** True when the log-on with the password entered here succeeded. */
   public boolean isAccepted()
   {
      return accepted;
   }

   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      if (count < 3)
      {
         return;
      }
      if (values[2].equalsIgnoreCase("ok"))
      {
         String password = new String(passwordField.getPassword());
         if (password.length() == 0)
         {
            return;
         }
         int result = logonDialog.logon(account, password, false);
         if (result == 1)
         {
            retryRequested = true;
            accepted = true;
            dialog.setVisible(false);
         }
         else
         {
            String message = ErrorMessages.getMessage(result);
            statusControl.setTimedStatus(2, message != null ? message : Integer.toString(result));
         }
      }
      else if (values[2].equalsIgnoreCase("other"))
      {
         retryRequested = true;
         dialog.setVisible(false);
      }
      else if (values[2].equalsIgnoreCase("cancel"))
      {
         dialog.setVisible(false);
      }
   }
}
