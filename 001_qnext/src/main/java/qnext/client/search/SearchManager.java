package qnext.client.search;

import java.awt.Frame;

import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.utility.Toolbox;

import qnext.client.server.ClientContext;

/**
 * Opens the search of the main window: the main window comes to the front (restored from the
 * tray or the task bar) with its find field ("MAIN.contact.find") selected for typing.
 */
public class SearchManager {

   private final ClientContext context;

   public SearchManager(ClientContext context) {
      this.context = context;
   }

   /** The search the main menu's Find item opens. */
   public void showSearch() {
      Toolbox.invokeLater(new Runnable() {
         public void run() {
            focusSearch();
         }
      });
   }

   /** The search a skin action ("application:zone:search") opens. */
   public void openSearch() {
      showSearch();
   }

   private void focusSearch() {
      if (context.mainWindow == null) {
         return;
      }
      if (context.mainWindow.getExtendedState() == Frame.ICONIFIED) {
         context.mainWindow.setExtendedState(Frame.NORMAL);
      }
      context.mainWindow.setVisible(true);
      context.mainWindow.toFront();
      Object field = context.mainWindow.getSkinContentPane().findComponent("MAIN.contact.find",InstanceTextField.class);
      if (field instanceof InstanceTextField) {
         InstanceTextField text = (InstanceTextField)field;
         // the field is disabled while it shows its help text: enabled as a click on it does
         text.setEnabled(true);
         text.requestFocusInWindow();
         text.selectAll();
      }
   }

}
