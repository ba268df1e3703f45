package qnext.client.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import qnext.client.user.MailAccount;
import qnext.client.user.UserAccount;

public class MailAccountTreeTest
{
    /** An e-mail account made again at log-on sits where the contact list reads the e-mail containers. */
    @Test
    public void restoredAccountIsAnEmailContainerWithItsGeneralGroup() throws Exception
    {
        UserAccount user = new UserAccount(null);
        MailAccount account = user.getEmailAccountRegistry().createAccount("ann@gmail.com", "mail-pw");
        ContactSyncThread.ensureGeneralGroup(user, account);

        assertEquals(1, user.getPeerTree().getEmailsNode().getChildren().length);
        assertSame(account, user.getPeerTree().getEmailsNode().getChildren()[0]);
        assertNotNull(account.findGroup("General"));
    }

    /** The fixed General group of an e-mail account is not opened for renaming when the list shows it. */
    @Test
    public void generalGroupIsFixedAndNotEditedOnInsert() throws Exception
    {
        UserAccount user = new UserAccount(null);
        MailAccount account = user.getEmailAccountRegistry().createAccount("ann@gmail.com", "mail-pw");
        ContactSyncThread.ensureGeneralGroup(user, account);

        assertFalse(account.findGroup("General").isEditOnInsert());
    }
}
