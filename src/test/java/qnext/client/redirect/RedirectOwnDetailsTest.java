package qnext.client.redirect;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.Bootstrap;
import qnext.client.server.ClientContext;
import qnext.search.Contact;
import qnext.search.SearchCriteria;
import qnext.server.stub.StubServer;

/**
 * Edit account loads the user's own details by a user search for his uid (as CreateAccountWizard
 * does): with "Let others find me" off the e-mail address still comes back to him, while others
 * do not see it.
 */
public class RedirectOwnDetailsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SecurityManager before = System.getSecurityManager();
    private final StubServer stub = new StubServer(null);
    private final ArrayList<ClientContext> clients = new ArrayList<ClientContext>();

    @After
    public void stop() {
        for (ClientContext client : clients)
            client.getPeerManager().close();
        stub.stop();
        System.setSecurityManager(before);
    }

    private Redirect logOn(String name) throws Exception {
        ClientContext client = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        clients.add(client);
        Redirect redirect = (Redirect) client.server;
        redirect.setServer("http://127.0.0.1:" + stub.getPort());
        int uid = ((Integer) redirect.accountRegister(name, "pw-" + name, name + "@example.org").getServerData()).intValue();
        assertEquals(1, redirect.accountLogin(uid, "pw-" + name, client.getClientInfo(), new ArrayList(), 0, false).getErrorCode());
        return redirect;
    }

    private static String email(Redirect redirect, int uid) {
        SearchCriteria[] list = { new SearchCriteria(Integer.toString(uid), 1, 1, 1) };
        return ((Contact[]) redirect.userSearch(list, false).getServerData())[0].getEmail();
    }

    @Test
    public void ownHiddenEmailComesBackToTheUser() throws Exception {
        stub.start(0);
        Bootstrap.initialize();
        Redirect ann = logOn("ann");
        String[] details = new String[18];
        details[17] = "0"; // "Let others find me by my e-mail address" off
        assertEquals(1, ann.accountUpdate(ann.getUid(), ann.getSessionId(), ann.getPrivateId(), details).getErrorCode());
        Redirect bob = logOn("bob");

        assertEquals("ann@example.org", email(ann, ann.getUid()));
        assertEquals("", email(bob, ann.getUid()));
    }
}
