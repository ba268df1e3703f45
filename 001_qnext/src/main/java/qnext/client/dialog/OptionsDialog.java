package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

/**
 * The options of the account in use (skin window "OPTIONS"): notifications, highlighting of
 * online contacts, sorting by events and the minutes of idle time before the status turns away.
 * "ok" stores them in the account and sends the account's configuration to the server.
 */
public class OptionsDialog implements ApplicationCallback
{
   private final ClientContext context;
   private final Skin builtWith;
   private SkinDialog dialog = null;
   private InstanceCheckBox notify = null;
   private InstanceCheckBox hilite = null;
   private InstanceCheckBox sortEvents = null;
   private InstanceTextField idleMinutes = null;

   public OptionsDialog(ClientContext context)
   {
      this.context = context;
      this.builtWith = context.skin;
      try
      {
         dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "OPTIONS", true, null);
         notify = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("OPTIONS.notify", InstanceCheckBox.class);
         hilite = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("OPTIONS.hilite", InstanceCheckBox.class);
         sortEvents = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("OPTIONS.sort", InstanceCheckBox.class);
         idleMinutes = (InstanceTextField)dialog.getSkinContentPane().findComponent("OPTIONS.idle", InstanceTextField.class);
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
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
