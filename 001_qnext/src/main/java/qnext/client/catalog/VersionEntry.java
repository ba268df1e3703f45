package qnext.client.catalog;

import java.io.File;

/**
 * One file of the client as the server's version list gives it: its id (the jar's name), size
 * and version, and the local file once it is known. VersionCatalogLoader hands the version as the
 * fifth argument: a record's fourth field, which VersionListRequest fills with the update-only
 * flag ("1" or "0"); the third field (the list's jarVersion) is not kept.
 */
public class VersionEntry
{
   private final String id;
   private final long size;
   private final File file;
   private final String version;

   public VersionEntry(String id, long size, String jarVersion, File file, String version)
   {
      this.id = id;
      this.size = size;
      this.file = file;
      this.version = version;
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
