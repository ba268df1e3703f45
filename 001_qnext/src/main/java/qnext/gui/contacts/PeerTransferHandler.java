/*
 * Acts as the Swing drag source for contact-tree nodes. startDrag records the node and the mode
 * and then starts the export. createTransferable builds a PeerTransferable from that recorded
 * state, so startDrag must come first. The transferable offers a local contact flavor, carrying
 * either PeerTransferData or PeerNodeHolder depending on the mode, plus a PeerNodeDataFlavor that
 * identifies the peer by client and UID. The allowed source actions depend on the type of the
 * dragged node.
 */
package qnext.gui.contacts;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.services.peernode.PeerNodeDataFlavor;

public final class PeerTransferHandler extends TransferHandler {
   /**
    * Supplies the client used to build PeerNodeDataFlavor.
    */
   private ContactTree model;
   private DefaultMutableTreeNode dragNode;

   /**
    * When set, a dragged peer node is wrapped in a PeerNodeHolder instead of PeerTransferData.
    */
   private boolean useNodeHolder = false;

   public PeerTransferHandler(ContactTree model) {
      this.model = model;
   }

   /**
    * Swing's drag code reads these fields through getSourceActions and createTransferable, so they
    * are set before exportAsDrag.
    */
   public void startDrag(DefaultMutableTreeNode dragParent_in, JComponent component_in, InputEvent event_in, int action_in, boolean useNodeHolder_in) {
      dragNode = dragParent_in;
      useNodeHolder = useNodeHolder_in;
      exportAsDrag(component_in, event_in, action_in);
   }

   public boolean isUseNodeHolder() {
      return useNodeHolder;
   }

   protected DefaultMutableTreeNode getDragNode() {
      return dragNode;
   }

   @Override
   protected Transferable createTransferable(JComponent c) {
      return new PeerTransferable();
   }

   /**
    * Contact clients and email nodes allow copy or move. External peers allow copy only when their
    * client supports a contact in multiple groups. Everything else is move only.
    */
   @Override
   public int getSourceActions(JComponent c) {
      if (dragNode.getUserObject() instanceof PeerNodeClient) {
         return (TransferHandler.COPY_OR_MOVE);
      }
      if (dragNode.getUserObject() instanceof EmailClientNode) {
         return (TransferHandler.COPY_OR_MOVE);
      }
      if (dragNode.getUserObject() instanceof ExternalPeerNode) {
         ExternalPeerNode pnc = (ExternalPeerNode) dragNode.getUserObject();
         return (pnc.getSubscriber().getClient().supportsContactInMultipleGroups() ? TransferHandler.COPY_OR_MOVE
               : TransferHandler.MOVE);
      }
      return (TransferHandler.MOVE);
   }

   /**
    * Transfer data carrying the dragged peer node.
    */
   public static class PeerTransferData {
      private PeerNode node;

      private void setNode(PeerNode node_in) {
         this.node = node_in;
      }

      public PeerNode getNode() {
         return node;
      }
   }

   /**
    * Holds the dragged peer node when the handler uses node holders.
    */
   public static class PeerNodeHolder {
      private PeerNode node;

      private void setNode(PeerNode node_in) {
         this.node = node_in;
      }

      public PeerNode getNode() {
         return node;
      }
   }

   /**
    * The constructor reads the outer handler's current mode, node and model, so each instance
    * captures one drag.
    */
   public class PeerTransferable implements Transferable {
      private PeerTransferData transferData = null;
      private PeerNodeHolder holder = null;

      private PeerNodeDataFlavor nodeFlavor = null;

      /**
       * In holder mode slot 0 is replaced; slot 1 is always the peer-node flavor. The list is
       * advertised even when a payload is null.
       */
      private DataFlavor[] flavors = new DataFlavor[] { new DataFlavor(PeerTransferData.class, "Qnext Contact"),
            PeerNodeDataFlavor.getDataFlavor() };

      public PeerTransferable() {
         // Holder mode applies only to PeerNode objects. Otherwise PeerTransferData is used, and
         // for non-peer nodes its node and nodeFlavor stay null.
         if (useNodeHolder && dragNode.getUserObject() instanceof PeerNode) {
            flavors[0] = new DataFlavor(PeerNodeHolder.class, "Qnext Contact");
            holder = new PeerNodeHolder();
            PeerNode pn = (PeerNode) dragNode.getUserObject();
            holder.setNode(pn);
            nodeFlavor = new PeerNodeDataFlavor(model.getClient(), pn.getUID());
         } else {
            transferData = new PeerTransferData();
            if (dragNode.getUserObject() instanceof PeerNode) {
               PeerNode pn = (PeerNode) dragNode.getUserObject();
               transferData.setNode(pn);
               nodeFlavor = new PeerNodeDataFlavor(model.getClient(), pn.getUID());
            }
         }
      }

      public Object getTransferData(DataFlavor df) {
         // Matches on the representation class's identity. An unmatched flavor yields null.
         if (df.getRepresentationClass() == PeerNodeHolder.class) { return holder; }
         if (df.getRepresentationClass() == PeerTransferData.class) { return transferData; }
         if (df.getRepresentationClass() == PeerNodeDataFlavor.class) { return nodeFlavor; }
         return null;
      }

      public DataFlavor[] getTransferDataFlavors() {
         return flavors;
      }

      /**
       * A flavor counts as supported only when its payload exists. In the default mode
       * PeerTransferData is always non-null, even when it holds no node.
       */
      public boolean isDataFlavorSupported(DataFlavor df) {
         return ((df.getRepresentationClass() == PeerTransferData.class && transferData != null)
               || (df.getRepresentationClass() == PeerNodeHolder.class && holder != null) || (df.getRepresentationClass() == PeerNodeDataFlavor.class && nodeFlavor != null));
      }
   }
}
