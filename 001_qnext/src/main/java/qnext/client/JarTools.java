package qnext.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Where the client is installed, and the checks of the jars it loads: each entry of a jar must be
 * intact (the digests its signature records) and, where asked, signed with the client's key.
 */
public final class JarTools {

   private JarTools() {
   }

   /**
    * The file or directory the class was loaded from: its jar, or the root of its class directory.
    */
   private static File getCodeLocation(Class c) {
      CodeSource source = c.getProtectionDomain().getCodeSource();
      if (source == null || source.getLocation() == null) {
         return new File(System.getProperty("user.dir"));
      }
      try {
         return new File(source.getLocation().toURI());
      } catch (URISyntaxException exc) {
         return new File(source.getLocation().getPath());
      }
   }

   /**
    * The installation directory, ending with a separator: the directory of the jar the class was
    * loaded from, or, for a class directory (a build), that directory.
    */
   public static String getApplicationPath(Class c) {
      File location = getCodeLocation(c).getAbsoluteFile();
      File directory = location.isFile() ? location.getParentFile() : location;
      String path = directory.getPath();
      return path.endsWith(File.separator) ? path : path + File.separator;
   }

   /**
    * The path of the jar the class was loaded from; for a class loaded from a directory, the jar
    * of that name in the installation directory.
    */
   public static String getJarPath(Class c, String jarName) {
      File location = getCodeLocation(c).getAbsoluteFile();
      if (location.isFile()) {
         return location.getPath();
      }
      return getApplicationPath(c) + jarName;
   }

   /**
    * Checks a jar. Reading an entry of a signed jar to its end checks it against the digests of
    * the signature, and throws a SecurityException when it was changed.
    *
    * @param jarPath the jar
    * @param key the key the entries must be signed with
    * @param entries the entries to check; null for all of them
    * @param readAll read every entry checked (which checks its digest) even when no signature is
    *        required
    * @param requireSigned every entry checked must be signed with the key
    * @param requireEntries every entry named must be in the jar
    * @throws SecurityException when an entry was changed, is not signed with the key, or is missing
    */
   public static void verifyJar(String jarPath, PublicKey key, String[] entries, boolean readAll, boolean requireSigned, boolean requireEntries) throws IOException {
      if (requireSigned && key == null) {
         throw new SecurityException("No verification key to check " + jarPath + " against");
      }
      JarFile jar = new JarFile(new File(jarPath),true);
      try {
         ArrayList checked = new ArrayList();
         if (entries == null) {
            Enumeration all = jar.entries();
            while (all.hasMoreElements()) {
               checked.add(all.nextElement());
            }
         } else {
            for (int i = 0; i < entries.length; i++) {
               JarEntry entry = jar.getJarEntry(entries[i]);
               if (entry != null) {
                  checked.add(entry);
               } else if (requireEntries) {
                  throw new SecurityException("Entry " + entries[i] + " missing from " + jarPath);
               }
            }
         }
         byte[] buffer = new byte[8192];
         for (int i = 0; i < checked.size(); i++) {
            JarEntry entry = (JarEntry)checked.get(i);
            if (entry.isDirectory() || (!readAll && !requireSigned)) {
               continue;
            }
            InputStream in = jar.getInputStream(entry);
            try {
               while (in.read(buffer) != -1) {
                  // read to the end, so the digest is checked
               }
            } finally {
               in.close();
            }
            if (requireSigned && !isMetaEntry(entry.getName()) && !isSignedWith(entry,key)) {
               throw new SecurityException("Entry " + entry.getName() + " of " + jarPath + " is not signed with the client's key");
            }
         }
      } finally {
         jar.close();
      }
   }

   private static boolean isMetaEntry(String name) {
      return name.toUpperCase().startsWith("META-INF/");
   }

   private static boolean isSignedWith(JarEntry entry, PublicKey key) {
      Certificate[] certificates = entry.getCertificates();
      if (certificates == null) {
         return false;
      }
      for (int i = 0; i < certificates.length; i++) {
         if (certificates[i].getPublicKey().equals(key)) {
            return true;
         }
      }
      return false;
   }

}
