/*
 * Maps a file name or path to a mime type by its extension, with case ignored, using a fixed table
 * filled once when the class loads; extensions the table lacks fall back to the platform's guess
 * from the name.
 */
package qnext.client.http;

import java.net.URLConnection;
import java.util.Hashtable;

/**
 * The mime type of a file by its name's extension.
 */
public final class MimeTypes
{
    /**
     * Lower-case extensions without the dot, mapped to mime types.
     */
    private static final Hashtable types = new Hashtable();

    static
    {
        // Extensions and types alternate, so the array length must stay even for the loop's
        // pairs[i + 1] read.
        String[] pairs = {
            "html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css",
            "js", "application/x-javascript", "xml", "application/xml", "json", "text/json",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "png", "image/png",
            "bmp", "image/bmp", "tif", "image/tiff", "tiff", "image/tiff", "ico", "image/x-icon",
            "swf", "application/x-shockwave-flash", "pdf", "application/pdf", "zip", "application/zip",
            "gz", "application/x-gzip", "mp3", "audio/mpeg", "wav", "audio/x-wav", "wma", "audio/x-ms-wma",
            "ogg", "audio/ogg", "mid", "audio/midi", "mpg", "video/mpeg", "mpeg", "video/mpeg",
            "avi", "video/x-msvideo", "wmv", "video/x-ms-wmv", "mov", "video/quicktime",
            "mp4", "video/mp4", "doc", "application/msword", "xls", "application/vnd.ms-excel",
            "ppt", "application/vnd.ms-powerpoint", "rtf", "application/rtf"
        };
        for ( int i = 0; i < pairs.length; i += 2 )
            types.put( pairs[i], pairs[i + 1] );
    }

    private MimeTypes()
    {
    }

    /**
     * The type for the file name or path, or null for a name without a known extension.
     */
    public static String getMimeType( String fileName )
    {
        if ( fileName == null )
            return null;
        int dot = fileName.lastIndexOf( '.' );
        int slash = Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) );
        // A dot before the last separator belongs to a folder: in "a.b/readme" the dot is at 1 and
        // the slash at 3, so the result is null.
        if ( dot < 0 || dot < slash )
            return null;
        String type = (String) types.get( fileName.substring( dot + 1 ).toLowerCase() );
        // The platform's guess may itself be null.
        return ( type != null ) ? type : URLConnection.guessContentTypeFromName( fileName );
    }
}
