package qnext.client.server;

import static org.junit.Assert.assertFalse;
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
 * The plug-ins load after the log-on, whose configuration brings their stored settings: they get
 * them once loaded.
 */
public class PluginSettingsAtLogOnTest {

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
}
