/*
 * Re-exports each category of qnext.client.logging.LogCategory under the same name, for code that
 * imports this package, such as InstantMessageHandler taking REDIRECT.
 */
package qnext.client.log;

/**
 * The log categories under the name the older client code imports them by.
 */
public final class LogCategory {

   /**
    * Each constant is the very same object as the logging one, not a new instance, so LogFactory's
    * cache, keyed by identity, hands out one logger per category whichever class a caller imports.
    */
   public static final qnext.client.logging.LogCategory GENERAL = qnext.client.logging.LogCategory.GENERAL;
   public static final qnext.client.logging.LogCategory SKIN = qnext.client.logging.LogCategory.SKIN;
   public static final qnext.client.logging.LogCategory REDIRECT = qnext.client.logging.LogCategory.REDIRECT;
   public static final qnext.client.logging.LogCategory CONNECT = qnext.client.logging.LogCategory.CONNECT;
   public static final qnext.client.logging.LogCategory PROXY = qnext.client.logging.LogCategory.PROXY;
   public static final qnext.client.logging.LogCategory ZONE = qnext.client.logging.LogCategory.ZONE;
   public static final qnext.client.logging.LogCategory PENDING = qnext.client.logging.LogCategory.PENDING;
   public static final qnext.client.logging.LogCategory HELPDESK = qnext.client.logging.LogCategory.HELPDESK;

   /**
    * Only static fields, so no instances.
    */
   private LogCategory() {
   }

}
