package qnext.client.dialog;

import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import qnext.client.server.ClientContext;

/**
 * A message with a choice of buttons: its icon, title, message and help text (shown below the
 * message), over a parent window. The result is the index of the button chosen, -1 when the
 * dialog was closed without a choice.
 */
public class AlertDialog
{
   private final JOptionPane pane;
   private final JDialog dialog;
   private final String[] options;

   private AlertDialog(ClientContext context, ImageIcon icon, String title, Window parent, String message, String help,
      String[] options, int focus, boolean modal)
   {
      Skin.validateThread();
      this.options = options;
      Object text = (help == null || help.length() == 0) ? (Object)message : new Object[] { message, help };
      pane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, icon, options,
         (options != null && focus >= 0 && focus < options.length) ? options[focus] : null);
      dialog = pane.createDialog(parent, title);
      dialog.setModal(modal);
   }

   /**
    * Shows the alert and waits for the choice.
    *
    * @return the index of the button chosen, -1 when none was
    */
   public static int doAlert(ClientContext context, ImageIcon icon, String title, java.awt.Frame parent, String message,
      String help, String[] options, int focus)
   {
      return show(context, icon, title, parent, message, help, options, focus);
   }

   public static int doAlert(ClientContext context, ImageIcon icon, String title, java.awt.Dialog parent, String message,
      String help, String[] options, int focus)
   {
      return show(context, icon, title, parent, message, help, options, focus);
   }

   private static int show(final ClientContext context, final ImageIcon icon, final String title, final Window parent,
      final String message, final String help, final String[] options, final int focus)
   {
      final int[] result = { -1 };
      Toolbox.invokeAndWait(new Runnable()
      {
         public void run()
         {
            AlertDialog alert = new AlertDialog(context, icon, title, parent, message, help, options, focus, true);
            alert.display();
            result[0] = alert.getResult();
            alert.dispose();
         }
      });
      return result[0];
   }

   /**
    * An alert to show later (display); modal or not.
    */
   public static AlertDialog createAlert(ClientContext context, ImageIcon icon, String title, java.awt.Frame parent,
      String message, String help, String[] options, int focus, boolean modal)
   {
      return new AlertDialog(context, icon, title, parent, message, help, options, focus, modal);
   }

   public static AlertDialog createAlert(ClientContext context, ImageIcon icon, String title, java.awt.Dialog parent,
      String message, String help, String[] options, int focus, boolean modal)
   {
      return new AlertDialog(context, icon, title, parent, message, help, options, focus, modal);
   }

   /**
    * Shows the alert; a modal one returns once a choice was made.
    */
   public void display()
   {
      dialog.setVisible(true);
   }

   public boolean isVisible()
   {
      return dialog.isVisible();
   }

   /**
    * The index of the button chosen so far, -1 while none was.
    */
   public int getResult()
   {
      Object value = pane.getValue();
      if (options == null || value == null)
      {
         return -1;
      }
      for (int i = 0; i < options.length; i++)
      {
         if (options[i].equals(value))
         {
            return i;
         }
      }
      return -1;
   }

   public void dispose()
   {
      dialog.dispose();
   }
}
