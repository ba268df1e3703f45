package qnext.client.catalog;

import java.io.File;

/**
 * One file of the client as the server's version list gives it: its id (the jar's name), size,
 * digest and version, and the local file once it is known.
 */
public class VersionEntry
{
   private final String id;
   private final long size;
   private final String digest;
   private final File file;
   private final String version;

   public VersionEntry(String id, long size, String digest, File file, String version)
   {
      this.id = id;
      this.size = size;
      this.digest = digest;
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

   public String getDigest()
   {
      return digest;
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
