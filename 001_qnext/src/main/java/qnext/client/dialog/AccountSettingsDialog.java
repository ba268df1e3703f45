package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import qnext.client.server.ClientContext;

/**
 * A modal skin window of the account's settings, built once with the skin in use; the client
 * rebuilds it (isCurrent, unrealize) after the skin was changed.
 */
public abstract class AccountSettingsDialog implements ApplicationCallback
{
   protected final ClientContext context;
   private final Skin builtWith;
   protected SkinDialog dialog = null;

   protected AccountSettingsDialog(ClientContext context, String window)
   {
      this.context = context;
      this.builtWith = context.skin;
      try
      {
         dialog = new SkinDialog(context.skin, this, context.getMainFrame(), window, true, null);
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

   /** The component of that name and class in the window, or null without a window. */
   protected InstanceQuery find(String name, Class type)
   {
      return dialog == null ? null : dialog.getSkinContentPane().findComponent(name, type);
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
}
