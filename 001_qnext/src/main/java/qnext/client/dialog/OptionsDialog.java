package qnext.client.dialog;

import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;

import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

/**
 * The options of the account in use (skin window "OPTIONS"): notifications, highlighting of
 * online contacts, sorting by events and the minutes of idle time before the status turns away.
 * "ok" stores them in the account and sends the account's configuration to the server.
 */
public class OptionsDialog extends AccountSettingsDialog
{
   private final InstanceCheckBox notify;
   private final InstanceCheckBox hilite;
   private final InstanceCheckBox sortEvents;
   private final InstanceTextField idleMinutes;

   public OptionsDialog(ClientContext context)
   {
      super(context, "OPTIONS");
      notify = (InstanceCheckBox)find("OPTIONS.notify", InstanceCheckBox.class);
      hilite = (InstanceCheckBox)find("OPTIONS.hilite", InstanceCheckBox.class);
      sortEvents = (InstanceCheckBox)find("OPTIONS.sort", InstanceCheckBox.class);
      idleMinutes = (InstanceTextField)find("OPTIONS.idle", InstanceTextField.class);
   }

   /** Shows the account's current options; returns once the dialog was closed. */
   public void display()
   {
      if (dialog == null)
      {
         return;
      }
      UserAccount a = context.getAccountManager().getActiveAccount();
      notify.setSelected(a.isShowNotify());
      hilite.setSelected(a.isHiliteOnline());
      sortEvents.setSelected(a.isSortEvents());
      idleMinutes.setText(Integer.toString(a.getAwayIdleTime()));
      dialog.setVisible(true);
   }

   /**
    * The idle minutes entered; text that is not a number of 0 or more keeps the old value.
    */
   static int parseMinutes(String text, int old)
   {
      try
      {
         int minutes = Integer.parseInt(text.trim());
         return minutes >= 0 ? minutes : old;
      }
      catch (NumberFormatException exc)
      {
         return old;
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
         UserAccount a = context.getAccountManager().getActiveAccount();
         a.setShowNotify(notify.isSelected());
         a.setHiliteOnline(hilite.isSelected());
         a.setSortEvents(sortEvents.isSelected());
         a.setAwayIdleTime(parseMinutes(idleMinutes.getText(), a.getAwayIdleTime()));
         a.serverSettings.save(true);
         dialog.setVisible(false);
      }
      else if (values[2].equalsIgnoreCase("cancel"))
      {
         dialog.setVisible(false);
      }
   }
}
