package qnext.client.dialog;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import qnext.client.account.FacebookUpgrader;
import qnext.client.server.ClientContext;

/**
 * What the trial (the Facebook edition) answers where the full client goes on: the offer to
 * upgrade the account to a full Qnext account. An accepted offer runs the upgrade.
 */
public class PromptDialog
{
   private final ClientContext context;
   private final Window parent;

   public PromptDialog(ClientContext context, Window parent)
   {
      this.context = context;
      this.parent = parent;
   }

   public void show()
   {
      String[] options = { context.skin.findStringTableEntry("prompt.upgrade"), context.skin.findStringTableEntry("cancel") };
      String title = context.skin.findStringTableEntry("prompt.title");
      String message = context.skin.findStringTableEntry("prompt.message");
      int choice;
      if (parent instanceof Dialog)
      {
         choice = AlertDialog.doAlert(context, Skin.findImage("Common.Warning"), title, (Dialog)parent, message, null, options, 0);
      }
      else
      {
         choice = AlertDialog.doAlert(context, Skin.findImage("Common.Warning"), title,
            parent instanceof Frame ? (Frame)parent : context.getMainFrame(), message, null, options, 0);
      }
      if (choice == 0)
      {
         new BackgroundTask("Upgrade account", true)
         {
            public void performTask()
            {
               new FacebookUpgrader(context).upgrade();
            }
         }.start();
      }
   }
}
