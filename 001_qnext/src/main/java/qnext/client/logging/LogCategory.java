/*
 * Fixed set of named categories: LogFactory caches one logger per instance and names it "qnext."
 * plus the name, so REDIRECT gives "qnext.redirect" and, once a log directory is set,
 * "redirect.log".
 */
package qnext.client.logging;

/**
 * A named area of the client whose messages go to a logger of its own.
 */
public final class LogCategory {

   public static final LogCategory GENERAL = new LogCategory("general");
   public static final LogCategory SKIN = new LogCategory("skin");
   public static final LogCategory REDIRECT = new LogCategory("redirect");
   public static final LogCategory CONNECT = new LogCategory("connect");
   public static final LogCategory PROXY = new LogCategory("proxy");
   public static final LogCategory ZONE = new LogCategory("zone");
   public static final LogCategory PENDING = new LogCategory("pending");
   public static final LogCategory HELPDESK = new LogCategory("helpdesk");

   private final String name;

   /**
    * Private, so these constants are the only instances; equals is not overridden, so cache
    * lookups rely on identity.
    */
   private LogCategory(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }

}
