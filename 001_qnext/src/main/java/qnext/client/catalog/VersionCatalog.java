package qnext.client.catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * The versions of the client's files that the server offers, by id.
 */
public class VersionCatalog
{
   private final List entries = new ArrayList();

   /** Adds the entry; an entry with the same id is replaced. */
   public synchronized void addVersion(VersionEntry entry)
   {
      for (int i = 0; i < entries.size(); i++)
      {
         if (((VersionEntry)entries.get(i)).getId().equals(entry.getId()))
         {
            entries.set(i, entry);
            return;
         }
      }
      entries.add(entry);
   }

   public synchronized VersionEntry[] getVersions()
   {
      return (VersionEntry[])entries.toArray(new VersionEntry[entries.size()]);
   }
}
