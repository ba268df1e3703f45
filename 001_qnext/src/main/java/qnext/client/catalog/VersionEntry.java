package qnext.client.catalog;

import java.io.File;

/**
 * One file of the client as the server's version list gives it: its id (the jar's name), size,
 * version and whether it is only updated (not newly installed), and the local file once it is
 * known.
 */
public class VersionEntry
{
   private final String id;
   private final long size;
   private final String version;
   private final File file;
   private final String updateOnly;

   /** @param updateOnly "1" for a file that is only updated, "0" otherwise */
   public VersionEntry(String id, long size, String version, File file, String updateOnly)
   {
      this.id = id;
      this.size = size;
      this.version = version;
      this.file = file;
      this.updateOnly = updateOnly;
   }

   public String getId()
   {
      return id;
   }

   public long getSize()
   {
      return size;
   }

   public File getFile()
   {
      return file;
   }

   public String getVersion()
   {
      return version;
   }
}
