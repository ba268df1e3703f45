/*
 * open builds the skin window anew on each call, fills the type box in the order of TYPES and
 * blocks while it shows; parseAction handles its send and cancel buttons. Send reads the inputs at
 * once, then a BackgroundTask calls the server's submitFeedback with the environment text and,
 * when the box is checked, the debug output. Its outcome is passed back through
 * Toolbox.invokeLater, which closes the window on success or shows an error. The sending flag, set
 * before the task starts and cleared in that callback, makes parseAction ignore further sends
 * while one is pending.
 */
package qnext.client.dialog;

import java.awt.Color;
import java.io.File;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextEdit;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import qnext.client.internal.QnextServerLayer;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;

/**
 * Sends the user's feedback (a bug, a comment or a request) to the server (skin window
 * "FEEDBACK"), with the client's environment and, when asked, the client's debug output
 * (debug/system.out.txt and system.err.txt in the user's folder).
 */
public class FeedbackDialog implements ApplicationCallback
{
   /** The feedback types of the type box, in its order. */
   private static final int[] TYPES = { QnextServerLayer.FEEDBACK_BUG, QnextServerLayer.FEEDBACK_COMMENT, QnextServerLayer.FEEDBACK_REQUEST };

   private final ClientContext context;
   private SkinDialog dialog = null;
   private InstanceComboBox typeBox = null;
   private InstanceTextEdit messageText = null;
   private InstanceCheckBox debugBox = null;
   private StatusControl statusControl = null;
   /**
    * Volatile because it is set in parseAction and cleared in the Runnable the background task
    * posts through invokeLater.
    */
   private volatile boolean sending = false;

   public FeedbackDialog(ClientContext context)
   {
      this.context = context;
   }

   /** The client's environment: its Java and operating system. */
   static String describeEnvironment()
   {
      // The result has the form "java <version>; <os name> <os version> <arch>".
      return "java " + System.getProperty("java.version") + "; " + System.getProperty("os.name") + " "
         + System.getProperty("os.version") + " " + System.getProperty("os.arch");
   }

   /** The client's debug output, or an empty text when there is none. */
   private static String readDebugOutput()
   {
      StringBuilder text = new StringBuilder();
      String[] files = { "system.out.txt", "system.err.txt" };
      for (int i = 0; i < files.length; i++)
      {
         // getUserHome is joined directly with "debug", so the path lands inside the user's folder
         // only when that value ends with a separator.
         byte[] data = FileTools.readFile(ClientContext.getUserHome() + "debug" + File.separator + files[i]);
         // A file for which readFile returns null is skipped; with neither file the result is an
         // empty string.
         if (data != null)
         {
            // Each file's content follows a "--- name" header line; the bytes are decoded with the
            // platform's default charset.
            text.append("--- ").append(files[i]).append('\n').append(new String(data)).append('\n');
         }
      }
      return text.toString();
   }

   /** Shows the dialog and returns once it was closed. */
   public void open()
   {
      try
      {
         dialog = new SkinDialog(context.skin, this, context.getMainFrame(), "FEEDBACK", true, null);
         typeBox = (InstanceComboBox)dialog.getSkinContentPane().findComponent("FEEDBACK.type", InstanceComboBox.class);
         messageText = (InstanceTextEdit)dialog.getSkinContentPane().findComponent("FEEDBACK.message", InstanceTextEdit.class);
         debugBox = (InstanceCheckBox)dialog.getSkinContentPane().findComponent("FEEDBACK.debug", InstanceCheckBox.class);
         InstanceLabel statusLabel = (InstanceLabel)dialog.getSkinContentPane().findComponent("FEEDBACK.status", InstanceLabel.class);
         statusControl = new StatusControl(statusLabel);
         statusControl.registerIdentity(2, "error", context.skin.resolveColor("Status.Error.Color", new Color(128,0,0)));
         // Refilled on each open, so indexes 0 to 2 of the box match TYPES.
         typeBox.removeAllItems();
         typeBox.addItem(context.skin.findStringTableEntry("feedback.type.bug"));
         typeBox.addItem(context.skin.findStringTableEntry("feedback.type.comment"));
         typeBox.addItem(context.skin.findStringTableEntry("feedback.type.request"));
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
      if (values[2].equalsIgnoreCase("send"))
      {
         final String message = messageText.getText().trim();
         // An empty message, or a send while another is pending, is ignored without a status
         // message.
         if (message.length() == 0 || sending)
         {
            return;
         }
         int index = typeBox.getSelectedIndex();
         // With nothing selected (-1) the type falls back to index 0, the bug type.
         final int type = TYPES[index < 0 ? 0 : index];
         // All inputs are read here, before the task starts, so performTask does not touch the
         // controls.
         final boolean debug = debugBox.isSelected();
         sending = true;
         statusControl.setStatus(context.skin.findStringTableEntry("feedback.sending"));
         new BackgroundTask("Feedback", true)
         {
            @Override
            public void performTask()
            {
               ServerResponse response = null;
               try
               {
                  // The debug text is null when the box was unchecked.
                  response = context.server.submitFeedback(0, 0, 0, describeEnvironment(), message,
                     debug ? readDebugOutput() : null, type);
               }
               catch (RuntimeException exc)
               {
                  // A RuntimeException leaves response null, which the callback reports as
                  // "feedback.failed".
                  exc.printStackTrace();
               }
               final ServerResponse result = response;
               // The result goes back through invokeLater, so the status line and window are
               // updated from there and not from the background task.
               Toolbox.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     sending = false;
                     // Only error code 1 closes the window; any other response shows its own error
                     // string, and sending was already cleared so the user can send again.
                     if (result != null && result.getErrorCode() == 1)
                     {
                        dialog.setVisible(false);
                     }
                     else
                     {
                        statusControl.setTimedStatus(2, result == null ? context.skin.findStringTableEntry("feedback.failed") : result.getErrorString());
                     }
                  }
               });
            }
         }.start();
      }
      else if (values[2].equalsIgnoreCase("cancel"))
      {
         // Cancel hides the window without waiting for a pending send.
         dialog.setVisible(false);
      }
   }
}
