/*
 * Reads photo-service values from an incoming HTTP request through the RequestUtil helpers and
 * turns raw strings into typed values: sizes and page as Integer, flags as booleans, and tile
 * coordinates as a TileId. The photo id and the tile coordinates fall back to the request path
 * when they are not sent as parameters. PhotoHttpServer.PHOTO_PATH_PATTERN is used to find where
 * the photo part of that path lies. Each getter reads the request afresh, since the class holds no
 * per-request state of its own.
 */
package qnext.external.services.sphoto.handlers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qnext.client.http.HTTPConnect;
import qnext.external.services.common.http.RequestUtil;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.sphoto.pyramid.TileId;

//=============================================================================
/**
 * Request class that provides access to the parameters of an incoming
 * photo service request, such as image, init, sizeX and sizeY.
 */
final class PhotoRequest
    extends RequestUtil
//=============================================================================
{
    /**
     * Request parameter names read by the getters below.
     */
    private final static String IMAGE_KEY      = "image";
    private final static String NAME_KEY       = "name";
    private final static String PHOTO_KEY      = "photo";
    private final static String PHOTO_ID_KEY   = "photoId";

    private final static String PAGE_KEY       = "page";
    private final static String DOWNLOAD_KEY   = "download";
    private final static String ORIGINALS_KEY  = "originals";
    private final static String ZIP_KEY        = "zip";
    private final static String DOWNLOAD_ZIP_KEY  = "downloadZip";
    private final static String UPLOAD_KEY     = "upload";
    private final static String UPLOAD_FILE_KEY = "uploadfile";
    private final static String UPLOAD_VALIDATE_KEY = "uploadvalidate";
    private final static String SIZE_X_KEY     = "sizeX";
    private final static String SIZE_Y_KEY     = "sizeY";
    private final static String PYRAMID_KEY    = "pyramid";
    private final static String DESCRIPTION_KEY = "description";
    private final static String REQUIRE_ASPECT_RATIO_KEY  = "requireAspectRatio";
    private final static String INIT_KEY       = "init";
    private final static String ALBUM_KEY      = "album";
    private final static String ALBUM_LIST_KEY = "albumList";
    private final static String PROPERTY_KEY   = "property";

    public final static String JSON_PREFIX  = "/json/";
    /**
     * Used with find, so /json/ anywhere in the path counts, not only at its start.
     */
    public final static Pattern JSON_PATTERN = Pattern.compile( JSON_PREFIX );

//-----------------------------------------------------------------------------
    public PhotoRequest( final HTTPConnect aConnect )
//-----------------------------------------------------------------------------
    {
        super(aConnect);
    }

//=============================================================================
//
//                   Public Methods
//
//=============================================================================

    public String getImage() { return getParameter( IMAGE_KEY ); }
    public String getName() { return getParameter( NAME_KEY ); }
    public String getInit() { return getParameter( INIT_KEY ); }
    public String getPhoto() { return getParameter( PHOTO_KEY ); }

    /**
     * Prefers the photoId parameter; without it, takes the id from the path, starting one
     * character past where PHOTO_PATH_PATTERN matches and running up to the next '/'. It returns
     * null when neither source has an id.
     */
    public String getPhotoId()
    {
        String lResult = getParameter( PHOTO_ID_KEY );

        if ( null == lResult )
        {
            String lPath = getPath();
            Matcher lMatcher = PhotoHttpServer.PHOTO_PATH_PATTERN.matcher( lPath );
            if ( lMatcher.find() )
            {
                int lStart = lMatcher.start();

                // For example, if the match starts at index 5 and the next '/' after index 6 is at
                // 12, the id is the characters at indexes 6 through 11.
                lResult = lPath.substring(lStart+1, lPath.indexOf('/', lStart+1));
            }
        }

        return lResult ;
    }

    /**
     * Reads the field rather than the parameter, and has no path fallback.
     */
    public String getPhotoIdParam() {  return getField( PHOTO_ID_KEY ); }

    public boolean isJsonUrl()
    {
        String lPath = getPath();
        return JSON_PATTERN.matcher( lPath ).find();
    }


    public boolean isRequireAspectRatio()
    {
        String lValue = getParameter( REQUIRE_ASPECT_RATIO_KEY );
        // Only the exact, case-sensitive string true turns this on; TRUE or 1 give false.
        return null != lValue &&  lValue.equals("true");
    }

    public String getPyramid() { return getParameter( PYRAMID_KEY); }
    public String getAlbum() { return getParameter( ALBUM_KEY); }
    public String getAlbumList() { return getParameter( ALBUM_LIST_KEY); }
    public String getPropertyUrl() { return getParameter( PROPERTY_KEY); }
    /**
     * A constant string that does not depend on the request.
     */
    public String getDefaultFalse() { return "false"; }
    public String getDownload() { return getParameter( DOWNLOAD_KEY); }
    public String getZip() { return getParameter( ZIP_KEY); }
    public String getDownloadZip() { return getParameter( DOWNLOAD_ZIP_KEY); }

    /**
     * A missing or malformed value both read as not requested. An IllegalStateException from
     * getBoolean gives false silently, while a NumberFormatException is first logged as a warning.
     */
    public boolean isUploadRequested()
    {
        try
        {
            return getBoolean( UPLOAD_KEY );
        }
        catch( IllegalStateException aEx )
        {
            return false;
        }
        catch ( NumberFormatException aEx )
        {
            DebugLog.log( aEx, DebugLog.LogLevel.WARNING );
            return false;
        }
    }

    public String getUploadValidate()
    {
        return getParameter( UPLOAD_VALIDATE_KEY);
    }

    public Object getUploadFile()
    {
        return getField( UPLOAD_FILE_KEY );
    }


    public Integer getSizeX()
    {
        // An absent value gives null; a non-numeric value throws NumberFormatException to the
        // caller.
        String lLabel = getParameter( SIZE_X_KEY );
        if ( null == lLabel )
        {
            return null;
        }

        return new Integer( lLabel );
    }

    public Integer getSizeY()
    {
        // Same rules as getSizeX: absent gives null, non-numeric throws NumberFormatException.
        String lLabel = getParameter( SIZE_Y_KEY );

        if ( null == lLabel )
        {
            return null;
        }

        return new Integer( lLabel );
    }

    public boolean isReducedJpg()
    {
        // Case-insensitive suffix test on the path, so a path ending in Reduced.JPG also matches.
        return getPath().toLowerCase().endsWith( "reduced.jpg" );
    }

    public boolean isOriginals()
    {
        boolean lResult = false;
        String lValue = getParameter( ORIGINALS_KEY );

        // Unlike isRequireAspectRatio, case is ignored here, so TRUE also counts.
        if ( null != lValue && lValue.equalsIgnoreCase( "true" )  )
        {
            lResult = true;
        }

        return lResult;
    }

    public Integer getPage()
    {
        String lValue = getParameter( PAGE_KEY );

        if ( null != lValue )
        {

            // Non-numeric values throw NumberFormatException. Page 0 is turned into 1, so page=0
            // gives 1 and page=3 stays 3, while negative values pass through unchanged.
            int lPage = Integer.parseInt( lValue );

            if ( 0 == lPage )
            {
                lPage = 1;
            }

            return new Integer( lPage );
        }

        return null;
    }

    /**
     * Builds a TileId from the L, X and Y parameters, or, when L is absent, from a command after
     * the photo part of the path. A -1 in any coordinate marks the request invalid and causes a
     * warning to be logged, but the value is still parsed and a TileId still built. The result is
     * null when a needed piece is missing or the path gives no usable command.
     */
    public TileId getTile()
    {
        String lRequest = "";
        boolean lValidRequest = true;
        TileId  lResult = null;
        String lCommand;

        // Compact form: the row comes from L, then X, then Y. Each value must fit in a byte (-128
        // to 127), or parseByte throws NumberFormatException.
        String lRowValue = connect.request.getParam( "L" );
        if ( null != lRowValue )
        {
            if ( "-1".equals( lRowValue ) )
            {
                lValidRequest = false;
                // Only the offending parts are gathered for the log; for example, L=-1 and Y=-1
                // give "L:-1 Y:-1 ".
                lRequest = lRequest + "L:" + lRowValue + " ";
            }

            byte lRow = Byte.parseByte( lRowValue );

            String lXValue   = connect.request.getParam( "X" );

            if ( null != lXValue  )
            {
                if ( "-1".equals( lXValue ) )
                {
                    lValidRequest = false;
                    lRequest = lRequest + "X:" + lXValue + " ";
                }

                byte lX  = Byte.parseByte( lXValue );

                String lYValue   = connect.request.getParam("Y");

                if ( null != lYValue  )
                {
                    if ( "-1".equals( lYValue ) )
                    {
                        lValidRequest = false;
                        lRequest = lRequest + "Y:" + lYValue + " ";
                    }

                    // The row is passed first, in the same position the layer takes in the path
                    // form below.
                    lResult = TileId.create( lRow, lX, Byte.parseByte( lYValue ) );
                }
            }
            // end: compact form
        }
        else
        {
            //begin: fully contracted form
            String lPath = getPath();
            Matcher lMatcher = PhotoHttpServer.PHOTO_PATH_PATTERN.matcher( lPath );
            if ( lMatcher.find() )
            {
                int lEndPhotoToken = lMatcher.end();

                // The command ends at the first '.' searched from one past the token's end, or at
                // the end of the path if there is no '.'.
                int lStart = lPath.indexOf('.', lEndPhotoToken + 1);
                if ( -1 == lStart )
                {
                    lStart = lPath.length();
                }
                // Uppercasing lets lowercase letters match. For example, a remainder of x3y5l2.jpg
                // becomes the command X3Y5L2, which gives X 3, Y 5 and layer 2.
                lCommand = lPath.substring(lEndPhotoToken, lStart).toUpperCase();

                int lFirstSlash = lCommand.indexOf('X');
                int lSecondSlash = lCommand.indexOf('Y');
                int lThirdSlash = lCommand.indexOf('L');
                // X must come before Y, and Y before L, for the substrings between them to hold
                // the numbers; the layer value runs to the end of the command.
                if ( -1 != lFirstSlash && -1 != lSecondSlash && -1 != lThirdSlash  )
                {

                    String lXValue = lCommand.substring( lFirstSlash + 1, lSecondSlash );
                    if ( "-1".equals( lXValue ) )
                    {
                        lValidRequest = false;
                    }
                    byte lX = Byte.parseByte(lXValue);

                    String lYValue = lCommand.substring( lSecondSlash + 1, lThirdSlash );
                    if ( "-1".equals( lYValue ) )
                    {
                        lValidRequest = false;
                    }
                    byte    lY     = Byte.parseByte( lYValue );

                    String      lLayerValue = lCommand.substring( lThirdSlash + 1, lCommand.length() );
                    if ( "-1".equals( lLayerValue ) )
                    {
                        lValidRequest = false;
                    }
                    byte lLayer = Byte.parseByte( lLayerValue );

                    lResult = TileId.create(lLayer, lX, lY);
                }
                else
                {
                    // A command that starts with THUMB but lacks the three letters maps to the
                    // origin tile; any other command leaves the result null.
                    if ( lCommand.startsWith("THUMB") )
                    {
                        lResult = TileId.getOrigin();
                    }
                }
            }
            if ( !lValidRequest )
            {
                // In the path form the whole path is logged, not just the bad value.
                lRequest = getPath();
            }
            // end: fully contracted form
        }
        if ( ! lValidRequest )
        {
            DebugLog.log( "Invalid tile http request: " + lRequest, DebugLog.LogLevel.WARNING, false );

        }

        return lResult;
    }


//=============================================================================
}//class PhotoRequest
//=============================================================================
