package qnext.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import qnext.client.server.ClientContext;
import qnext.services.emoticon.EmoticonManager;

/**
 * An account that logs on lists the installation's emoticon set, so the tags in a chat window's
 * history pane become the set's images.
 */
public class AccountEmoticonSetTest {

   @Test
   public void loggedOnAccountListsTheShippedSet() throws Exception {
      // the build's classes folder is the installation, where it packs resources/emoticons/emoticon.jar
      ClientContext context = new ClientContext(null, null, null, new File("target/classes").getAbsolutePath() + File.separator, null);
      new UserAccount(context).setLoggedIn(true);
      JTextPane pane = new JTextPane();
      pane.setText("hi :) and :-(");

      context.getEmoticonManager().convertTextToEmoticons("Qnext", pane, 0);

      StyledDocument doc = pane.getStyledDocument();
      assertEquals("hi # and #", doc.getText(0, doc.getLength()));
      AttributeSet smile = doc.getCharacterElement(3).getAttributes();
      assertEquals(EmoticonManager.getPrefix("Qnext") + ":)", smile.getAttribute(AttributeSet.NameAttribute));
      assertNotNull(StyleConstants.getIcon(smile));
   }
}
