package qnext.client.zone;

/**
 * Builds the address of a zone that a peer offers, in the form QNURL reads:
 * qn://&lt;uid of the peer&gt;/&lt;zone&gt;.
 */
public final class ZoneURLBuilder
{
   private static final String PROTOCOL = "qn";
   private static final String PROTOCOL_SEPERATOR = "://";
   private static final String HOST_SEPERATOR = "/";

   private ZoneURLBuilder()
   {
   }

   public static String buildURL(int uid, String zone)
   {
      return PROTOCOL + PROTOCOL_SEPERATOR + uid + HOST_SEPERATOR + zone;
   }
}
