package qnext.client.live;

import java.util.Hashtable;

import qnext.client.implement.LiveZonePanel;
import qnext.client.server.ClientContext;
import qnext.client.server.MenuList;
import qnext.services.proxy.LiveZonePanelCalls;

/**
 * The live extensions that are open (the panels of the zone window's tabs): it opens them
 * (initializes them), finds them by identification and closes them.
 */
public class LiveZoneManager
{
   private final ClientContext context;
   private final MenuList panels = new MenuList();

   public LiveZoneManager(ClientContext context)
   {
      this.context = context;
   }

   /**
    * Opens the extension: it is listed, then initialized with its configuration.
    *
    * @param toolbarRequired handed to the extension's initialize
    */
   public void create(LiveZonePanel panel, Hashtable configuration, boolean toolbarRequired)
   {
      synchronized (panels)
      {
         if (!panels.contains(panel))
         {
            panels.add(panel);
         }
      }
      LiveZonePanelCalls.initializePanel(panel, toolbarRequired, configuration);
   }

   /** The open extensions of that identification. */
   public LiveZonePanel[] getInstances(String identification)
   {
      MenuList found = new MenuList();
      synchronized (panels)
      {
         for (int i = 0; i < panels.size(); i++)
         {
            LiveZonePanel panel = (LiveZonePanel)panels.get(i);
            if (identification != null && identification.equals(panel.getIdentification()))
            {
               found.add(panel);
            }
         }
      }
      return (LiveZonePanel[])found.toArray(new LiveZonePanel[found.size()]);
   }

   /**
    * Closes the extension and drops it from the list.
    *
    * @param removeTab also take its panel out of the zone window (an extension that closes
    *        itself removes its own tab)
    */
   public void close(LiveZonePanel panel, boolean removeTab)
   {
      synchronized (panels)
      {
         if (!panels.remove(panel))
         {
            return;
         }
      }
      LiveZonePanelCalls.closePanel(panel);
      LiveContent tabs = context.getLiveZoneWindow();
      if (removeTab && tabs != null)
      {
         tabs.remove(LiveZonePanelCalls.getZonePanel(panel));
      }
   }

   /** Closes every open extension (as the client shuts down). */
   public void closeAll()
   {
      Object[] open;
      synchronized (panels)
      {
         open = panels.toArray();
      }
      for (int i = 0; i < open.length; i++)
      {
         try
         {
            close((LiveZonePanel)open[i], true);
         }
         catch (RuntimeException exc)
         {
            exc.printStackTrace();
         }
      }
   }

   /** The open extensions, in the order opened. */
   public MenuList getPanels()
   {
      return panels;
   }

   /** A copy of the open extensions, taken under the list's lock. */
   public LiveZonePanel[] getOpenPanels()
   {
      synchronized (panels)
      {
         return (LiveZonePanel[])panels.toArray(new LiveZonePanel[panels.size()]);
      }
   }
}
