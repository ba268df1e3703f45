package qnext.client.log;

import java.util.logging.Logger;

/**
 * The log factory under the name the older client code imports it by.
 */
public final class LogFactory {

   private LogFactory() {
   }

   public static Logger getLogger(qnext.client.logging.LogCategory category) {
      return qnext.client.logging.LogFactory.getLogger(category);
   }

}
