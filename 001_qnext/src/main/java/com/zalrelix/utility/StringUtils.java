package com.zalrelix.utility;

public final class StringUtils {

   private StringUtils() {
   }

   /**
    * True when every character is printable ASCII (32 to 126); null is not.
    */
   public static boolean isAsciiPrintable(String text) {
      if (text == null) {
         return false;
      }
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c < 32 || c > 126) {
            return false;
         }
      }
      return true;
   }

}
