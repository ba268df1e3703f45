/*
 * Loads one account through the messaging plug-in's peer-node API, then feeds its client an
 * incoming authorization request. The request must land in both the received-authorization list
 * and the server message list. The client is closed and a new one is built from a copy of the same
 * description. Its initialize must restore the request once, with the queued message holding the
 * very same authorization object. Answering that request empties both lists. The security manager
 * in place before Bootstrap.initialize is put back in finally.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMMessage;

import qnext.client.Bootstrap;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.redirect.RedirectEIM;
import qnext.client.server.ClientContext;
import qnext.peernode.message.MessageNode;

/**
 * A contact's authorization request: it is listed and queued for the account, kept when the
 * account closes and back after it starts again, and answering it clears both.
 */
public class AuthorizationRequestTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void requestIsQueuedKeptAndAnswered() throws Exception {
    // The data folder is the temporary folder, so stored account state stays within this run.
    // initializeServer has to succeed before the plug-in can be reached.
    ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
    assertTrue(context.initializeServer());
    SecurityManager before = System.getSecurityManager();
    Bootstrap.initialize();
    try {
      PeerNodeAPI api = PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message");
      // loadAccount takes a fixed-length array. The password goes in encrypted with the login and
      // protocol number 50, the same number the manager is searched with below.
      api.perform(new Object[] { "loadAccount", 50, 0, "me@example.org", RedirectEIM.encryptPassword("pw", "me@example.org", 50), Boolean.FALSE, Boolean.FALSE,
                                 null, null, null, null, null, null });
      ExternalClientManager manager = ((MessageNode) context.getPeerMenu("Instant Message")).getExternalClientManager();
      ExternalClient client = manager.find(50, "me@example.org");

      // the network reports the request; Jabber drops the sender's resource
      client.incomingMessage(client.getClient(), new EIMMessage(IMessage.AUTH_REQUEST, "pal@example.org/Home", "me@example.org", "add me", new Date()));
      // An empty task run through invokeAndWait returns only after tasks queued before it on the
      // event thread, so any work incomingMessage queued there has finished before the lists are
      // read.
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
      assertEquals(1, client.authorizationReceivedList.size());
      // The stored user has no resource part, although the sender carried one.
      assertEquals("pal@example.org", client.authorizationReceivedList.get(0).getUser());
      assertEquals("add me", client.authorizationReceivedList.get(0).getMessage());
      assertEquals(1, client.serverMessageList.size());

      // a new start of the account finds the request once, queued as before
      client.close();
      // The new client gets a copy of the description, not the closed client's own object.
      ExternalClient again = ExternalClientStatics.createClient(manager, client.getDescription().copy(), false);
      again.initialize();
      assertEquals(1, again.authorizationReceivedList.size());
      assertEquals(1, again.serverMessageList.size());
      AuthorizeMessage queued = (AuthorizeMessage) again.serverMessageList.get(0);
      // assertSame, not assertEquals: the restored queued message must wrap the very entry in the
      // restored list, so one answer can clear both.
      assertSame(again.authorizationReceivedList.get(0), queued.getAuthorization());

      // After this answer neither list may still hold the request.
      again.answerAuthorization(queued.getAuthorization(), false, null);
      assertEquals(0, again.authorizationReceivedList.size());
      assertEquals(0, again.serverMessageList.size());
      again.close();
    } finally {
      System.setSecurityManager(before);
    }
  }
}
