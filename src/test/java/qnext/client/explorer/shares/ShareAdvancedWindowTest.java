package qnext.client.explorer.shares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

/**
 * The share editor's "more" (ShareProperties) opens the shipped skin's advanced settings window:
 * it holds the fields the dialog reads and writes, and OK sends the "ok" that keeps them.
 */
public class ShareAdvancedWindowTest {

   @Test
   public void advancedSettingsWindowHoldsTheSharesFields() throws Exception {
      Skin skin = new Skin(null, "qnext/resources/skin/");
      final String[][] action = new String[1][];
      ApplicationCallback callback = new ApplicationCallback() {
         public void parseAction(InstanceQuery query, String[] values, int count) {
            action[0] = values;
         }
      };
      SkinWindow window = new SkinWindow(null, skin, "ZONEPROP_ADVANCED", callback);
      assertNotNull(window.findComponent("description", InstanceTextPane.class));
      assertNotNull(window.findComponent("tags", InstanceTextPane.class));
      assertNotNull(window.findComponent("search.active", InstanceCheckBox.class));
      assertNotNull(window.findComponent("search.content", InstanceCheckBox.class));
      ((InstanceButton) window.findComponent("ok", InstanceButton.class)).doClick();
      assertEquals("ok", action[0][2]);

      // the Facebook edition's window has the description alone
      assertNotNull(new SkinWindow(null, skin, "ZONEPROP_ADVANCED_FB", callback).findComponent("description", InstanceTextPane.class));
   }
}
