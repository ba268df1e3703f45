package qnext.gui.contacts;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.email.ContactSyncThread;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.explorer.Home;
import qnext.client.user.BanEntry;
import qnext.client.user.ExternalNode;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.Zone;

/**
 * Carries out an action of the contact tree's menus and keys (the ContactMenuFactory action ids)
 * off the event thread: on the node (client), with the group it concerns (parentNode: the group to
 * add to, move or copy to), on a ban entry, or on a zone row (external).
 */
public class NodeActionTask extends BackgroundTask
{
  private ContactTree tree;
  private PeerNode parentNode;
  private PeerNode client;
  private BanEntry ban;
  private ExternalNode external;
  private int method;

  public NodeActionTask(ContactTree tree, PeerNode parentNode, PeerNode client, BanEntry ban, ExternalNode external, int method)
  {
    super("Contact action " + method, true);
    this.tree = tree;
    this.parentNode = parentNode;
    this.client = client;
    this.ban = ban;
    this.external = external;
    this.method = method;
  }

  /**
   * Starts the in-place edit of the row holding the item.
   */
  private void rename(Object item)
  {
    PeerTreeModel model = (PeerTreeModel)tree.getModel();
    DefaultMutableTreeNode node = model.findNodeByUserObject(model.rootNode, item);
    if(node != null)
    {
      TreePath path = new TreePath(node.getPath());
      if(tree.canEditPath(path) || (item instanceof ExternalNode))
      {
        tree.setSelectionPath(path);
        tree.startEditingLater(path);
      }
    }
  }

  public void performTask()
  {
    switch(method)
    {
      case ContactMenuFactory.ACTION_ADD_FRIEND:
        // A visitor becomes a friend, in the given group (or General); else the user names one
        if((client instanceof PeerNodeClient) && !client.isKnownPeer())
          tree.addContact(parentNode, client.getName(), client.getUID(), true);
        else
          tree.showAddFriendDialog(((parentNode != null) && parentNode.isGroup())?parentNode:null, tree.getClient().getMainFrame());
        break;

      case ContactMenuFactory.ACTION_REMOVE_GROUP:
        if(ban != null)
          tree.unbanPeer(ban);
        else if(client instanceof MailAccount)
          tree.removeEmailContact((MailAccount)client);
        else if((client != null) && client.isGroup())
          tree.removeNode(client, true);
        else if(client != null)
          tree.removeContact(client, true, false, true);
        break;

      case ContactMenuFactory.ACTION_RENAME_GROUP:
      case ContactMenuFactory.ACTION_BAN_RENAME:
        if(client != null)
          rename(client);
        else if(ban != null)
          rename(ban);
        break;

      case ContactMenuFactory.ACTION_PROPERTIES:
      case ContactMenuFactory.ACTION_PEER_PROPERTIES:
      case ContactMenuFactory.ACTION_BAN_PROPERTIES:
        if(external != null)
          tree.showPropertiesDialog(external.getOwner(), tree.getClient().getMainFrame());
        else if((client instanceof MailAccount) && (tree.getClient().mainWindow != null))
          tree.getClient().mainWindow.getMainMenu().openUserDialog((MailAccount)client); // the e-mail account's own dialog
        else if(client != null)
          tree.showPropertiesDialog(client, tree.getClient().getMainFrame());
        else if(ban != null) // a blocked user is in no group of the list: a node of its own
          tree.showPropertiesDialog(new PeerNodeClient(tree.getClient().getAccountManager().getPeerTree(), ban.getName(), ban.getUID(), 0), tree.getClient().getMainFrame());
        break;

      case ContactMenuFactory.ACTION_RECONNECT:
        // A connected contact is disconnected, any other is connected again
        if(client instanceof PeerNodeClient)
        {
          if(client.threads.hasOpenThread())
            client.threads.closeAll(true, true, true);
          else
            tree.getClient().resetPeer(client);
        }
        break;

      case ContactMenuFactory.ACTION_EXTERNAL_MESSAGE:
      case ContactMenuFactory.ACTION_EXTERNAL_FOLDER:
        // as the IM plug-in's own contact menu does: "Instant Message" opens the contact, "File
        // Transfer" explores the folder its files arrive in
        if(client != null)
        {
          final PeerNodeMenu node = tree.getClient().createPeerNodeMenu((method == ContactMenuFactory.ACTION_EXTERNAL_MESSAGE)?"Instant Message":"File Transfer");
          final int uid = client.getUID();
          if((node != null) && (method == ContactMenuFactory.ACTION_EXTERNAL_MESSAGE))
          {
            Toolbox.invokeLater(new Runnable()
            {
              public void run()
              {
                node.actionPerformed(uid, "perform"); // the chat window is made on the event thread
              }
            });
          }
          else if(node != null)
            node.getPeerNodeAPI().perform(new Object[] { "explore", Integer.valueOf(uid) });
        }
        break;

      case ContactMenuFactory.ACTION_BLOCK:
        if(client instanceof PeerNodeClient)
          tree.banClient((PeerNodeClient)client, true);
        break;

      case ContactMenuFactory.ACTION_MANAGE_PRIVACY:
        tree.showBlocked();
        break;

      case ContactMenuFactory.ACTION_RECEIVE:
        if(client != null)
          tree.processPendingEvents(client);
        break;

      case ContactMenuFactory.ACTION_ZONE_OPEN:
        if(external != null)
          tree.openChat(external);
        break;

      case ContactMenuFactory.ACTION_ZONE_RENAME:
        if(external != null)
          rename(external);
        break;

      case ContactMenuFactory.ACTION_ZONE_REMOVE:
        // The zone row leaves its contact
        if((external != null) && (external.getOwner() != null))
        {
          external.getOwner().getPeerExternalNodeList().removeNode(external.getZoneId());
          tree.getClient().refreshNode(external.getOwner());
        }
        break;

      case ContactMenuFactory.ACTION_ZONE_EDIT:
        // The user's own share is edited on the explorer's shares page
        if((external != null) && (Home.getInstance() != null))
        {
          final Zone zone = tree.getClient().getAccountManager().getAccount().getZoneList().findZone(external.getZoneId());
          if((zone != null) && !zone.isReadOnly())
          {
            Toolbox.invokeLater(new Runnable()
            {
              public void run()
              {
                Home.getInstance().editShare(zone);
              }
            });
          }
        }
        break;

      case ContactMenuFactory.ACTION_MOVE_TO:
      case ContactMenuFactory.ACTION_COPY_TO:
        if(client != null)
          tree.moveNode(client, parentNode, method == ContactMenuFactory.ACTION_COPY_TO, true);
        break;

      case ContactMenuFactory.ACTION_REFRESH_SERVER:
        // The contacts of an e-mail account are fetched again
        if(client instanceof MailAccount)
          new ContactSyncThread(tree.getClient(), (MailAccount)client).start();
        break;

      case ContactMenuFactory.ACTION_CREATE_GROUP:
        if(parentNode != null)
          tree.addNewGroup(parentNode, false);
        else if(client != null)
          tree.addNewGroup(client.isGroup()?client.getParent():client, false); // a group's menu adds beside it
        else
          tree.addGroupToRoot();
        break;
    }
  }
}
