package qnext.client.explorer.eim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

/**
 * The page that adds IM accounts shows at an account's first log-on only: once shown, the
 * account's configuration (which the server keeps and hands back at the next log-on) no longer
 * asks for it.
 */
public class EIMCheckTest {

    @Test
    public void pageShowsOnceForAnAccount() throws Exception {
        ClientContext context = new ClientContext(null, null, null, null, null);
        UserAccount account = new UserAccount(context);
        account.setId(1001);
        context.accounts().activateAccount(account);
        assertTrue(context.getConfig().getEimSettings().isEnabled());
        // no window here: showing the page fails headless after the check has decided
        new EIMCheck().initializeEIM(context);
        assertFalse(account.isInitEimRequired());
        assertFalse(context.getConfig().getEimSettings().isEnabled());
    }
}
