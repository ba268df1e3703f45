package com.zalrelix.utility;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Word searches in text. A search matches when every one of its words occurs, ignoring case.
 */
public final class ContentSearch {

   private ContentSearch() {
   }

   /**
    * The lines of source that match the search, in order. A null source gives no results.
    */
   public static Object[] performContentSearch(String search, String source) {
      ArrayList results = new ArrayList();
      if (source != null) {
         StringTokenizer lines = new StringTokenizer(source,"\r\n");
         while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            if (performContentComparison(search,line)) {
               results.add(line);
            }
         }
      }
      return results.toArray();
   }

   /**
    * True when value holds every word of key, ignoring case. A null value matches nothing; an
    * empty key matches any value.
    */
   public static boolean performContentComparison(String key, String value) {
      if (value == null || key == null) {
         return false;
      }
      String text = value.toLowerCase();
      StringTokenizer words = new StringTokenizer(key.toLowerCase()," \t");
      while (words.hasMoreTokens()) {
         if (text.indexOf(words.nextToken()) < 0) {
            return false;
         }
      }
      return true;
   }

}
