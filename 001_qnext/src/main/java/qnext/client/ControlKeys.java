package qnext.client;

import java.io.File;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The keys the client's own jar carries: the control keys of its manifest, and the public key of
 * the certificate the jar is signed with, which the other jars must be signed with too.
 */
public final class ControlKeys {

   private static final String SIGNED_ENTRY = "qnext/client/Qnext.class";

   private Manifest manifest = null;
   private PublicKey verificationKey = null;

   /**
    * Reads the keys of the jar. A path that is no jar (a build directory) leaves both empty.
    */
   public void load(String jarPath) {
      File file = new File(jarPath);
      if (!file.isFile()) {
         return;
      }
      try {
         JarFile jar = new JarFile(file,true);
         try {
            manifest = jar.getManifest();
            JarEntry entry = jar.getJarEntry(SIGNED_ENTRY);
            if (entry != null) {
               // The signers are known only once the entry has been read to its end
               InputStream in = jar.getInputStream(entry);
               try {
                  in.readAllBytes();
               } finally {
                  in.close();
               }
               Certificate[] certificates = entry.getCertificates();
               if (certificates != null && certificates.length > 0) {
                  verificationKey = certificates[0].getPublicKey();
               }
            }
         } finally {
            jar.close();
         }
      } catch (Exception exc) {
         exc.printStackTrace();
      }
   }

   /**
    * The key the client's jar is signed with, or null when it is not signed.
    */
   public PublicKey getVerificationKey() {
      return verificationKey;
   }

   /**
    * The control key of that name from the jar's manifest, or null.
    */
   public String getControlKey(String key) {
      return manifest == null ? null : manifest.getMainAttributes().getValue(key);
   }

}
