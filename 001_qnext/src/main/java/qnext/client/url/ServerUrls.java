package qnext.client.url;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Resolves the addresses of the server's web pages that are written with a code of the server's
 * URL list (URLQN, URLSC...) in place of the host: "http://URLQN/help" becomes the address the
 * list gives for URLQN followed by "/help". Codes the list doesn't hold stay as they are.
 */
public class ServerUrls
{
   private final Properties codes;

   /**
    * @param codes the server's URL list, code=address (filled once the list is fetched)
    */
   public ServerUrls(Properties codes)
   {
      this.codes = codes;
   }

   public String resolve(String url)
   {
      if (url == null)
      {
         return null;
      }
      int start = url.indexOf("://");
      start = start < 0 ? 0 : start + 3;
      int end = url.indexOf('/', start);
      String host = end < 0 ? url.substring(start) : url.substring(start, end);
      String address = null;
      for (Enumeration keys = codes.keys(); keys.hasMoreElements() && address == null;)
      {
         String code = (String)keys.nextElement();
         if (code.equalsIgnoreCase(host))
         {
            address = codes.getProperty(code);
         }
      }
      if (address == null)
      {
         return url;
      }
      if (address.endsWith("/"))
      {
         address = address.substring(0, address.length() - 1);
      }
      // The address brings its own scheme; the path after the code follows it.
      return address + (end < 0 ? "" : url.substring(end));
   }
}
