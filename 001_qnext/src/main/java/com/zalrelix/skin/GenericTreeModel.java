package com.zalrelix.skin;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree model whose children stay in the order of a GenericTreeSort, and that one view at a
 * time holds (the lock): a view that establishes the lock takes the model over from the view
 * before it.
 *
 * Out of immediate mode, events raised off the event thread are handed to it, so a model that
 * background threads change can feed a Swing tree.
 */
public class GenericTreeModel extends DefaultTreeModel {

   private static final long serialVersionUID = 1L;

   /**
    * Orders the children of a node.
    */
   public interface GenericTreeSort {

      /**
       * True when the first node comes before the second.
       */
      boolean compareNodes(DefaultMutableTreeNode node1, DefaultMutableTreeNode node2);

   }

   /**
    * A view that holds the model.
    */
   public interface GenericTreeLock {

      /**
       * The view now holds the model; the attachment is the one given to establishLock.
       */
      void lockEstablished(Object attachment);

   }

   /**
    * The removal that comes first when a node moves to its sorted place; the node comes back at
    * once in an insertion.
    */
   public static class ResortTreeModelEvent extends TreeModelEvent {

      private static final long serialVersionUID = 1L;

      public ResortTreeModelEvent(Object source, Object[] path, int[] childIndices, Object[] children) {
         super(source,path,childIndices,children);
      }

   }

   private GenericTreeSort sort;
   private GenericTreeLock lock = null;
   private boolean immediateMode = true;

   public GenericTreeModel(TreeNode root) {
      super(root);
      sort = this instanceof GenericTreeSort ? (GenericTreeSort)this : null;
   }

   public GenericTreeModel(TreeNode root, GenericTreeSort sort) {
      super(root);
      this.sort = sort;
   }

   public void setSort(GenericTreeSort sort) {
      this.sort = sort;
   }

   /**
    * True (the default) raises events on the thread that changes the model; false hands events
    * raised off the event thread to it.
    */
   public void setImmediateMode(boolean immediate) {
      immediateMode = immediate;
   }

   /**
    * Makes the view the holder of the model and tells it so.
    */
   public synchronized void establishLock(GenericTreeLock newLock, Object attachment) {
      lock = newLock;
      if (newLock != null) {
         newLock.lockEstablished(attachment);
      }
   }

   public synchronized GenericTreeLock getLock() {
      return lock;
   }

   /**
    * Where the child belongs among the parent's children (the parent's child count when last).
    */
   public int findSortedIndex(MutableTreeNode child, MutableTreeNode parent) {
      int count = parent.getChildCount();
      if (sort == null || !(child instanceof DefaultMutableTreeNode)) {
         return count;
      }
      for (int i = 0; i < count; i++) {
         TreeNode other = parent.getChildAt(i);
         if (other != child && other instanceof DefaultMutableTreeNode
            && sort.compareNodes((DefaultMutableTreeNode)child,(DefaultMutableTreeNode)other)) {
            return i;
         }
      }
      return count;
   }

   /**
    * Moves the node to its sorted place among its siblings, when it is not there.
    */
   public void resortNode(DefaultMutableTreeNode node) {
      MutableTreeNode parent = (MutableTreeNode)node.getParent();
      if (parent == null || sort == null) {
         return;
      }
      int oldIndex = parent.getIndex(node);
      parent.remove(oldIndex);
      int newIndex = findSortedIndex(node,parent);
      if (newIndex == oldIndex) {
         parent.insert(node,oldIndex);
         return;
      }
      Object[] path = getPathToRoot(parent);
      fire(new ResortTreeModelEvent(this,path,new int[] { oldIndex },new Object[] { node }),false);
      parent.insert(node,newIndex);
      nodesWereInserted(parent,new int[] { newIndex });
   }

   private void fire(final TreeModelEvent e, final boolean inserted) {
      if (!immediateMode && !SwingUtilities.isEventDispatchThread()) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               fire(e,inserted);
            }
         });
         return;
      }
      Object[] listeners = listenerList.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == javax.swing.event.TreeModelListener.class) {
            javax.swing.event.TreeModelListener l = (javax.swing.event.TreeModelListener)listeners[i + 1];
            if (inserted) {
               l.treeNodesInserted(e);
            } else {
               l.treeNodesRemoved(e);
            }
         }
      }
   }

   /**
    * The node's event names the node itself as the end of its path (with no child indices), as
    * the views of this model read it.
    */
   @Override
   public void nodeChanged(TreeNode node) {
      if (node != null) {
         fireTreeNodesChanged(this,getPathToRoot(node),null,null);
      }
   }

   @Override
   protected void fireTreeNodesChanged(final Object source, final Object[] path, final int[] childIndices, final Object[] children) {
      if (!immediateMode && !SwingUtilities.isEventDispatchThread()) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               GenericTreeModel.super.fireTreeNodesChanged(source,path,childIndices,children);
            }
         });
         return;
      }
      super.fireTreeNodesChanged(source,path,childIndices,children);
   }

   @Override
   protected void fireTreeNodesInserted(final Object source, final Object[] path, final int[] childIndices, final Object[] children) {
      if (!immediateMode && !SwingUtilities.isEventDispatchThread()) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               GenericTreeModel.super.fireTreeNodesInserted(source,path,childIndices,children);
            }
         });
         return;
      }
      super.fireTreeNodesInserted(source,path,childIndices,children);
   }

   @Override
   protected void fireTreeNodesRemoved(final Object source, final Object[] path, final int[] childIndices, final Object[] children) {
      if (!immediateMode && !SwingUtilities.isEventDispatchThread()) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               GenericTreeModel.super.fireTreeNodesRemoved(source,path,childIndices,children);
            }
         });
         return;
      }
      super.fireTreeNodesRemoved(source,path,childIndices,children);
   }

   @Override
   protected void fireTreeStructureChanged(final Object source, final Object[] path, final int[] childIndices, final Object[] children) {
      if (!immediateMode && !SwingUtilities.isEventDispatchThread()) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               GenericTreeModel.super.fireTreeStructureChanged(source,path,childIndices,children);
            }
         });
         return;
      }
      super.fireTreeStructureChanged(source,path,childIndices,children);
   }

}
