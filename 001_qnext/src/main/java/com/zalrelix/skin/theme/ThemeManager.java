package com.zalrelix.skin.theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The themes the client found: each theme file is a jar whose theme.properties describes it
 * ("name", "author") and holds its values (colours of the skin as "#rrggbb", under the skin's
 * colour keys).
 */
public class ThemeManager {

   public static final String DESCRIPTION = "theme.properties";

   private final ArrayList themes = new ArrayList();

   /**
    * Reads the theme of a jar; with keep, the manager lists it from then on (in place of a theme
    * of the same name).
    */
   public synchronized Theme loadTheme(String jarPath, boolean keep) throws IOException {
      Properties values = new Properties();
      ZipFile jar = new ZipFile(jarPath);
      try {
         ZipEntry entry = jar.getEntry(DESCRIPTION);
         if (entry == null) {
            throw new IOException("no " + DESCRIPTION + " in " + jarPath);
         }
         InputStream in = jar.getInputStream(entry);
         try {
            values.load(new java.io.InputStreamReader(in,"UTF-8"));
         } finally {
            in.close();
         }
      } finally {
         jar.close();
      }
      String file = new File(jarPath).getName();
      String name = values.getProperty("name",file.lastIndexOf('.') > 0 ? file.substring(0,file.lastIndexOf('.')) : file);
      Theme theme = new Theme(new Theme.Description(name,values.getProperty("author","")),jarPath,values);
      if (keep) {
         Theme old = findTheme(name);
         if (old != null) {
            themes.remove(old);
         }
         themes.add(theme);
      }
      return theme;
   }

   /**
    * The themes loaded so far, in the order they were found.
    */
   public synchronized Theme[] getThemeHeaders() {
      return (Theme[])themes.toArray(new Theme[themes.size()]);
   }

   /**
    * The loaded theme of that name (its description's name, or its jar's name without the
    * extension), ignoring case; null if none.
    */
   public synchronized Theme findTheme(String name) {
      for (int i = 0; i < themes.size(); i++) {
         Theme theme = (Theme)themes.get(i);
         String file = new File(theme.getJar()).getName();
         if (theme.getDescription().getName().equalsIgnoreCase(name)
            || file.toLowerCase().equals(name.toLowerCase() + ".jar")) {
            return theme;
         }
      }
      return null;
   }

}
