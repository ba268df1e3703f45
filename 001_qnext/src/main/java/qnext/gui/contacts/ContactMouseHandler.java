package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.user.BanEntry;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ProtocolContainer;
import qnext.services.peernode.ClientSubscriber;

/**
 * The mouse of the contact tree: the row under the mouse is tracked for its widgets, a double
 * click opens a zone row or the waiting events of a contact, the popup trigger shows the menu of
 * the row's item, and the menu's items are carried out as node actions. Selection changes are
 * reported to the skin.
 */
public class ContactMouseHandler implements MouseListener, MouseMotionListener, TreeSelectionListener, ActionListener
{
  private ContactTree tree;
  private ContactMenuFactory menuFactory = null;
  private int hoverRow = -1;
  private boolean dragging = false;
  private java.awt.Point pressed = new java.awt.Point();

  public ContactMouseHandler(ContactTree tree)
  {
    this.tree = tree;
  }

  public synchronized ContactMenuFactory getMenuFactory()
  {
    if(menuFactory == null)
      menuFactory = new ContactMenuFactory(tree);
    return menuFactory;
  }

  private ContactCellPanel getCell()
  {
    return ((ContactRenderer)tree.getCellRenderer()).textProvider;
  }

  private void repaintRow(int row)
  {
    Rectangle bounds = (row < 0)?null:tree.getRowBounds(row);
    if(bounds != null)
      tree.repaint(0, bounds.y, tree.getWidth(), bounds.height);
  }

  public void mouseMoved(MouseEvent e)
  {
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    int row = (path == null)?-1:tree.getRowForPath(path);
    if(path != null)
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      getCell().trackMouse(node, path, e, node.isLeaf());
    }
    else
      getCell().clearHover();
    if(row != hoverRow)
      repaintRow(hoverRow);
    repaintRow(row);
    hoverRow = row;
  }

  /**
   * A left drag carries the selected row's node (PeerTransferHandler): to another group of the
   * tree, or to a list that takes contacts, such as a share's audience.
   */
  public void mouseDragged(MouseEvent e)
  {
    TreePath path = tree.getSelectionPath();
    if(dragging || !javax.swing.SwingUtilities.isLeftMouseButton(e) || path == null
       || pressed.distance(e.getPoint()) < java.awt.dnd.DragSource.getDragThreshold()
       || !(((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof PeerNode))
      return;
    dragging = true;
    ((PeerTransferHandler)tree.getTransferHandler()).startDrag((DefaultMutableTreeNode)path.getLastPathComponent(), tree, e, javax.swing.TransferHandler.MOVE, false);
  }

  public void mouseExited(MouseEvent e)
  {
    getCell().clearHover();
    repaintRow(hoverRow);
    hoverRow = -1;
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
    dragging = false;
    pressed = e.getPoint();
    if(e.isPopupTrigger())
      showPopup(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    if(e.isPopupTrigger())
      showPopup(e);
  }

  public void mouseClicked(MouseEvent e)
  {
    if(e.isConsumed() || !ContactTree.isLeftClick(e) || (e.getClickCount() != 2))
      return;
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    if(path == null)
      return;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
    Object item = node.getUserObject();
    if(item instanceof ExternalNode)
      tree.openChatForNode(node);
    else if((item instanceof PeerNode) && !((PeerNode)item).isGroup() && !((PeerNode)item).isContainer())
      tree.processPendingEvents((PeerNode)item);
  }

  public void valueChanged(TreeSelectionEvent e)
  {
    tree.performStateAction();
  }

  /**
   * Shows the menu of the item in the row under the mouse, which is selected first.
   */
  private void showPopup(MouseEvent e)
  {
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    if(path == null)
      return;
    tree.setSelectionPath(path);
    SkinPopupMenu menu = createMenu(((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject());

    if(menu != null)
      menu.show(tree, e.getX(), e.getY());
  }

  /**
   * The menu of an item of the tree (null for an item without one).
   */
  private SkinPopupMenu createMenu(Object item)
  {
    ContactMenuFactory factory = getMenuFactory();
    SkinPopupMenu menu = null;

    if(item instanceof BanEntry)
      menu = factory.createBanMenu(this, item);
    else if(item instanceof ExternalNode)
      menu = factory.createZoneMenu(this, (ExternalNode)item, true, tree.getParameters().isMenuRename());
    else if(item instanceof MailAccount)
      menu = factory.createProtocolMenu(this, item);
    else if(item instanceof EmailClientNode)
      menu = factory.createExternalMenu(this, item);
    else if(item instanceof ExternalPeerNode)
      menu = factory.createContactMenu((ExternalPeerNode)item);
    else if(item instanceof PeerNodeClient)
      menu = factory.createPeerClientMenu(this, item, true);
    else if((item instanceof ProtocolContainer) && (((ProtocolContainer)item).getProtocol() instanceof ClientSubscriber))
      menu = ((ClientSubscriber)((ProtocolContainer)item).getProtocol()).getAccountMenu(tree.getParameters());
    else if((item instanceof PeerNode) && ((PeerNode)item).isGroup() && (((PeerNode)item).getParent() != null))
      menu = factory.createNodeMenu(this, item);
    else if(item instanceof PeerNode)
      menu = factory.createPeerNodeMenu(this, item);

    return menu;
  }

  /**
   * Shows the menu of the user with that id where the mouse event happened (the plug-in API's
   * contact popup); nothing for an unknown id.
   */
  public void show(int id, MouseEvent e)
  {
    PeerNode node = tree.getClient().getSession().getPeerTree().findNodeByUid(id);
    SkinPopupMenu menu = (node == null) ? null : createMenu(node);
    if(menu != null)
      menu.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Adds the items of the menu of the user with that id to the parent menu, and shows it where
   * the mouse event happened.
   */
  public void show(SkinPopupMenu parent, int id, MouseEvent e)
  {
    PeerNode node = tree.getClient().getSession().getPeerTree().findNodeByUid(id);
    SkinPopupMenu menu = (node == null) ? null : createMenu(node);
    if(menu != null)
    {
      java.awt.Component[] items = menu.getComponents();
      for(int i = 0; i < items.length; i++)
        parent.add(items[i]);
    }
    parent.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * An item of a menu of the tree was chosen: its action runs on the node the item carries, and
   * on the group it carries for moves and copies.
   */
  public void actionPerformed(ActionEvent e)
  {
    if(!(e.getSource() instanceof InstanceMenuItem) || !tree.isEstablished())
      return;
    InstanceMenuItem item = (InstanceMenuItem)e.getSource();
    int action = tree.getClient().skin.skinMenu.getMenuItemID(item);
    Object node = item.getClientProperty(ContactMenuFactory.NODE_KEY);
    Object group = item.getClientProperty(ContactMenuFactory.GROUP_KEY);

    if(node instanceof ExternalNode)
      new NodeActionTask(tree, null, null, null, (ExternalNode)node, action).start();
    else if(node instanceof BanEntry)
      new NodeActionTask(tree, null, null, (BanEntry)node, null, action).start();
    else if(node instanceof PeerNode)
      new NodeActionTask(tree, (group instanceof PeerNode)?(PeerNode)group:null, (PeerNode)node, null, null, action).start();
    else if(node == null) // an item of no node, such as "Blocked contacts..."
      new NodeActionTask(tree, null, null, null, null, action).start();
  }
}
