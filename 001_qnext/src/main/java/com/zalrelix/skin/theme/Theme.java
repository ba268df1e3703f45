package com.zalrelix.skin.theme;

/**
 * A theme of the skin: colours and a background image, described by a theme file.
 */
public class Theme implements Comparable {

   /**
    * What a theme says of itself.
    */
   public static class Description {

      private final String name;
      private final String author;

      public Description(String name, String author) {
         this.name = name;
         this.author = author;
      }

      public String getName() {
         return name;
      }

   }

   private final Description description;
   private final String path;
   private final java.util.Properties values;

   public Theme(Description description, String path, java.util.Properties values) {
      this.description = description;
      this.path = path;
      this.values = values;
   }

   public Description getDescription() {
      return description;
   }

   public String getPath() {
      return path;
   }

   /**
    * The theme file (a jar) the theme was read from.
    */
   public String getJar() {
      return path;
   }

   public String getValue(String key) {
      return values.getProperty(key);
   }

   /**
    * The names of the theme's values.
    */
   public java.util.Set getValueNames() {
      return values.stringPropertyNames();
   }

   /**
    * Themes sort by their names, ignoring case (the theme menu lists them so).
    */
   public int compareTo(Object other) {
      return description.getName().compareToIgnoreCase(((Theme)other).getDescription().getName());
   }

}
