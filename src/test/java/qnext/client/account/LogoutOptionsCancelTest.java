package qnext.client.account;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.JFrame;

import org.junit.Test;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.skin.SkinWindow;

import qnext.Allocate;
import qnext.client.server.ClientContext;

/**
 * "Signed on elsewhere": the Cancel button of the shipped skin's LOGOPTIONS window hides the
 * dialog (back to the log-on window). The tests run headless, where no dialog window can be made,
 * so the dialog is one that only records being hidden.
 */
public class LogoutOptionsCancelTest {

   /** Made without its constructors (no window): it notes what the options dialog asks of it. */
   static class RecordingDialog extends SkinDialog {
      private static final long serialVersionUID = 1L;
      boolean hidden;

      RecordingDialog() throws Exception {
         super(null, null, null, null, false, null);
      }

      public void setVisible(boolean visible) {
         hidden = !visible;
      }

      public void addSkinFrameListener(SkinFrameListener listener) {
      }
   }

   @Test
   public void cancelHidesTheDialog() throws Exception {
      final RecordingDialog dialog = Allocate.instance(RecordingDialog.class);
      LogoutOptionsDialog options = new LogoutOptionsDialog(null, null, 1001, "pw") {
         void buildDialog(JFrame mainWindow) throws Exception {
            Field f = LogoutOptionsDialog.class.getDeclaredField("dialog");
            f.setAccessible(true);
            f.set(this, dialog);
         }
      };
      SkinWindow window = new SkinWindow(null, new Skin(null, ClientContext.SKIN_PATH), "LOGOPTIONS", options);
      ((InstanceButton) window.findComponent("Cancel", InstanceButton.class)).doClick();
      assertTrue(dialog.hidden);
   }
}
