package com.zalrelix.skin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A skin extension that a jar (or directory) of layouts brings: its description file, read when
 * the registry loads it.
 */
public class SkinRegisteredFrame {

   private final String name;
   private final boolean replace;
   private final Object owner;
   private final String archive;
   private final String descriptionFile;
   private final String base;
   private final boolean external;

   /**
    * @param name the frame's name (empty for all the description holds)
    * @param replace let it replace windows of the same id
    * @param owner what the frame belongs to, or null
    * @param archive the jar or directory that holds the description
    * @param descriptionFile the description's path inside the archive
    * @param base the folder its images are found in, inside the archive
    * @param external true for an extension shipped outside the application
    */
   public SkinRegisteredFrame(String name, boolean replace, Object owner, String archive, String descriptionFile, String base, boolean external) {
      this.name = name;
      this.replace = replace;
      this.owner = owner;
      this.archive = archive;
      this.descriptionFile = descriptionFile;
      this.base = base;
      this.external = external;
   }

   public String getName() {
      return name;
   }

   public Object getOwner() {
      return owner;
   }

   public String getArchive() {
      return archive;
   }

   public String getBase() {
      return base;
   }

   public boolean isExternal() {
      return external;
   }

   /**
    * The description's bytes as a stream.
    */
   public InputStream openDescription() throws Exception {
      File file = new File(archive);
      if (file.isDirectory()) {
         return new FileInputStream(new File(file,descriptionFile));
      }
      ZipFile zip = new ZipFile(file);
      try {
         ZipEntry entry = zip.getEntry(descriptionFile);
         if (entry == null) {
            throw new SkinException(descriptionFile + " not in " + archive);
         }
         InputStream in = zip.getInputStream(entry);
         try {
            return new ByteArrayInputStream(in.readAllBytes());
         } finally {
            in.close();
         }
      } finally {
         zip.close();
      }
   }

}
