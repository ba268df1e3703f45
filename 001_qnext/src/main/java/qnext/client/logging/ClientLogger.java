package qnext.client.logging;

import java.util.logging.Logger;

/**
 * The logger of a category, as the redirect layer asks for it.
 */
public final class ClientLogger {

   private ClientLogger() {
   }

   public static Logger getLogger(LogCategory category) {
      return LogFactory.getLogger(category);
   }

}
