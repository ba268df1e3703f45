package qnext.client.about;

import java.util.Calendar;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import qnext.client.Qnext;
import qnext.client.dialog.AlertDialog;
import qnext.client.server.ClientContext;
import qnext.client.version.JarInfo;

/**
 * Tells the client's version (of its installed qnext.jar) and copyright, as the splash does.
 */
public class AboutDialog
{
   private final ClientContext context;

   public AboutDialog(ClientContext context)
   {
      this.context = context;
   }

   /** The version line: the installed qnext.jar's version, empty without jar information. */
   String getVersionText()
   {
      JarInfo info = context.getVerifier() == null ? null : context.getVerifier().getJarInfo("qnext.jar");
      return info == null ? "" : Toolbox.replaceAll(Qnext.getString("splash.info.1"), "%1", info.getVersion());
   }

   /** Shows the dialog and returns once it was closed. */
   public void display()
   {
      String copyright = Toolbox.replaceAll(Qnext.getString("splash.info.2"), "%1",
         Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
      String[] buttons = { context.skin.findStringTableEntry("ok") };
      AlertDialog.doAlert(context, Skin.findImage("Common.Information"), context.skin.findStringTableEntry("about.title"),
         context.getMainFrame(), getVersionText(), copyright, buttons, 0);
   }

   public void open()
   {
      display();
   }
}
