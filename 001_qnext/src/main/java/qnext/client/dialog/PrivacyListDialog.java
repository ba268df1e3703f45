package qnext.client.dialog;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.ProtocolContainer;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerBlock;

/**
 * The privacy list of an IM account (a protocol node of the contact list), from the skin window
 * "PRIVACY_LIST": the contacts the account blocks. "add" blocks the screen name typed in,
 * "remove" unblocks the selected one; the list is read again from the account after each change,
 * showing the change asked for, which the account takes only once its network has answered.
 */
public class PrivacyListDialog implements ApplicationCallback
{
   private final ClientContext context;
   private final ClientSubscriber protocol;
   private SkinDialog dialog = null;
   private InstanceList blockedList = null;
   private InstanceTextField nameField = null;
   private StatusControl statusControl = null;

   /**
    * Shows the privacy list of the protocol node and returns once it was closed. Nodes of no IM
    * account, and accounts whose network keeps no privacy list, show nothing.
    */
   public static void show(ClientContext context, PeerNode node)
   {
      if (!(node instanceof ProtocolContainer) || !(((ProtocolContainer)node).getProtocol() instanceof ClientSubscriber))
      {
         return;
      }
      ClientSubscriber protocol = (ClientSubscriber)((ProtocolContainer)node).getProtocol();
      if (protocol.hasPrivacy())
      {
         new PrivacyListDialog(context, protocol).showDialog();
      }
   }

   public PrivacyListDialog(ClientContext context, ClientSubscriber protocol)
   {
      this.context = context;
      this.protocol = protocol;
      try
      {
         dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "PRIVACY_LIST", true, null);
         blockedList = (InstanceList)dialog.getSkinContentPane().findComponent("PRIVACY_LIST.list", InstanceList.class);
         nameField = (InstanceTextField)dialog.getSkinContentPane().findComponent("PRIVACY_LIST.name", InstanceTextField.class);
         InstanceLabel statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("PRIVACY_LIST.status", InstanceLabel.class);
         statusControl = new StatusControl(statusLabel);
         statusControl.registerIdentity(2, "error", context.skin.resolveColor("Status.Error.Color", new Color(128,0,0)));
         dialog.setTitle(dialog.getTitle() + " - " + protocol.getDisplayName());
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   /**
    * Shows the dialog and returns once it was closed.
    */
   public void showDialog()
   {
      if (dialog != null)
      {
         refresh(null, null);
         dialog.setVisible(true);
         dialog.dispose();
      }
   }

   /** Lists the screen names the account blocks, with the one just blocked and without the one just unblocked. */
   private void refresh(String blocked, String unblocked)
   {
      PeerBlock[] blocks = protocol.getBlockedContacts();
      List<String> names = new ArrayList<String>();
      for (int i = 0; blocks != null && i < blocks.length; i++)
      {
         if (!blocks[i].getScreenName().equalsIgnoreCase(unblocked) && !blocks[i].getScreenName().equalsIgnoreCase(blocked))
         {
            names.add(blocks[i].getScreenName());
         }
      }
      if (blocked != null)
      {
         names.add(blocked);
      }
      blockedList.setListData(names.toArray(new String[names.size()]));
   }

   /**
    * "add" blocks the typed screen name, "remove" unblocks the selected one, "close" closes.
    */
   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      if (count < 3)
      {
         return;
      }
      if (values[2].equalsIgnoreCase("add"))
      {
         String name = nameField.getText().trim();
         if (name.length() == 0 || protocol.isBlocked(name))
         {
            return;
         }
         if (protocol.addBlock(name))
         {
            nameField.setText("");
            refresh(name, null);
         }
         else
         {
            statusControl.setTimedStatus(2, context.skin.findStringTableEntry("privacy.failed"));
         }
      }
      else if (values[2].equalsIgnoreCase("remove"))
      {
         Object selected = blockedList.getSelectedValue();
         if (selected == null)
         {
            return;
         }
         if (protocol.removeBlock(selected.toString()))
         {
            refresh(null, selected.toString());
         }
         else
         {
            statusControl.setTimedStatus(2, context.skin.findStringTableEntry("privacy.failed"));
         }
      }
      else if (values[2].equalsIgnoreCase("close"))
      {
         dialog.setVisible(false);
      }
   }
}
