package qnext.client.server;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;

/**
 * A contact's event waits on the contact's node, the client's own notice waits beside them, and
 * the tray takes them in the order they came (a notice without a service is removed when taken).
 */
public class ShellEventManagerTest {

   @Test
   public void eventsWaitOnTheirNodesAndAreTakenOldestFirst() throws Exception {
      ClientContext context = new ClientContext(null,null,null,System.getProperty("java.io.tmpdir") + File.separator,null);
      UserAccount account = new UserAccount(context);
      account.setId(12);
      context.accounts().activateAccount(account);
      PeerTree tree = account.getPeerTree();
      PeerNodeClient ann = new PeerNodeClient(tree,"Ann",77,16);
      tree.addChild(tree.getFriendsNode(),ann);

      NodeEvent message = new NodeEvent(null,77);
      message.setMessage("Ann wrote");
      context.eventManager.processEvent(message,0);
      Thread.sleep(5);
      NodeEvent notice = new NodeEvent(null,0);
      notice.setMessage("A computer connected");
      context.nodeEvents.postEvent(notice);

      assertEquals(1,ann.event.size());
      assertEquals(2,context.eventManager.getPendingCount());
      assertEquals("Ann wrote",context.eventManager.getStatusText());

      context.eventManager.receive(0);
      assertEquals(0,ann.event.size());
      assertEquals("A computer connected",context.eventManager.getStatusText());
      context.eventManager.receive(0);
      assertEquals(0,context.eventManager.getPendingCount());
   }

   /**
    * The notice of a contact's coming on line (PeerNode.startOnlineHilite) leaves its node once the
    * contact list's Receive (ContactTree.processPendingEvents) takes it.
    */
   @Test
   public void aNoticeTheContactListTakesLeavesTheNode() throws Exception {
      ClientContext context = new ClientContext(null,null,null,System.getProperty("java.io.tmpdir") + File.separator,null);
      context.getAccountManager().getActiveAccount().setId(12);
      PeerTree tree = context.getAccountManager().getPeerTree();
      PeerNodeClient bob = new PeerNodeClient(tree,"Bob",78,16);
      tree.addChild(tree.getFriendsNode(),bob);
      NodeEvent online = new NodeEvent(null,78);
      context.nodeEvents.postEvent(online);
      assertEquals(1,bob.event.getPendingCount());

      context.handleNodeEvent(bob,online);
      assertEquals(0,bob.event.size());
   }

}
