/*
 * Plugs the home desktop into the live-zone extension framework under the ID QNLIVE.DESKTOP. set
 * must be called first, to supply the Explorer and create the extension through the API.
 * initialize then registers it and builds Home later through Toolbox.invokeLater. In trial mode
 * without a silent start, it then activates the server, selects the first tab and opens the shares
 * view.
 */
package qnext.client.explorer;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.client.Qnext;
import qnext.client.server.ClientContext;
import qnext.services.DefaultLiveZoneExtension;

public final class LiveDesktop extends DefaultLiveZoneExtension
{
   private final String desktopId = "QNLIVE.DESKTOP";
   private Explorer explorer;

   public String getName()
   {
      return api.skin.getSkin().findStringTableEntry("live.zone.tab.home");
   }

   public String getTitle()
   {
      return api.skin.getSkin().findStringTableEntry("live.zone.tab.home");
   }

   public String getIdentification()
   {
      return desktopId;
   }

   public String getURL()
   {
      return getName();
   }

   public void initialize(boolean debug, Hashtable properties)
   {
      api.add(this);
      Toolbox.invokeLater(new Runnable()
      {
         public void run()
         {
            new Home(api, LiveDesktop.this, explorer);
            if (ClientContext.isTrial()  && Qnext.isSilentStart() == false)
            {
               explorer.getServer().setActive(true);
               explorer.getServer().getTabbedPane().setSelectedIndex(0);
               Home.getInstance().displayShares();
            }
         }
      });
   }

   public void close()
   {
      api.remove(this);
      // Unregisters from the API first, then empties the panel inherited from
      // DefaultLiveZoneExtension.
      panel.removeAll();
   }

   public void set(Explorer explorer)
   {
      this.explorer = explorer;
      api.create(this, null, false);
   }
}
