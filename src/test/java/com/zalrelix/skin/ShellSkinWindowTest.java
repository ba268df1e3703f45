package com.zalrelix.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Dimension;

import org.junit.Test;

/**
 * The log-on window is built from the shipped skin description with the components LogonDialog
 * looks up, and its buttons send their actions to the window's callback.
 */
public class ShellSkinWindowTest {

   @Test
   public void logonWindowIsBuiltAndRoutesItsActions() throws Exception {
      Skin skin = new Skin(null,"qnext/resources/skin/");
      final String[][] received = new String[1][];
      SkinWindow window = new SkinWindow(null,skin,"ACCOUNT_LOGON",new ApplicationCallback() {
         public void parseAction(InstanceQuery query, String[] values, int count) {
            received[0] = values;
            assertEquals(values.length,count);
         }
      });

      assertNotNull(window.findComponent("LOGON.accounts",InstanceComboBox.class));
      assertNotNull(window.findComponent("LOGON.password",InstancePassword.class));
      assertNotNull(window.findComponent("LOGON.remember",InstanceCheckBox.class));
      assertNotNull(window.findComponent("LOGON.status",InstanceLabel.class));
      // a component of another class than asked for is not handed out
      assertNull(window.findComponent("LOGON.status",InstanceButton.class));

      InstanceButton logon = (InstanceButton)window.findComponent("LOGON.logon",InstanceButton.class);
      logon.doClick();
      assertEquals("ok",received[0][2]);

      // bounds are laid out against the window's size: "width-112" from a 300 wide window
      window.setSize(new Dimension(300,250));
      window.doLayout();
      assertEquals(188,logon.getX());
      assertEquals(96,logon.getWidth());
   }

   @Test
   public void unknownWindowIsRefused() throws Exception {
      Skin skin = new Skin(null,"qnext/resources/skin/");
      try {
         new SkinWindow(null,skin,"NO_SUCH_WINDOW",null);
         fail();
      } catch (SkinException exc) {
         // expected
      }
   }

}
