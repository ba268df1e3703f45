package qnext.client.pending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

/**
 * An event held for a contact until he comes on line (PendingManager.add) is kept in the account's
 * folder at once, and a later start of the client reads it back for the same account.
 */
public class ShellPendingPersistenceTest {

   private final int accountId = 700000000 + (int)(System.nanoTime() % 1000000);
   private File folder;

   private ClientContext logOn() {
      ClientContext context = new ClientContext(null,null,null,System.getProperty("java.io.tmpdir") + File.separator,null);
      UserAccount account = new UserAccount(context);
      account.setId(accountId);
      context.accounts().activateAccount(account);
      folder = new File(context.getAccountPath());
      return context;
   }

   @After
   public void removeAccountFolder() {
      File[] files = folder == null ? null : folder.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         files[i].delete();
      }
      if (folder != null) {
         folder.delete();
      }
   }

   @Test
   public void pendingEventSurvivesARestart() {
      ClientContext first = logOn();
      first.pendingObjects.add("Instant Message",42,"hello");
      assertTrue(new File(first.getAccountPath() + Persistence.FILE_NAME).isFile());

      ClientContext second = logOn();
      assertEquals(0,((Object[])second.pendingObjects.getProxyObject()).length);
      second.getPersistence().load();
      Object[] restored = (Object[])second.pendingObjects.getProxyObject();
      assertEquals(1,restored.length);
      assertEquals(42,((PendingEvent)restored[0]).getUID());
   }

}
