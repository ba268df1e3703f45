/*
 * Abstract base for contact-tree models. It holds the tree, frame and root, and batches events
 * around a lock: onLock sets a dirty flag, queueEvent stores events while that flag is set, and
 * onUnlock replays them in order through this model's TreeModelListener methods and then makes the
 * tree non-editable. Recursive helpers find nodes by user-object identity or by peer UID, collect
 * every node with a UID, or find a group child. selectZone combines these helpers. Subclasses
 * supply comparison, refresh, event handling and move rules.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.SkinFrame;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.AppProperties;
import qnext.client.user.ExternalNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.EmailClientNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.Zone;

/**
 * Base model for the contact tree. While a lock is held, tree events are
 * queued and fired once the lock is released.
 */
public abstract class PeerTreeModel extends GenericTreeModel implements TreeContract, GenericTreeModel.GenericTreeLock, 
   GenericTreeModel.GenericTreeSort, TreeModelListener {
   protected ContactTree tree;
   protected SkinFrame frame;
   protected DefaultMutableTreeNode rootNode;

   /**
    * True from onLock until the next fireQueuedEvents; while it is set, queueEvent defers events.
    */
   private boolean dirty = false;

   /**
    * Read once when the class loads. Only a case-insensitive "true" enables it.
    */
   private static final boolean showSelf = AppProperties.getProperty("show_self", "false").equalsIgnoreCase("true");

   /**
    * Holds PendingEvent entries in the order they arrived.
    */
   private ArrayList pendingEvents = new ArrayList();

   protected PeerTreeModel(ContactTree tree_in, SkinFrame frame_in, DefaultMutableTreeNode rootNode_in) {
      super(rootNode_in);
      this.tree = tree_in;
      this.frame = frame_in;
      this.rootNode = rootNode_in;
   }

   protected boolean isShowSelf() {
      return showSelf;
   }

   public abstract boolean compareNodes(DefaultMutableTreeNode node1_in, DefaultMutableTreeNode node2_in);

   public abstract void lockEstablished(Object lock_in);

   /**
    * Any lock starts deferral, whatever object it is.
    */
   public synchronized void onLock(Object lock) {
      markDirty();
   }

   /**
    * Flushes the queue whether the lock was released or stolen.
    */
   public synchronized void onUnlock(boolean stolen) {
      fireQueuedEvents();
      tree.setEditable(false);
   }

   public abstract void refresh();

   public abstract void handleEvent(Object object_in);

   public abstract DefaultMutableTreeNode findParentNode(DefaultMutableTreeNode node_in);

   public abstract boolean canMove(DefaultMutableTreeNode oldParent_in, DefaultMutableTreeNode newParent_in, boolean copy_in);

   protected abstract void applyChange(ContactFilter change_in);

   public abstract PeerNode getPeerNode();

   /**
    * Depth-first pre-order search by reference equality that returns the first match, or null.
    */
   protected DefaultMutableTreeNode findNodeByUserObject(DefaultMutableTreeNode node, Object userObject) {
      if (node.getUserObject() == userObject) return node;
      DefaultMutableTreeNode ret = null;
      for (int i = 0; i < node.getChildCount(); i++) {
         DefaultMutableTreeNode child = findNodeByUserObject((DefaultMutableTreeNode) node.getChildAt(i), userObject);
         if (child != null) {
            ret = child;
            break;
         }
      }
      return ret;
   }

   /**
    * Pre-order walk that collects every node with a PeerNode of that UID, including the same peer
    * under several groups.
    */
   protected void collectNodesByUid(ArrayList outList, DefaultMutableTreeNode startNode, int uid) {
      Object test = startNode.getUserObject();
      if (test instanceof PeerNode) {
         if (((PeerNode) test).getUID() == uid) {
            outList.add(startNode);
         }
      }
      for (int i = 0; i < startNode.getChildCount(); i++) {
         collectNodesByUid(outList, (DefaultMutableTreeNode) startNode.getChildAt(i), uid);
      }
   }

   /**
    * Unlike collectNodesByUid, this matches only the three peer-node types and stops at the first
    * pre-order match.
    */
   protected DefaultMutableTreeNode findNodeByUid(DefaultMutableTreeNode startNode, int uid) {
      DefaultMutableTreeNode ret = null;
      Object test = startNode.getUserObject();

      if ((test instanceof PeerNodeClient) || (test instanceof ExternalPeerNode) || (test instanceof EmailClientNode)) {
         if (((PeerNode) test).getUID() == uid) { return startNode; }
      }

      for (int i = 0; i < startNode.getChildCount(); i++) {
         DefaultMutableTreeNode child = findNodeByUid((DefaultMutableTreeNode) startNode.getChildAt(i), uid);
         if (child != null) {
            ret = child;
            break;
         }
      }
      return ret;
   }

   /**
    * Scans only direct children, matching ExternalNode group IDs.
    */
   private DefaultMutableTreeNode findNodeByGroupId(DefaultMutableTreeNode startNode, int uid) {
      for (int i = 0; i < startNode.getChildCount(); i++) {
         DefaultMutableTreeNode child = (DefaultMutableTreeNode) startNode.getChildAt(i);
         Object test = child.getUserObject();
         if (test instanceof ExternalNode) {
            if (((ExternalNode) test).getGroupId() == uid) { return child; }
         }
      }
      return null;
   }

   /**
    * Finds the current zone's node anywhere under the root by UID and expands it. It then selects
    * and reveals the direct child whose group ID equals the requested zone's UID. It does nothing
    * if either node is missing.
    */
   protected void selectZone(Zone req) {
      int zoneId = tree.getClient().getServer().getZoneManager().getCurrentZoneId();
      DefaultMutableTreeNode controlRoot = findNodeByUid(rootNode, zoneId);
      if (controlRoot != null) {
         TreePath path = new TreePath(controlRoot.getPath());
         tree.expandPath(path);
         DefaultMutableTreeNode focus = findNodeByGroupId(controlRoot, req.getUID());
         if (focus != null) {
            path = new TreePath(focus.getPath());
            tree.setSelectionPath(path);
            tree.makeVisible(path);
         }
      }
   }

   /**
    * A true result means the event was stored for later replay. On false nothing is stored, and
    * firing the event is left to the caller.
    */
   protected boolean queueEvent(TreeModelEvent event, int eventType) {
      if (dirty) {
         pendingEvents.add(new PendingEvent(event, eventType));
      }
      return dirty;
   }

   protected void markDirty() {
      dirty = true;
   }

   /**
    * The flag is cleared before replay, so events that listeners raise during replay are not
    * queued. Kinds 0 to 3 map to changed, structure, inserted and removed; any other kind is
    * dropped.
    */
   protected void fireQueuedEvents() {
      if (dirty) {
         dirty = false;
         for (int index = 0; index < pendingEvents.size(); index++) {
            PendingEvent pe = (PendingEvent) pendingEvents.get(index);
            switch (pe.kind) {
               case 0:
                  treeNodesChanged(pe.event);
                  break;
               case 1:
                  treeStructureChanged(pe.event);
                  break;
               case 2:
                  treeNodesInserted(pe.event);
                  break;
               case 3:
                  treeNodesRemoved(pe.event);
                  break;
            }
         }
         pendingEvents.clear();
      }
   }

   /**
    * Pairs a node with its expanded state.
    */
   protected class NodeEntry {
      protected DefaultMutableTreeNode node;
      protected boolean expanded;

      public NodeEntry(DefaultMutableTreeNode node_in, boolean expanded_in) {
         this.node = node_in;
         this.expanded = expanded_in;
      }
   }

}
