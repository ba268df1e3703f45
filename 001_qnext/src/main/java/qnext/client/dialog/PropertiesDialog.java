package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import javax.swing.JFrame;

import qnext.client.properties.PropertyLines;
import qnext.client.server.ClientContext;
import qnext.client.user.EmailClientNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;

/**
 * The properties of a node of the contact list, from the skin window "PROPERTIES": its name, its
 * number, its status (a contact's message or offline; a group's or account's number of contacts)
 * and the e-mail address the contact gives; of a contact also the details a PropertyQuery finds
 * (names and profile from the server, or what an IM or e-mail contact's node gives) with the
 * query's status. The dialog is not modal; the contact list shows an open one again instead of
 * making another.
 */
public class PropertiesDialog implements ApplicationCallback
{
   private final ClientContext context;
   private final PeerNode node;
   private SkinDialog dialog = null;

   public PropertiesDialog(ClientContext context, PeerNode node, JFrame frame)
   {
      this.context = context;
      this.node = node;
      try
      {
         dialog = new SkinDialog(context.skin, this, frame != null ? frame : context.getMainFrame(), "PROPERTIES", false, null);
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   private void setValue(String name, String value)
   {
      Object label = dialog.getSkinContentPane().findComponent(name, InstanceLabel.class);
      if (label instanceof InstanceLabel)
      {
         ((InstanceLabel)label).setText(value == null ? "" : value);
      }
   }

   /** The status shown: a contact's message (an IM contact's on line), or offline; the contacts a group or account holds. */
   private String getStatus()
   {
      if (node instanceof EmailClientNode)
      {
         return ""; // an e-mail contact has no status
      }
      if (node instanceof PeerNodeClient || node.isExternalClient())
      {
         if (!node.isOnline())
         {
            return context.skin.findStringTableEntry("properties.offline");
         }
         String message = node instanceof PeerNodeClient ? ((PeerNodeClient)node).getStateMessage() : "";
         return message.length() > 0 ? message : context.skin.findStringTableEntry("account.status.online");
      }
      return Toolbox.replaceAll(context.skin.findStringTableEntry("properties.contacts"), "%1", Integer.toString(node.getChildren().length));
   }

   public boolean isOpen()
   {
      return dialog != null && dialog.isVisible();
   }

   /** Shows the node's properties as they are now, in front of the other windows. */
   public void showDialog()
   {
      if (dialog == null)
      {
         return;
      }
      PeerDescription description = PeerDescriptionLookup.get(Integer.toString(node.getUID()));
      setValue("PROPERTIES.name", node.getName());
      setValue("PROPERTIES.uid", node.isPeerClient() ? Integer.toString(node.getUID()) : "");
      setValue("PROPERTIES.status", getStatus());
      setValue("PROPERTIES.email", node instanceof EmailClientNode ? ((EmailClientNode)node).getEmail()
         : description == null ? "" : description.email);
      if (node.isPeerClient() || node.isExternalClient() || node.isEmailClient())
      {
         new PropertyLines(context)
         {
            protected void setLine(final String name, final String text)
            {
               Toolbox.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setValue(name, text);
                  }
               });
            }
         }.query(node.getUID());
      }
      dialog.setVisible(true);
      dialog.toFront();
   }

   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      if (count >= 3 && values[2].equalsIgnoreCase("ok"))
      {
         dialog.setVisible(false);
      }
   }
}
