package qnext.client;

import java.util.ArrayList;

import qnext.client.catalog.VersionCatalog;
import qnext.client.catalog.VersionEntry;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;

/**
 * Loads the version catalog
 * </p><p>
 *
 */
public class VersionCatalogLoader
{
   /**
    * Versions if not null then they have been loaded
    */
   private ArrayList versions = null;
   
   /**
    * Catalog if not null then it has been loaded
    */
   private VersionCatalog catalog = null;
   
   /**
    * Reference to the client context
    */
   private ClientContext appContext;
   
   /**
    * Constructor, creates a new refernce to the catalog
    */
   public VersionCatalogLoader(ClientContext appContext)
   {
      this.appContext = appContext;
   }
   
   /**
    * Loads the version catalog
    */
   public boolean loadVersions()
   {
      ServerResponse response = appContext.server.
         versionList();
      // Only error code 1 is treated as carrying data. Any other code leaves the loader unloaded.
      if(response.getErrorCode() == 1)
      {
         versions = (ArrayList)response.getServerData();
         // Data is a flat list of four-string records. A count not divisible by four is rejected
         // whole: 8 entries give two records, 9 give none and reset versions to null.
         if((versions.size()%4) == 0)
         {
            catalog = new VersionCatalog();
            for(int i = 0 ; i < versions.size() ; i += 4)
            {
               // The size string must parse as a long; otherwise NumberFormatException leaves this
               // method.
               catalog.addVersion(new VersionEntry(
                  (String)versions.get(i),                       // Id
                  Long.parseLong((String)versions.get(i + 1)),   // size
                  (String)versions.get(i + 2),
                  null,
                  (String)versions.get(i + 3)));                 // version
            }
         }
         else versions = null;
      }
      else
      {
         System.err.println("No connection: " + response.getErrorCode());
      }
      return versions != null;
   }
   
   /**
    * Returns true if loaded
    */
   public boolean isLoaded()
   {
      return versions != null;
   }
   
   /**
    * Returns the actual catalog
    */
   public VersionCatalog getCatalog()
   {
      return catalog;
   }
}
