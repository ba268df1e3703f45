package qnext.client.dialog;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;

import qnext.client.server.ClientContext;
import qnext.client.server.ServerSettings;

/**
 * The contact list settings of the account (skin window "CONTACT_SETTINGS"): which contacts and
 * groups the list shows. "ok" stores them in the account's server settings, sends them to the
 * server and redraws the list.
 */
public class ContactSettingsDialog extends AccountSettingsDialog
{
   private final InstanceCheckBox offline;
   private final InstanceCheckBox emptyGroups;
   private final InstanceCheckBox containers;
   private final InstanceCheckBox emails;

   public ContactSettingsDialog(ClientContext context)
   {
      super(context, "CONTACT_SETTINGS");
      offline = (InstanceCheckBox)find("CONTACT_SETTINGS.offline", InstanceCheckBox.class);
      emptyGroups = (InstanceCheckBox)find("CONTACT_SETTINGS.empty", InstanceCheckBox.class);
      containers = (InstanceCheckBox)find("CONTACT_SETTINGS.containers", InstanceCheckBox.class);
      emails = (InstanceCheckBox)find("CONTACT_SETTINGS.emails", InstanceCheckBox.class);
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
