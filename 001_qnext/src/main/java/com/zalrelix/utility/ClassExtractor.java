/*
 * Turns a root path into bytes. getBlob returns a file's bytes unchanged when the root is a file;
 * otherwise it builds an in-memory zip by walking the directory with add, which recurses into
 * subdirectories and stores each .class file under its path relative to the root.
 */
package com.zalrelix.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the code under a root path into one blob: the jar's own bytes when the root is a jar,
 * else a zip of the class files below the directory.
 */
public class ClassExtractor {

   private final File root;

   public ClassExtractor(String rootPath) {
      root = new File(rootPath);
   }

   public byte[] getBlob() throws Exception {
      if (root.isFile()) {
         InputStream in = new FileInputStream(root);
         try {
            return in.readAllBytes();
         } finally {
            in.close();
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ZipOutputStream zip = new ZipOutputStream(bytes);
      // The empty prefix makes entry names relative to the root, so root/a/B.class is stored as
      // "a/B.class".
      add(zip,root,"");
      // Closing writes the zip's central directory; only after this are the bytes a complete zip.
      zip.close();
      return bytes.toByteArray();
   }

   private void add(ZipOutputStream zip, File dir, String prefix) throws Exception {
      File[] files = dir.listFiles();
      // listFiles gives null for a missing, unreadable or non-directory path, so a root that does
      // not exist yields an empty zip.
      if (files == null) {
         return;
      }
      // Sorting makes the entry order the same from run to run.
      java.util.Arrays.sort(files);
      for (int i = 0; i < files.length; i++) {
         if (files[i].isDirectory()) {
            add(zip,files[i],prefix + files[i].getName() + "/");
         } else if (files[i].getName().endsWith(".class")) {
            zip.putNextEntry(new ZipEntry(prefix + files[i].getName()));
            InputStream in = new FileInputStream(files[i]);
            try {
               in.transferTo(zip);
            } finally {
               in.close();
            }
            zip.closeEntry();
         }
      }
   }

}
