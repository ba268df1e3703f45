package qnext.client.helpdesk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;

import qnext.client.server.ClientContext;

/**
 * The help desk pop-up menu under a component: offer a contact help on his computer, with
 * control of it or watching only. Choosing one sends the offer (a HelpDeskHost shows it).
 */
public class HelpDeskMenu implements ActionListener
{
   private static final String UID_PROPERTY = "uid";
   private static final String CONTROL_PROPERTY = "control";
   private static final String COMPONENT_PROPERTY = "component";

   private final ClientContext client;

   public HelpDeskMenu(ClientContext client)
   {
      this.client = client;
   }

   /**
    * Shows the menu under the component.
    *
    * @param uid the contact the offer goes to
    */
   public void show(JComponent component, int uid)
   {
      SkinPopupMenu popup = new SkinPopupMenu();
      client.skin.skinMenu.initializePopup(popup);
      addItem(popup, component, "helpdesk.menu.control", uid, true);
      addItem(popup, component, "helpdesk.menu.view", uid, false);
      new MenuHost(component, popup);
      popup.show(component, 0, component.getHeight() - 1);
   }

   private void addItem(SkinPopupMenu popup, JComponent component, String key, int uid, boolean control)
   {
      InstanceMenuItem item = client.skin.skinMenu.constructMenuItem(key, "???", this, popup, 0);
      item.putClientProperty(UID_PROPERTY, Integer.valueOf(uid));
      item.putClientProperty(CONTROL_PROPERTY, Boolean.valueOf(control));
      item.putClientProperty(COMPONENT_PROPERTY, component);
   }

   public void actionPerformed(ActionEvent e)
   {
      InstanceMenuItem item = (InstanceMenuItem)e.getSource();
      int uid = ((Integer)item.getClientProperty(UID_PROPERTY)).intValue();
      boolean control = ((Boolean)item.getClientProperty(CONTROL_PROPERTY)).booleanValue();
      JComponent component = (JComponent)item.getClientProperty(COMPONENT_PROPERTY);
      JFrame frame = component == null || SkinWindow.getSkinFrame(component) == null ? client.getMainFrame()
         : SkinWindow.getSkinFrame(component).getFrame();
      new HelpDeskHost(client, frame, new HelpDeskPackage(HelpDeskPackage.OP_OFFER, client.getClientUID(), uid), control);
   }
}
