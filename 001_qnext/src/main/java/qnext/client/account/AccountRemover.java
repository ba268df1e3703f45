package qnext.client.account;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinDialog;

import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

/**
 * Removes an account from the ones known on this computer (skin window "ACCOUNT_REMOVE"); the
 * account in use can't be removed. The account stays on the server: it can be retrieved again.
 */
public class AccountRemover implements ApplicationCallback
{
   private final ClientContext client;
   private final SkinApplication owner;
   private SkinDialog dialog = null;
   private InstanceComboBox accountBox = null;

   public AccountRemover(ClientContext client, SkinApplication owner)
   {
      this.client = client;
      this.owner = owner;
   }

   /** Shows the dialog and returns once it was closed. */
   public void open()
   {
      try
      {
         dialog = new SkinDialog(client.skin, this, owner, "ACCOUNT_REMOVE", true, null);
         accountBox = (InstanceComboBox)dialog.getSkinContentPane().findComponent("ACCOUNT_REMOVE.accounts", InstanceComboBox.class);
         accountBox.removeAllItems();
         // Index 0 is the account in use; the known accounts follow, as the log-on window lists them.
         for (int i = 1; i < client.accounts().getAccountCount(); i++)
         {
            accountBox.addItem(LogonDialog.describeAccount(client.accounts().getAccount(i)));
         }
         dialog.setVisible(true);
         dialog.dispose();
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      if (count < 3)
      {
         return;
      }
      if (values[2].equalsIgnoreCase("ok"))
      {
         int index = accountBox.getSelectedIndex() + 1;
         UserAccount account = index >= 1 ? client.accounts().getAccount(index) : null;
         if (account != null && account != client.accounts().getActiveAccount())
         {
            client.accounts().removeAccount(account);
            client.refreshAccounts();
         }
         dialog.setVisible(false);
      }
      else if (values[2].equalsIgnoreCase("cancel"))
      {
         dialog.setVisible(false);
      }
   }
}
