/*
 * Sets one option for a contact, shuts the manager down and saves the context's instance store. It
 * then builds a new context and manager on the same folder and checks that the option is read
 * back. Around the run, user.home is pointed at the temporary folder and Toolbox.setUserHome is
 * called again. Both are restored in finally, so later code sees the real home.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.assertTrue;

import com.zalrelix.utility.Toolbox;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.ClientContext;
import qnext.services.api.PeerMenuAPI;

/**
 * The IM contacts' options go into the account's instance store when the messaging closes, and
 * the next run reads them back from the saved file.
 */
public class ExternalOptionsStoreTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void optionsSurviveTheInstanceStoresFile() throws Exception {
      String home = System.getProperty("user.home");
      System.setProperty("user.home",folder.getRoot().getPath());
      Toolbox.setUserHome();
      try {
         ClientContext context = new ClientContext(null,null,null,folder.getRoot().getPath() + File.separator,null);
         ExternalClientManager manager = new ExternalClientManager(new PeerMenuAPI(context));
         manager.localOptionList.add(30,"me@msn","pal@msn").timeDisplay = true;
         // shutDown comes before save, so the options are in the store when it is written to disk.
         manager.shutDown();
         context.getInstanceStore().save();

         // A fresh context has to read the saved file; nothing is carried over from the first
         // context in memory.
         ClientContext next = new ClientContext(null,null,null,folder.getRoot().getPath() + File.separator,null);
         ExternalClientManager again = new ExternalClientManager(new PeerMenuAPI(next));
         assertTrue(again.localOptionList.find(30,"me@msn","pal@msn").timeDisplay);
      } finally {
         System.setProperty("user.home",home);
         Toolbox.setUserHome();
      }
   }
}
