package qnext.client.server;

import java.util.ArrayList;

import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;

/**
 * Posts the events of the contacts (messages, offers...) on their nodes of the contact tree, and
 * keeps the client's own events (of no contact: My PC connections...) itself; shows the oldest
 * waiting one in the tray's tip, and opens it when the tray asks for it.
 */
public class EventManager {

   /** The tray mode that changes the tip of an icon already there. */
   private static final int TRAY_UPDATE = 2;

   private final ClientContext context;
   private final ArrayList clientEvents = new ArrayList();
   private volatile int windowHandle = 0;

   public EventManager(ClientContext context) {
      this.context = context;
   }

   private PeerTree getTree() {
      if (!context.getAccountManager().hasActiveAccount()) {
         return null;
      }
      return context.getAccountManager().getActiveAccount().getPeerTree();
   }

   /**
    * Adds the event to every node of its contact (to the client's own events when no node is
    * the contact's), then updates the tray's tip.
    *
    * @param windowHandle the native handle of the main window that owns the tray icon
    */
   public void processEvent(NodeEvent event, int windowHandle) {
      this.windowHandle = windowHandle;
      PeerTree tree = getTree();
      ArrayList nodes = tree == null ? new ArrayList() : tree.findNodesByUid(event.getUID());
      for (int i = 0; i < nodes.size(); i++) {
         ((PeerNode)nodes.get(i)).event.addEvent(event);
      }
      if (nodes.isEmpty()) {
         synchronized (clientEvents) {
            clientEvents.add(event);
         }
      }
      context.nativeLink.initializeSystemTray(null,windowHandle,TRAY_UPDATE,0,null,getStatusText());
   }

   /** Posts the event as processEvent does, for the tray icon of the main window. */
   public void postEvent(NodeEvent event) {
      processEvent(event,windowHandle);
   }

   /**
    * The oldest event not yet processed, with its node, or null.
    */
   private Object[] findOldest() {
      Object[] oldest = null;
      synchronized (clientEvents) {
         for (int i = 0; i < clientEvents.size(); i++) {
            NodeEvent e = (NodeEvent)clientEvents.get(i);
            if (!e.getEventProcessed() && (oldest == null || e.getCreated() < ((NodeEvent)oldest[1]).getCreated())) {
               oldest = new Object[] { null,e };
            }
         }
      }
      PeerTree tree = getTree();
      if (tree == null) {
         return oldest;
      }
      Object[] nodes = tree.getNodesArray();
      for (int i = 0; i < nodes.length; i++) {
         PeerNode node = (PeerNode)nodes[i];
         for (int j = 0; j < node.event.size(); j++) {
            NodeEvent e = node.event.get(j);
            if (e != null && !e.getEventProcessed()
               && (oldest == null || e.getCreated() < ((NodeEvent)oldest[1]).getCreated())) {
               oldest = new Object[] { node,e };
            }
         }
      }
      return oldest;
   }

   /** How many events wait, over all nodes. */
   public int getPendingCount() {
      int count = 0;
      synchronized (clientEvents) {
         for (int i = 0; i < clientEvents.size(); i++) {
            if (!((NodeEvent)clientEvents.get(i)).getEventProcessed()) {
               count++;
            }
         }
      }
      PeerTree tree = getTree();
      if (tree == null) {
         return count;
      }
      Object[] nodes = tree.getNodesArray();
      for (int i = 0; i < nodes.length; i++) {
         count += ((PeerNode)nodes[i]).event.getPendingCount();
      }
      return count;
   }

   /**
    * Opens the oldest waiting event through the service that posted it; an event its service
    * takes is removed. An event without a service is a notice: taking it removes it.
    */
   public void receive(int windowHandle) {
      this.windowHandle = windowHandle;
      Object[] oldest = findOldest();
      if (oldest != null) {
         PeerNode node = (PeerNode)oldest[0];
         NodeEvent event = (NodeEvent)oldest[1];
         int uid = node == null ? event.getUID() : node.getUID();
         if (event.getHandler() == null || event.getHandler().eventActivated(uid,event)) {
            if (node == null) {
               synchronized (clientEvents) {
                  clientEvents.remove(event);
               }
            } else {
               node.event.removeEvent(event);
            }
         }
      }
      context.nativeLink.initializeSystemTray(null,windowHandle,TRAY_UPDATE,0,null,getStatusText());
   }

   /**
    * The tray's tip: the oldest waiting event's text, else that no event waits.
    */
   public String getStatusText() {
      Object[] oldest = findOldest();
      if (oldest != null) {
         String message = ((NodeEvent)oldest[1]).getMessage();
         if (message != null && message.length() > 0) {
            return message;
         }
      }
      return context.skin == null ? "" : context.skin.findStringTableEntry("event.no.qnext.events");
   }

}
