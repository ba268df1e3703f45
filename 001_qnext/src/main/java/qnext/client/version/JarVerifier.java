package qnext.client.version;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the jars of the installation directory.
 */
public class JarVerifier {

   private final String directory;

   /**
    * @param directory the installation directory, ending with a separator
    */
   public JarVerifier(String directory) {
      this.directory = directory;
   }

   public String getDirectory() {
      return directory;
   }

   /**
    * The information of the jar of that name in the installation directory, or null when there
    * is no such jar or it cannot be read.
    */
   public JarInfo getJarInfo(String name) {
      File file = new File(directory + name);
      if (!file.isFile()) {
         return null;
      }
      try {
         JarFile jar = new JarFile(file);
         try {
            Manifest manifest = jar.getManifest();
            String version = null;
            if (manifest != null) {
               version = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
            return new JarInfo(file,version == null ? "0" : version);
         } finally {
            jar.close();
         }
      } catch (Exception exc) {
         return null;
      }
   }

}
