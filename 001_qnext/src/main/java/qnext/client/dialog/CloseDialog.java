package qnext.client.dialog;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import com.zalrelix.skin.Skin;

import qnext.client.server.ClientContext;

/**
 * Asks the user whether to close the client (the Close item of the main menu). When the user
 * agrees, the main window is closed the way its own close button closes it, so the checks of the
 * active connections still run.
 */
public class CloseDialog
{
   private final ClientContext context;
   private final JFrame parent;

   public CloseDialog(ClientContext context, JFrame parent)
   {
      this.context = context;
      this.parent = parent;
   }

   /**
    * @return true when the user chose to close
    */
   public boolean confirmClose()
   {
      String[] buttons = { context.skin.findStringTableEntry("close"), context.skin.findStringTableEntry("cancel") };
      int result = AlertDialog.doAlert(context, Skin.findImage("Common.Warning"), context.skin.findStringTableEntry("notify"),
         parent, context.skin.findStringTableEntry("closedialog.message"), null, buttons, 0);
      if (result != 0)
      {
         return false;
      }
      JFrame main = context.getMainFrame();
      main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
      return true;
   }
}
