package qnext.client.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The main window of the shipped skin has a component whose action, split as the skin window
 * splits it, reaches the bridge's "live show" command, which brings up the zone (Live) window.
 */
public class LiveWindowActionTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void mainWindowActionShowsTheLiveWindow() throws Exception {
      final boolean[] shown = { false };
      ClientContext client = new ClientContext(null,null,null,folder.newFolder().getPath() + File.separator,null) {
         public void showExplorer(boolean show) {
            shown[0] = show;
         }
      };
      client.loadSkin(null);
      NodeList components = client.skin.findWindow("MAIN").getElementsByTagName("component");
      String action = null;
      for (int i = 0; i < components.getLength(); i++) {
         String value = ((Element)components.item(i)).getAttribute("action");
         if (value.toLowerCase().startsWith("application:live:")) {
            action = value;
         }
      }
      assertNotNull("no Live action in the main window", action);
      String[] args = action.split(":");
      client.application.handleCommand(null,args,args.length);
      assertTrue(shown[0]);
   }
}
