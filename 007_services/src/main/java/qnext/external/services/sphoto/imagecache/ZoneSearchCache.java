package qnext.external.services.sphoto.imagecache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.album.image.Album;
import qnext.services.api.BaseAPI;

/**
 * Collects the names of the albums and photos of a search result
 * and reads or writes text in the asset cache.
 */
public class ZoneSearchCache implements ConfigStore
{
   /**
    * Every field is set once by the constructor; reset() does not clear any of them.
    */
   private SearchConfiguration options;
   private Album zoneSearch;
   private BaseAPI api;
   private String cacheKey;

   /**
    * Asset Cache time to live
    */
   public static final long CACHE_TTL_MILLIS = 10 * 24 * 60 * 60 * 1000L;

   /**
    * Set a list of albums and photos
    * from this search result
    *
    * @param zoneSearch album search results
    * @param options configuration of which names to include
    * @param cacheKey a key for cache storage
    * @param api api handle
    */
   public ZoneSearchCache( final Album zoneSearch,
                           final SearchConfiguration options,
                           final String cacheKey,
                           final BaseAPI api )
   {
      this.zoneSearch = zoneSearch;
      this.options = options;
      this.cacheKey = cacheKey;
      this.api = api;
   }

   /**
    * Generated names come first and any cached text follows. If the asset is missing or
    * unreadable, only the names are returned.
    */
   public String readString()
   {
      final StringBuffer buffer = new StringBuffer();
      appendResults( buffer );
      readCachedText( cacheKey, api, buffer );
      return buffer.toString();
   }

   public void reset()
   {
   }

   /**
    * Album names come before photo names, one per line, each ending in "\n". Either block is
    * skipped when its option is off, so the result can be empty.
    */
   @SuppressWarnings({"StringBufferMayBeStringBuilder"})
   private void appendResults( final StringBuffer buffer )
   {
      if ( options.isIncludeAlbumNames() ) {
         final Iterator iterator = zoneSearch.getAllSubAlbums().iterator();
         while ( iterator.hasNext() ) {
            // The elements are the sphoto.album.Album type, not the imported image.Album.
            final qnext.external.services.sphoto.album.Album album =
                  (qnext.external.services.sphoto.album.Album) iterator.next();
            buffer.append( album.getName() ).append( "\n" );
         }
      }

      if ( options.isIncludeImageNames() ) {
         final Iterator iterator = zoneSearch.getAllPhotos().iterator();
         while ( iterator.hasNext() ) {
            final Photo photo = (Photo) iterator.next();
            buffer.append( photo.getName() ).append( "\n" );
         }
      }
   }

   /**
   * Read cached text
   * @param key       cache asset key
   * @param api       api handle
   * @param buffer    buffer the text is appended to
   */
   @SuppressWarnings( { "ConstantConditions" } )
   public static void readCachedText( final String key,
                                      final BaseAPI api,
                                      final StringBuffer buffer )
   {
      DataInputStream dataInputStream = null;
      ByteArrayInputStream byteArrayInputStream = null;
      try {
         final byte[] buf = api.getCacheManager().getAsset( key );
         // A null or zero-length asset counts as a miss. A warning is logged and the buffer is
         // left untouched.
         if ( ( null == buf ) || ( 0 == buf.length ) ) {
            DebugLog.log( "PS: Can't read zone search cache asset",
                          DebugLog.LogLevel.WARNING, false );
            return;
         }
         byteArrayInputStream = new ByteArrayInputStream( buf );
         dataInputStream = new DataInputStream( byteArrayInputStream );
         // Expects the two-byte length prefix that writeCachedText puts in front of the modified
         // UTF-8 text.
         buffer.append( dataInputStream.readUTF() );
      }
      catch ( IOException e ) {
         e.printStackTrace();

      }
      finally {
         if ( null != dataInputStream ) {
            try {
               dataInputStream.close();
            }
            catch ( IOException e ) { DebugLog.logException( e ); }
         }
         if ( null != byteArrayInputStream ) {
            try {
               byteArrayInputStream.close();
            }
            catch ( IOException e ) { DebugLog.logException( e ); }
         }
      }
   }

   /**
    * Write cached text
    * @param key         cache asset key
    * @param api         api handle
    * @param text        string to write
    */
   @SuppressWarnings( { "ConstantConditions" } )
   public static void writeCachedText( final String key,
                                       final BaseAPI api,
                                       final String text )
   {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;
      try {
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream( byteStream );
         // writeUTF fails with UTFDataFormatException, an IOException, when the encoded text
         // exceeds 65535 bytes. The catch below then prints it and nothing is stored.
         dataStream.writeUTF( text );
         final byte[] b = byteStream.toByteArray();
         api.getCacheManager().putAsset( key, b, CACHE_TTL_MILLIS );
      }
      catch ( IOException e ) {
         e.printStackTrace();
      }
      finally {
         if ( null != dataStream ) {
            try {
               dataStream.close();
            }
            catch ( IOException e ) { DebugLog.logException( e ); }
         }
         if ( null != byteStream ) {
            try {
               byteStream.close();
            }
            catch ( IOException e ) { DebugLog.logException( e ); }
         }
      }

   }
}
