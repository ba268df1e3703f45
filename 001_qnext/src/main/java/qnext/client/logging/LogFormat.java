package qnext.client.logging;

/**
 * Uniform text for the values that log lines name: user ids, nodes, zone data and free text.
 */
public final class LogFormat {

   private LogFormat() {
   }

   public static String formatUID(Object uid) {
      return "UID(" + uid + ")";
   }

   public static String formatUid(Object uid) {
      return formatUID(uid);
   }

   public static String formatNode(Object node) {
      return node == null ? "NODE(null)" : "NODE(" + node.getClass().getName() + ": " + node + ")";
   }

   public static String formatText(String text) {
      return "[" + text + "]";
   }

   public static String format(Object value) {
      return value == null ? "null" : value.toString();
   }

}
