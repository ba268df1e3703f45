package qnext.client.dialog;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import qnext.client.server.ClientContext;

/**
 * A message from the client to the user, with one button to acknowledge it, over the main window.
 * A dialog that is not modal leaves the caller (a server event) running while it shows.
 */
public class MessageDialog
{
   private final ClientContext context;
   private final boolean modal;

   public MessageDialog(ClientContext context, boolean modal)
   {
      this.context = context;
      this.modal = modal;
   }

   /**
    * Shows the message; a modal dialog returns once the user acknowledged it.
    */
   public void showMessage(final String message)
   {
      final String[] buttons = { context.skin.findStringTableEntry("ok") };
      if (modal)
      {
         AlertDialog.doAlert(context, Skin.findImage("Common.Warning"), context.skin.findStringTableEntry("notify"),
            context.getMainFrame(), message, null, buttons, 0);
         return;
      }
      Toolbox.invokeLater(new Runnable()
      {
         public void run()
         {
            AlertDialog alert = AlertDialog.createAlert(context, Skin.findImage("Common.Warning"),
               context.skin.findStringTableEntry("notify"), context.getMainFrame(), message, null, buttons, 0, false);
            alert.display();
         }
      });
   }
}
