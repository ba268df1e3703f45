package qnext.client.dialog;

import java.awt.Color;
import java.awt.Window;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import qnext.client.server.ClientContext;

/**
 * Asks for an e-mail address (to invite someone to a share), from the skin window "ADD_EMAIL".
 * The dialog is accepted only with a valid address; an invalid one is refused in the status line.
 */
public class AddEmailDialog implements ApplicationCallback
{
   private final ClientContext context;
   private SkinDialog dialog = null;
   private InstanceTextField emailField = null;
   private StatusControl statusControl = null;
   private boolean accepted = false;
   private String email = null;

   public AddEmailDialog(ClientContext context, Window parent)
   {
      this.context = context;
      try
      {
         dialog = new SkinDialog(context.skin, this, parent, "ADD_EMAIL", true, null);
         emailField = (InstanceTextField)dialog.getSkinContentPane().findComponent("ADD_EMAIL.email", InstanceTextField.class);
         InstanceLabel statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("ADD_EMAIL.status", InstanceLabel.class);
         statusControl = new StatusControl(statusLabel);
         statusControl.registerIdentity(2, "error", context.skin.resolveColor("Status.Error.Color", new Color(128,0,0)));
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   /**
    * Shows the dialog and returns once it was closed.
    */
   public void showDialog()
   {
      if (dialog != null)
      {
         dialog.setVisible(true);
         dialog.dispose();
      }
   }

   public boolean isAccepted()
   {
      return accepted;
   }

   /**
    * The address entered, trimmed; null unless the dialog was accepted.
    */
   public String getEmail()
   {
      return email;
   }

   /**
    * "ok" accepts a valid address and closes; "cancel" closes.
    */
   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      if (count < 3)
      {
         return;
      }
      if (values[2].equalsIgnoreCase("ok"))
      {
         String entered = emailField.getText().trim();
         if (!Toolbox.isValidEmail(entered))
         {
            statusControl.setTimedStatus(2, context.skin.findStringTableEntry("addemail.invalid"));
            return;
         }
         email = entered;
         accepted = true;
         dialog.setVisible(false);
      }
      else if (values[2].equalsIgnoreCase("cancel"))
      {
         dialog.setVisible(false);
      }
   }
}
