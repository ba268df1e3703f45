package qnext.client.zone;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loaders of zones. The code of an external zone comes from its own archive, outside
 * the client, and its loader hands out that archive's entries as bytes.
 */
public final class ZoneClassLoader {

   private ZoneClassLoader() {
   }

   /**
    * Loads the classes and resources of an external zone from its archive (a jar or a folder).
    */
   public static class ExternalClassLoader extends URLClassLoader {

      public ExternalClassLoader(URL archive, ClassLoader parent) {
         super(new URL[] { archive },parent);
      }

      /**
       * The bytes of the archive's entry of that path ("a/b/x.png"); only the archive itself is
       * searched, not the parent loader.
       */
      public byte[] loadResource(String name) throws IOException {
         URL url = findResource(name.startsWith("/") ? name.substring(1) : name);
         if (url == null) {
            throw new FileNotFoundException(name);
         }
         InputStream in = url.openStream();
         try {
            return in.readAllBytes();
         } finally {
            in.close();
         }
      }
   }

}
