package qnext.client;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Loads one service (plug-in) from its jar. Besides classes, it hands out the jar's entries as
 * bytes, their times and the digests the jar's manifest records for them. Entries are named
 * either as paths ("a/b/x.png") or, with asClass, as class names ("a.b.C").
 *
 * Classes of the packages added with addPackage are loaded from the jar even when the parent
 * loader knows them. The jar may also be a folder of classes and resources.
 */
public class ServiceClassLoader extends URLClassLoader {

   private final File jar;
   private final ArrayList packages = new ArrayList();

   public ServiceClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
      super(new URL[] { jar.toURI().toURL() },parent);
      this.jar = jar;
   }

   /**
    * The path of the service's jar.
    */
   public String getRootPath() {
      return jar.getAbsolutePath().replace(File.separatorChar,'/');
   }

   public String getJarName() {
      return jar.getName();
   }

   /**
    * Loads the classes of the package (and its sub-packages) from the jar first.
    */
   public synchronized void addPackage(String packageName) {
      if (!packages.contains(packageName)) {
         packages.add(packageName);
      }
   }

   private synchronized boolean isOwnPackage(String className) {
      for (int i = 0; i < packages.size(); i++) {
         if (className.startsWith((String)packages.get(i) + ".")) {
            return true;
         }
      }
      return false;
   }

   @Override
   protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (isOwnPackage(name)) {
         synchronized (getClassLoadingLock(name)) {
            Class c = findLoadedClass(name);
            if (c == null) {
               try {
                  c = findClass(name);
               } catch (ClassNotFoundException exc) {
                  return super.loadClass(name,resolve);
               }
            }
            if (resolve) {
               resolveClass(c);
            }
            return c;
         }
      }
      return super.loadClass(name,resolve);
   }

   /**
    * Classes from the client's own code location (services that stand in the client's own jar)
    * hold the client's permissions; classes of other jars only what the policy grants them.
    */
   @Override
   protected java.security.PermissionCollection getPermissions(java.security.CodeSource source) {
      java.security.PermissionCollection permissions = super.getPermissions(source);
      java.security.CodeSource own = ServiceClassLoader.class.getProtectionDomain().getCodeSource();
      if (source != null && own != null && source.getLocation() != null
         && source.getLocation().equals(own.getLocation())) {
         permissions.add(new java.security.AllPermission());
      }
      return permissions;
   }

   private static String entryName(String name, boolean asClass) {
      String entry = asClass ? name.replace('.','/') + ".class" : name;
      return entry.startsWith("/") ? entry.substring(1) : entry;
   }

   /**
    * The bytes of the jar's entry, or null when the jar has none of that name.
    */
   public byte[] loadResourceBytes(String name, boolean asClass) throws Exception {
      if (jar.isDirectory()) {
         File entry = new File(jar,entryName(name,asClass));
         return entry.isFile() ? java.nio.file.Files.readAllBytes(entry.toPath()) : null;
      }
      JarFile file = new JarFile(jar);
      try {
         JarEntry entry = file.getJarEntry(entryName(name,asClass));
         if (entry == null) {
            return null;
         }
         InputStream in = file.getInputStream(entry);
         try {
            return in.readAllBytes();
         } finally {
            in.close();
         }
      } finally {
         file.close();
      }
   }

   public byte[] getResource(String name, boolean asClass) throws Exception {
      return loadResourceBytes(name,asClass);
   }

   /**
    * When the entry was last changed (ms since 1970), or -1 when the jar has no such entry.
    */
   public long getResourceTime(String name, boolean asClass) throws Exception {
      if (jar.isDirectory()) {
         File entry = new File(jar,entryName(name,asClass));
         return entry.isFile() ? entry.lastModified() : -1L;
      }
      JarFile file = new JarFile(jar);
      try {
         JarEntry entry = file.getJarEntry(entryName(name,asClass));
         return entry == null ? -1L : entry.getTime();
      } finally {
         file.close();
      }
   }

   /**
    * The digest the manifest records for the entry under that attribute (e.g. "SHA1-Digest"), or
    * null.
    */
   public String getDigest(String name, boolean asClass, String attribute) throws Exception {
      if (jar.isDirectory()) {
         return null;
      }
      JarFile file = new JarFile(jar);
      try {
         Manifest manifest = file.getManifest();
         if (manifest == null) {
            return null;
         }
         Attributes attributes = manifest.getAttributes(entryName(name,asClass));
         return attributes == null ? null : attributes.getValue(attribute);
      } finally {
         file.close();
      }
   }

}
