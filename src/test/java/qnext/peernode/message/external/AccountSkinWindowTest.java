/*
 * Builds the account dialog window from the skin at ClientContext.SKIN_PATH and checks that each
 * component the account code looks up is there under its name and class. A callback records the
 * third value of every action the window raises. Two button clicks and the password field's action
 * event can then be compared, in order, against the expected action keys.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import qnext.client.server.ClientContext;

/**
 * The IM account window that Account opens ("PROTOCOL_ACCT") is built from the shipped skin with
 * the components Account looks up, and its buttons send the actions Account.parseAction acts on.
 */
public class AccountSkinWindowTest {

  @Test
  public void accountWindowHoldsWhatAccountReads() throws Exception {
    Skin skin = new Skin( null, ClientContext.SKIN_PATH );
    final List<String> actions = new ArrayList<String>();
    // The callback keeps values[2] of each action. The list is final so the anonymous class can
    // add to it, and its order follows the order in which the components fire.
    SkinWindow window = new SkinWindow( null, skin, "PROTOCOL_ACCT", new ApplicationCallback() {
      public void parseAction( InstanceQuery query, String[] values, int count ) {
        actions.add( values[2] );
      }
    } );

    // Each lookup names a component and the class it is expected to be; a null result fails the
    // assertion.
    assertNotNull( window.findComponent( "PROTOCOL.icon", InstanceImage.class ) );
    assertNotNull( window.findComponent( "PROTOCOL_ACCT.title", InstanceLabel.class ) );
    assertNotNull( window.findComponent( "PROTOCOL_ACCT.help", InstanceLabel.class ) );
    assertNotNull( window.findComponent( "PROTOCOL_ACCT.username", InstanceTextField.class ) );
    assertNotNull( window.findComponent( "PROTOCOL_ACCT.auto", InstanceCheckBox.class ) );
    assertNotNull( window.findComponent( "PROTOCOL_ACCT.reconnect", InstanceCheckBox.class ) );
    assertNotNull( window.findComponent( "Status", InstanceLabel.class ) );

    ( (InstanceButton)window.findComponent( "PROTOCOL_ACCT.connect.settings", InstanceButton.class ) ).doClick();
    ( (InstanceButton)window.findComponent( "PROTOCOL_ACCT.OK", InstanceButton.class ) ).doClick();
    ( (InstancePassword)window.findComponent( "PROTOCOL_ACCT.password", InstancePassword.class ) ).postActionEvent();
    // The password field's action event yields the same "ok" as the OK button, so "ok" appears
    // twice after the connection settings button's "connection".
    assertEquals( Arrays.asList( "connection", "ok", "ok" ), actions );
  }

}
