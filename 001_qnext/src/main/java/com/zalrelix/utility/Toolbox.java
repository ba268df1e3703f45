package com.zalrelix.utility;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.SwingUtilities;

import com.zalrelix.skin.Skin;

/**
 * Small helpers shared by the whole client: text, event-thread hand-off, stored-secret ciphering,
 * screen geometry and the per-user application directory.
 */
public final class Toolbox {

   public static final int OS_UNKNOWN = 0;
   public static final int OS_WINDOWS = 1;
   public static final int OS_LINUX = 2;
   public static final int OS_MAC = 3;
   public static final int OS_UNIX = 4;

   private static String userHome = null;

   private Toolbox() {
   }

   /**
    * Replaces every occurrence of find by replace, literally (no pattern syntax).
    */
   public static String replaceAll(String source, String find, String replace) {
      if (source == null || find == null || find.length() == 0) {
         return source;
      }
      if (replace == null) {
         replace = "";
      }
      StringBuffer buffer = new StringBuffer();
      int start = 0;
      int index;
      while ((index = source.indexOf(find,start)) >= 0) {
         buffer.append(source.substring(start,index)).append(replace);
         start = index + find.length();
      }
      buffer.append(source.substring(start));
      return buffer.toString();
   }

   public static void invokeLater(Runnable runnable) {
      SwingUtilities.invokeLater(runnable);
   }

   /**
    * Runs at once when called on the event thread, else waits for the event thread to run it.
    * Exceptions thrown by the runnable are printed, not passed on.
    */
   public static void invokeAndWait(Runnable runnable) {
      if (SwingUtilities.isEventDispatchThread()) {
         runnable.run();
         return;
      }
      try {
         SwingUtilities.invokeAndWait(runnable);
      } catch (InvocationTargetException exc) {
         exc.getCause().printStackTrace();
      } catch (InterruptedException exc) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * A byte count for display: below 1 KB in bytes, below 1 MB in KB, else in MB with one
    * decimal. The unit texts are appended as given, e.g. " KB".
    */
   public static String bytesToDisplay(long bytes, String byteUnit, String kiloUnit, String megaUnit) {
      if (bytes < 1024) {
         return bytes + byteUnit;
      }
      if (bytes < 1024 * 1024) {
         return (bytes / 1024) + kiloUnit;
      }
      long tenths = (bytes * 10) / (1024 * 1024);
      return (tenths / 10) + "." + (tenths % 10) + megaUnit;
   }

   /**
    * Triple-DES with the given 24-byte key, as stored passwords are kept.
    */
   public static byte[] encryptData(byte[] data, byte[] key) throws Exception {
      Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"DESede"));
      return cipher.doFinal(data);
   }

   public static byte[] decryptData(byte[] data, byte[] key) throws Exception {
      Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"DESede"));
      return cipher.doFinal(data);
   }

   /**
    * 1 Windows, 2 Linux, 3 Mac, 4 other Unix, 0 unknown.
    */
   public static int getOS() {
      String name = System.getProperty("os.name","").toLowerCase();
      if (name.startsWith("win")) {
         return OS_WINDOWS;
      }
      if (name.startsWith("lin")) {
         return OS_LINUX;
      }
      if (name.startsWith("mac")) {
         return OS_MAC;
      }
      if (name.indexOf("nix") >= 0 || name.indexOf("nux") >= 0 || name.indexOf("sunos") >= 0 || name.indexOf("bsd") >= 0) {
         return OS_UNIX;
      }
      return OS_UNKNOWN;
   }

   /**
    * Fixes the per-user application directory: a folder named after the application inside
    * user.home, read at this call. The directory is created if missing.
    */
   public static void setUserHome() {
      String home = System.getProperty("user.home");
      if (!home.endsWith(File.separator)) {
         home += File.separator;
      }
      home += Skin.getApplicationName() + File.separator;
      new File(home).mkdirs();
      userHome = home;
   }

   /**
    * The directory fixed by setUserHome, ending with a separator; fixed on first use otherwise.
    */
   public static String getUserHome() {
      if (userHome == null) {
         setUserHome();
      }
      return userHome;
   }

   public static byte[] objectToBytes(Object obj) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         out.writeObject(obj);
         out.close();
         return bytes.toByteArray();
      } catch (Exception exc) {
         exc.printStackTrace();
         return null;
      }
   }

   public static boolean isValidEmail(String email) {
      if (email == null) {
         return false;
      }
      return email.matches("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
   }

   /**
    * Reports a fault found at run time with the stack that led to it.
    */
   public static void reportException(String message) {
      new Exception(message).printStackTrace();
   }

   /**
    * The screen area windows may take, without task bars.
    */
   public static Rectangle getMaximizeRect() {
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
   }

   /**
    * A rectangle that lies on none of the current screens is moved onto the primary one, and
    * shrunk to it when larger.
    */
   public static Rectangle fitRectangleToScreen(Rectangle r) {
      Rectangle result = new Rectangle(r);
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      if (ge.isHeadlessInstance()) {
         return result;
      }
      GraphicsDevice[] devices = ge.getScreenDevices();
      for (int i = 0; i < devices.length; i++) {
         GraphicsConfiguration gc = devices[i].getDefaultConfiguration();
         if (gc.getBounds().intersects(result)) {
            return result;
         }
      }
      Rectangle screen = getMaximizeRect();
      result.width = Math.min(result.width,screen.width);
      result.height = Math.min(result.height,screen.height);
      result.x = Math.max(screen.x,Math.min(result.x,screen.x + screen.width - result.width));
      result.y = Math.max(screen.y,Math.min(result.y,screen.y + screen.height - result.height));
      return result;
   }

   /**
    * CRC-32 of each entry of a jar or zip, one "name=crc" line per entry in hex; a plain file
    * gives one line for itself.
    */
   public static String generateCRCPackage(String path) throws Exception {
      StringBuffer buffer = new StringBuffer();
      File file = new File(path);
      try {
         ZipFile zip = new ZipFile(file);
         try {
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
               ZipEntry entry = (ZipEntry)entries.nextElement();
               if (!entry.isDirectory()) {
                  buffer.append(entry.getName()).append('=').append(Long.toHexString(crc(zip.getInputStream(entry)))).append('\n');
               }
            }
         } finally {
            zip.close();
         }
      } catch (java.util.zip.ZipException exc) {
         buffer.append(file.getName()).append('=').append(Long.toHexString(crc(new FileInputStream(file)))).append('\n');
      }
      return buffer.toString();
   }

   private static long crc(InputStream in) throws Exception {
      CRC32 crc = new CRC32();
      byte[] buffer = new byte[8192];
      try {
         int count;
         while ((count = in.read(buffer)) > 0) {
            crc.update(buffer,0,count);
         }
      } finally {
         in.close();
      }
      return crc.getValue();
   }

}
