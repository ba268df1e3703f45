package qnext.client.url;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import qnext.client.server.ClientContext;
import qnext.services.api.BaseAPI;

/**
 * A plug-in's page address written with a code of the server's URL list in place of the host
 * (BaseAPI.getURL) gets the address the list gives; a code the list lacks stays.
 */
public class ShellServerUrlsTest {

   @Test
   public void codeInPlaceOfTheHostIsResolved() {
      ClientContext context = new ClientContext(null,null,null,System.getProperty("java.io.tmpdir") + File.separator,null);
      context.serverProperties.setProperty("URLQN","http://www.example.test/");
      BaseAPI api = new BaseAPI();
      api.setServer(context);

      assertEquals("http://www.example.test/help/index.html",api.getURL("http://URLQN/help/index.html"));
      assertEquals("http://www.example.test",api.getURL("URLQN"));
      assertEquals("http://URLXX/help",api.getURL("http://URLXX/help"));
   }

}
