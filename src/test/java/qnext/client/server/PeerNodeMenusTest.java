package qnext.client.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.storage.Configuration;
import qnext.client.user.UserAccount;
import qnext.peernode.message.MessageNode;

/**
 * What the client hands the peer node menus: the plug-ins load after the log-on, whose
 * configuration brings their stored settings, and get them once loaded; a user whose nodes are
 * removed (an IM contact when its account loses the connection) is let go by them.
 */
public class PeerNodeMenusTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void pluginsLoadedAfterTheLogOnGetTheirSettings() throws Exception {
      ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
      UserAccount account = new UserAccount(context);
      account.setId(1001);
      context.accounts().activateAccount(account);
      account.setLoggedIn(true);
      // as LoginRequest builds it from the server's stored values
      ArrayList menus = new ArrayList();
      menus.add("Instant Message.uid=1001");
      menus.add("Instant Message.version=100");
      menus.add("Instant Message.data=<config><sound>false</sound><node><uid>1002</uid><log>false</log><time>true</time></node></config>");
      Configuration local = new Configuration(context, account);
      context.getConfiguration().applyConfiguration(new Configuration(local.getHeader(), local.getGroupOrder(),
            local.getContainerOrder(), local.getQnextContainer(), menus, new ArrayList()));

      assertTrue(context.initializeServer());

      MessageNode messages = (MessageNode)context.getPeerMenu("Instant Message");
      assertFalse(messages.getPlaySound());
      assertTrue(messages.getParameters(1002).time);
      assertFalse(messages.getParameters(1002).log);
   }

   @Test
   public void menusLetGoOfARemovedUser() throws Exception {
      ClientContext context = new ClientContext(null, null, null, folder.getRoot().getPath() + File.separator, null);
      assertTrue(context.initializeServer());
      MessageNode messages = (MessageNode)context.getPeerMenu("Instant Message");
      messages.setNodeData(-1000, "<log>false</log>");
      assertNotNull(messages.getNodeData(-1000));

      context.removeMenuNodes(-1000);

      // the chat keeps no window or options for it
      assertNull(messages.getNodeData(-1000));
   }
}
