/*
 * Pairs a zone with the desk item that shows it in the explorer, built from the service's wizard
 * icon, the zone name and the zone's address in the user tree. The entry is valid only when the
 * zone has an instance and the desk item was built without an exception.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;

import javax.swing.ImageIcon;

import qnext.client.server.ClientContext;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;

public final class ShareEntry {
   private Zone zone;
   private boolean valid = false;
   private DeskItem deskItem;

   protected ShareEntry(ClientContext server, Zone zone, int ordinal, IDeskItemListener deskItemListener) {
      this.zone = zone;
      createDeskItem(server, ordinal, deskItemListener);
   }

   /**
    * valid stays false, and deskItem null, when there is no instance or when any step throws. The
    * exception is only printed.
    */
   private void createDeskItem(ClientContext server, int ordinal, IDeskItemListener deskItemListener) {
      try {
         ZoneInstance zoneInstance = zone.getInstance(server, true);

         if (zoneInstance!=null) {
            // The cast assumes the wizard icon is an ImageIcon. Otherwise the catch below leaves
            // the entry invalid.
            ImageIcon icon = (ImageIcon) zoneInstance.getService().getWizardIcon();
            String address = server.mainWindow.getUserTree().getAddress(zone);
            deskItem = new DeskItem(ordinal, icon, zone.getName(), deskItemListener, address);
            valid = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public boolean isValid() {
      return valid;
   }

   public Zone getZone() {
      return zone;
   }

   protected DeskItem getDeskItem() {
      return deskItem;
   }
}
