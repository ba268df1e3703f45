package qnext.client.version;

import java.io.File;

/**
 * What a jar of the installation says of itself: its file and the version its manifest gives.
 */
public class JarInfo {

   private final File file;
   private final String version;

   public JarInfo(File file, String version) {
      this.file = file;
      this.version = version;
   }

   public File getFile() {
      return file;
   }

   /**
    * The manifest's Implementation-Version, or "0" when it names none.
    */
   public String getVersion() {
      return version;
   }

}
