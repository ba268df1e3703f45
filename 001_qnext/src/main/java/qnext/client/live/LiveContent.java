package qnext.client.live;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.zalrelix.skin.ComponentTab;
import com.zalrelix.skin.FrameTab;
import com.zalrelix.skin.InstanceTab;

import qnext.client.implement.LiveZonePanel;
import qnext.client.server.ClientContext;
import qnext.services.proxy.LiveZonePanelCalls;

/**
 * The tabs of the zone window: one for the panel of each live extension the plug-ins open (the
 * extension API adds, selects and removes them). The panel of the selected tab is told it is
 * active, the one left is told it is not.
 */
public class LiveContent extends InstanceTab
{
   private final ClientContext context;
   private final LiveURL liveURL;
   private Component active = null;

   public LiveContent(ClientContext context, ZoneWindow window, ComponentTab component, FrameTab frame, Insets insets)
   {
      super(window, component, frame, insets);
      this.context = context;
      this.liveURL = new LiveURL(context);
      addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            activateSelected();
         }
      });
      addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            showMenu(e);
         }

         public void mouseReleased(MouseEvent e)
         {
            showMenu(e);
         }
      });
   }

   /** A right click on a tab shows the menu its extension fills (a friend's zone: Close). */
   private void showMenu(MouseEvent e)
   {
      int index = indexAtLocation(e.getX(), e.getY());
      LiveZonePanel panel = index < 0 ? null : findPanel(getComponentAt(index));
      if (!e.isPopupTrigger() || panel == null)
      {
         return;
      }
      JPopupMenu menu = new JPopupMenu();
      LiveZonePanelCalls.createPanelMenu(panel, menu);
      if (menu.getComponentCount() > 0)
      {
         menu.show(this, e.getX(), e.getY());
      }
   }

   /** The tab of the panel takes that name (a zone renamed by its owner). */
   public void updateName(LiveZonePanel panel, String name)
   {
      int index = indexOfComponent(panel.getZonePanel());
      if (index >= 0)
      {
         setTitleAt(index, name);
      }
   }

   /** Opens the Qnext URLs handed to the zone window. */
   public LiveURL getLiveURL()
   {
      return liveURL;
   }

   /** The live extension whose panel the tab shows, or null. */
   private LiveZonePanel findPanel(Component tab)
   {
      LiveZonePanel[] panels = context.getLiveZoneManager().getOpenPanels();
      for (int i = 0; i < panels.length; i++)
      {
         if (panels[i].getZonePanel() == tab)
         {
            return panels[i];
         }
      }
      return null;
   }

   private void activateSelected()
   {
      Component selected = getSelectedComponent();
      if (selected == active)
      {
         return;
      }
      LiveZonePanel left = active == null ? null : findPanel(active);
      if (left != null)
      {
         left.sendActivateMessage(false);
      }
      active = selected;
      LiveZonePanel now = selected == null ? null : findPanel(selected);
      if (now != null)
      {
         now.sendActivateMessage(true);
      }
   }

   /**
    * Brings the tabs up to date with their extensions: each tab shows its extension's current
    * title, and the selected one is the active extension.
    */
   public void updateTools()
   {
      for (int i = 0; i < getTabCount(); i++)
      {
         LiveZonePanel panel = findPanel(getComponentAt(i));
         if (panel != null && panel.getTitle() != null)
         {
            setTitleAt(i, panel.getTitle());
         }
      }
      activateSelected();
   }
}
