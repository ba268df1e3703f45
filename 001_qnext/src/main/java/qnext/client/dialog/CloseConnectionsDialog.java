package qnext.client.dialog;

import javax.swing.JFrame;

import com.zalrelix.skin.Skin;

import qnext.client.server.ClientContext;
import qnext.client.server.ServerSettings;

/**
 * Asks the user, as the client closes, what becomes of the connections the account's peer server
 * has open: close them all, or keep serving uploads only. The choice is set on the account's
 * server settings (max connections 0 or 1); cancel leaves them and keeps the client open.
 */
public class CloseConnectionsDialog
{
   /** True once the user chose one of the two ways to close. */
   public boolean confirmed = false;

   private final ClientContext context;
   private final JFrame parent;

   public CloseConnectionsDialog(ClientContext context, JFrame parent)
   {
      this.context = context;
      this.parent = parent;
   }

   public void display()
   {
      String[] buttons = { context.skin.findStringTableEntry("closeconn.closeall"),
         context.skin.findStringTableEntry("closeconn.uploads"), context.skin.findStringTableEntry("cancel") };
      int result = AlertDialog.doAlert(context, Skin.findImage("Common.Warning"), context.skin.findStringTableEntry("notify"),
         parent, context.skin.findStringTableEntry("closeconn.message"), null, buttons, 0);
      ServerSettings settings = context.getAccountManager().getActiveAccount().serverSettings;
      if (result == 0 || result == 1)
      {
         settings.setMaxConnections(result);
         confirmed = true;
      }
   }
}
