package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import qnext.client.server.ClientContext;
import qnext.client.server.ServerSettings;

/**
 * The contact list settings of the account (skin window "CONTACT_SETTINGS"): which contacts and
 * groups the list shows. "ok" stores them in the account's server settings, sends them to the
 * server and redraws the list.
 */
public class ContactSettingsDialog implements ApplicationCallback
{
   private final ClientContext context;
   private final Skin builtWith;
   private SkinDialog dialog = null;
   private InstanceCheckBox offline = null;
   private InstanceCheckBox emptyGroups = null;
   private InstanceCheckBox containers = null;
   private InstanceCheckBox emails = null;

   public ContactSettingsDialog(ClientContext context)
   {
      this.context = context;
      this.builtWith = context.skin;
      try
      {
         dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "CONTACT_SETTINGS", true, null);
         offline = find("CONTACT_SETTINGS.offline");
         emptyGroups = find("CONTACT_SETTINGS.empty");
         containers = find("CONTACT_SETTINGS.containers");
         emails = find("CONTACT_SETTINGS.emails");
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   private InstanceCheckBox find(String name)
   {
      return (InstanceCheckBox)dialog.getSkinContentPane().findComponent(name, InstanceCheckBox.class);
   }

   /** False once the skin was changed after the dialog was built. */
   public boolean isCurrent()
   {
      return dialog != null && builtWith == context.skin;
   }

   public void unrealize()
   {
      if (dialog != null)
      {
         dialog.dispose();
         dialog = null;
      }
   }

   /** Shows the account's current settings; returns once the dialog was closed. */
   public void display()
   {
      if (dialog == null)
      {
         return;
      }
      ServerSettings s = context.getAccountManager().getActiveAccount().serverSettings;
      offline.setSelected(s.isShowOffline());
      emptyGroups.setSelected(s.isShowEmptyGroups());
      containers.setSelected(s.isShowContainers());
      emails.setSelected(s.isShowEmailAccounts());
      dialog.setVisible(true);
   }

   public void parseAction(InstanceQuery query, String[] values, int count)
   {
      if (count < 3)
      {
         return;
      }
      if (values[2].equalsIgnoreCase("ok"))
      {
         ServerSettings s = context.getAccountManager().getActiveAccount().serverSettings;
         s.setShowOffline(offline.isSelected());
         s.setShowEmptyGroups(emptyGroups.isSelected());
         s.setShowContainers(containers.isSelected());
         s.setShowEmails(emails.isSelected());
         s.save(true);
         if (context.mainWindow != null && context.mainWindow.getUserTree() != null)
         {
            context.mainWindow.getUserTree().refresh();
         }
         dialog.setVisible(false);
      }
      else if (values[2].equalsIgnoreCase("cancel"))
      {
         dialog.setVisible(false);
      }
   }
}
