package com.zalrelix.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file reads and writes and directory moves. Failures are reported by the return value.
 */
public final class FileTools {

   private FileTools() {
   }

   /**
    * Writes the data to a new or emptied file, creating its parent directories. False on failure.
    */
   public static boolean createFile(String path, byte[] data) {
      File file = new File(path);
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null) {
         parent.mkdirs();
      }
      return writeFile(path,data);
   }

   public static boolean writeFile(String path, byte[] data) {
      OutputStream out = null;
      try {
         out = new FileOutputStream(path);
         out.write(data);
         return true;
      } catch (Exception exc) {
         return false;
      } finally {
         close(out);
      }
   }

   /**
    * The file's bytes, or null when it cannot be read.
    */
   public static byte[] readFile(String path) {
      File file = new File(path);
      if (!file.isFile()) {
         return null;
      }
      InputStream in = null;
      try {
         in = new FileInputStream(file);
         return in.readAllBytes();
      } catch (Exception exc) {
         return null;
      } finally {
         close(in);
      }
   }

   /**
    * The text after the last dot of the name, lower case: "Photo.JPG" gives "jpg". Null when the
    * name has no dot or ends with one.
    */
   public static String getExtension(String name) {
      if (name == null) {
         return null;
      }
      int slash = Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\'));
      int dot = name.lastIndexOf('.');
      if (dot <= slash || dot == name.length() - 1) {
         return null;
      }
      return name.substring(dot + 1).toLowerCase();
   }

   public static String getExtension(File file) {
      return file == null ? null : getExtension(file.getName());
   }

   /**
    * Moves fromDirectory/name to toDirectory/name, replacing a file there. Both directories end
    * with a separator. False when there was nothing to move or the move failed.
    */
   public static boolean moveFile(String fromDirectory, String toDirectory, String name) {
      File from = new File(fromDirectory + name);
      if (!from.exists()) {
         return false;
      }
      File to = new File(toDirectory + name);
      if (from.getAbsoluteFile().equals(to.getAbsoluteFile())) {
         return true;
      }
      to.getAbsoluteFile().getParentFile().mkdirs();
      to.delete();
      if (from.renameTo(to)) {
         return true;
      }
      if (copy(from,to)) {
         return from.isDirectory() ? deleteDirectory(from) : from.delete();
      }
      return false;
   }

   /**
    * Copies fromDirectory/name, with all it holds, to toDirectory/name. Both directories end with
    * a separator.
    */
   public static boolean copyDirectory(String fromDirectory, String toDirectory, String name) {
      File from = new File(fromDirectory + name);
      if (!from.exists()) {
         return false;
      }
      return copy(from,new File(toDirectory + name));
   }

   /**
    * Deletes the directory and all it holds. True when nothing of it is left.
    */
   public static boolean deleteDirectory(File directory) {
      File[] files = directory.listFiles();
      if (files != null) {
         for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
               deleteDirectory(files[i]);
            } else {
               files[i].delete();
            }
         }
      }
      return directory.delete() || !directory.exists();
   }

   private static boolean copy(File from, File to) {
      if (from.isDirectory()) {
         to.mkdirs();
         File[] files = from.listFiles();
         boolean ok = files != null;
         for (int i = 0; files != null && i < files.length; i++) {
            ok &= copy(files[i],new File(to,files[i].getName()));
         }
         return ok;
      }
      InputStream in = null;
      OutputStream out = null;
      try {
         in = new FileInputStream(from);
         out = new FileOutputStream(to);
         in.transferTo(out);
         return true;
      } catch (Exception exc) {
         return false;
      } finally {
         close(in);
         close(out);
      }
   }

   private static void close(java.io.Closeable c) {
      if (c != null) {
         try {
            c.close();
         } catch (Exception exc) {
            // ignore
         }
      }
   }

}
