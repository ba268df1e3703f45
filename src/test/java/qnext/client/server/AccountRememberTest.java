/*
 * Points user.home at a temporary folder for each test and restores it afterwards, calling
 * Toolbox.setUserHome after each change. The first test stores two accounts through ClientContext
 * and reads config.xml as text. It then loads the file with fresh AccountManager instances to see
 * what the next start would find, and again after a sign-out. The second test compares the restart
 * command with the running JVM's own arguments and runs a quoted command through
 * NativeLink.restart.
 */
package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.user.UserAccount;

/**
 * "Remember me": config.xml keeps the remembered account's password, not in plain text, and the next
 * start makes that account current with it; Sign out forgets it and starts the client again with
 * the JVM options it runs with.
 */
public class AccountRememberTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   private String home;

   @Before
   public void useTemporaryHome() {
      // The real home is kept so that restoreHome can put it back for later tests in the same JVM.
      home = System.getProperty("user.home");
      System.setProperty("user.home",folder.getRoot().getPath());
      Toolbox.setUserHome();
   }

   @After
   public void restoreHome() {
      System.setProperty("user.home",home);
      Toolbox.setUserHome();
   }

   /**
    * Builds an account with only the id, username, password and remembered flag set.
    */
   private static UserAccount account(ClientContext context, int id, String name, String password, boolean remembered) {
      UserAccount a = new UserAccount(context);
      a.setId(id);
      a.setUsername(name);
      a.setPassword(password);
      a.setRemembered(remembered);
      return a;
   }

   @Test
   public void rememberedAccountIsCurrentWithItsPasswordAtTheNextStartUntilSignOut() throws Exception {
      ClientContext context = new ClientContext(null,null,null,folder.getRoot().getPath() + File.separator,null);
      // Bob is only added and is not remembered; Ann is activated and remembered, and the next
      // load finds her as the current account.
      context.accounts().addAccount(account(context,1002,"bob","pw-bob-1",false));
      context.accounts().activateAccount(account(context,1001,"ann","pw-ann-1",true));
      // refreshAccounts writes the file under ClientContext.getUserHome(), which is then read as
      // raw text.
      context.refreshAccounts();
      String xml = new String(Files.readAllBytes(new File(ClientContext.getUserHome() + AccountManager.CONFIG_FILE).toPath()),"UTF-8");
      // Neither password appears as written, although the next load restores Ann's password.
      assertFalse(xml.contains("pw-ann-1") || xml.contains("pw-bob-1"));

      AccountManager next = new AccountManager(context);
      next.load();
      assertEquals(1001,next.getCurrentAccountId());
      assertEquals("pw-ann-1",next.getActiveAccount().getPassword());
      // The account that was not remembered comes back with no password.
      assertNull(next.findAccount(1002).getPassword());

      // Sign out: the password is forgotten, the account stays remembered and listed first
      next.getActiveAccount().setAutoLogin(false);
      // Turning auto-login off and saving is what Sign out does here; the third load finds Ann
      // still current but with no password.
      next.save();
      AccountManager third = new AccountManager(context);
      third.load();
      assertEquals(1001,third.getCurrentAccountId());
      assertNull(third.getActiveAccount().getPassword());
   }

   @Test
   public void restartKeepsTheJvmOptionsAndRunsPartsWithSpaces() throws Exception {
      // Each JVM input argument must appear wrapped in double quotes, and the command must end
      // with the main class.
      String command = new ClientContext(null,null,null,folder.getRoot().getPath() + File.separator,null).getRestartCommand();
      for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
         assertTrue(option,command.contains("\"" + option + "\""));
      }
      assertTrue(command.endsWith(" qnext.client.Qnext"));

      File from = folder.newFile("a file.txt");
      File to = new File(folder.newFolder("the copy"),"b file.txt");
      // Both paths contain a space, so the copy succeeds only if the quoted command keeps each
      // path whole.
      new NativeLink(null,false).restart("\"/bin/cp\" \"" + from.getPath() + "\" \"" + to.getPath() + "\"");
      // The test polls up to 100 times, 50 ms apart (about five seconds), for the copy to appear.
      for (int i = 0; i < 100 && !to.exists(); i++) {
         Thread.sleep(50);
      }
      assertTrue(to.exists());
   }
}
