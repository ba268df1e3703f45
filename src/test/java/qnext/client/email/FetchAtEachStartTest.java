/*
 * Runs a log-on against a stub server to check that an e-mail account stored with
 * fetch-at-each-start set gets its contacts once the configuration is applied. The stub serves a
 * mail account file from the temporary folder that gives the password and one contact. The test
 * registers and logs in a user through the client's Redirect and activates the account. It then
 * applies a configuration carrying the stored mail account and polls the restored account until
 * its contacts arrive or ten seconds pass. The stub is stopped in finally so a failure does not
 * leave it running.
 */
package qnext.client.email;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.internal.LoginResponse;
import qnext.client.redirect.Redirect;
import qnext.client.server.ClientContext;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.user.MailAccount;
import qnext.client.user.UserAccount;
import qnext.server.stub.StubServer;

public class FetchAtEachStartTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An e-mail account set to fetch its contacts at each start fetches them when the log-on applies it. */
    @Test
    public void accountSetToFetchAtEachStartFetchesAtTheLogOn() throws Exception
    {
        FileOutputStream out = new FileOutputStream(new File(folder.newFolder("webmail", "gmail"), "ann@gmail.com.properties"));
        out.write("password=mail-pw\nbob@example.org=Bob\n".getBytes("utf-8"));
        out.close();
        StubServer mail = new StubServer(folder.getRoot());
        // Started on port 0; the port it actually listens on is read back with getPort.
        mail.start(0);
        try
        {
            ClientContext context = new ClientContext(null, null, null, folder.newFolder("app").getPath() + File.separator, null);
            Redirect redirect = (Redirect) context.server;
            // Points the client's server connection at the stub.
            redirect.setServer("http://127.0.0.1:" + mail.getPort());
            // Registering returns the new user id as server data, which the log-on call then uses.
            int uid = ((Integer) redirect.accountRegister("ann", "pw-ann-1", "ann@example.org").getServerData()).intValue();
            LoginResponse session = (LoginResponse) redirect.accountLogin(uid, "pw-ann-1", 5400, new ArrayList(), 0, false).getServerData();
            UserAccount account = new UserAccount(context);
            account.setId(uid);
            account.setSessionId(session.sessionID);
            account.setPrivateId(session.privateID);
            context.accounts().activateAccount(account);
            account.setLoggedIn(true);

            // the account as the server keeps it: no contacts yet, fetched at each start
            MailAccount stored = new UserAccount(null).getEmailAccountRegistry().createAccount("ann@gmail.com", "mail-pw");
            // Protocol 1 is matched again by findAccount below.
            stored.setProtocol(1);
            stored.setAutoSync(true);
            stored.setNewVisible(true);
            ArrayList emails = new ArrayList();
            emails.add(new EmailAccount(stored));
            Configuration local = new Configuration(context, account);
            // Copies every part of the local configuration but replaces its e-mail list with the
            // stored account.
            context.getConfiguration().applyConfiguration(new Configuration(local.getHeader(), local.getGroupOrder(),
                    local.getContainerOrder(), local.getQnextContainer(), local.getPeerNodeNenuData(), emails));

            MailAccount restored = account.getEmailAccountRegistry().findAccount("ann@gmail.com", 1);
            // Fetching runs apart from this thread, so the loop polls every 20 ms for up to ten
            // seconds.
            for (long end = System.currentTimeMillis() + 10000; restored.getVisibleContacts().length == 0
                    && System.currentTimeMillis() < end;)
                Thread.sleep(20);
            assertEquals(1, restored.getVisibleContacts().length);
            assertEquals("bob@example.org", restored.getVisibleContacts()[0].getEmail());
        }
        finally
        {
            mail.stop();
        }
    }
}
