/*
 * Turns a response code and its data into an HTTP reply. Download codes expect the data as an
 * Object array holding a Long length and a String file name, and send attachment headers with an
 * octet-stream type. The send-bytes code expects a byte array. A fixed set of codes is rewritten
 * to other codes before being passed to ResponseHandler.respond, and any code not listed passes
 * through unchanged.
 */
package qnext.external.services.sphoto.handlers;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Response;
import qnext.external.services.common.web.ResponseHandler;

//=============================================================================
/**
 * Defines logic for processing photo responses.
 *
 */
final class PhotoResponseHandler
    extends ResponseHandler
//=============================================================================
{


//-----------------------------------------------------------------------------
    public PhotoResponseHandler(int aResultCode, Object aData)
//-----------------------------------------------------------------------------
    {
        super( aResultCode, aData );
     }

//-----------------------------------------------------------------------------
    @Override
    public boolean respond( HTTPConnect aConnect, int aResultCode  )
//-----------------------------------------------------------------------------
    {
        Response lResponse = aConnect.response;
        // Starts as true, so the no-op case reports success without writing anything.
        boolean lResult = true;
        Object[] lParameters;
        long lLength;
        String lFileName;

        switch( aResultCode )
        {
            // These codes are rewritten before the parent handles them: 102, 105 and 108 become 7,
            // 106 and 131 become 3, 130 and 116 become 0, 115 becomes 15 and 114 becomes 14.
            case ResponseCodes.SUPER_CODE_102:
            case ResponseCodes.SUPER_CODE_105:
            case ResponseCodes.SUPER_CODE_108:
                lResult = super.respond( aConnect, 7 );
                break;
            case ResponseCodes.NO_OP_CODE:

                break;
            case ResponseCodes.DOWNLOAD_CODE:
            case ResponseCodes.DOWNLOAD_CODE_110:
            case ResponseCodes.DOWNLOAD_NAMED_CODE:
                // The data must be an Object array with a Long length at index 0 and a String file
                // name at index 1; otherwise the casts throw ClassCastException.
                lParameters = (Object[])data;
                lLength = ((Long)lParameters[0]).longValue();
                lFileName = (String)lParameters[1];

                // A negative length sets no Content-Length header, while a length of zero is still
                // sent.
                if ( 0L <= lLength )
                {
                    setContentLength(lResponse, lLength);
                }
                // The file name goes through encodeFileName with the connection before it is
                // placed in the header.
                lResponse.addHeader("Content-Disposition", "attachment; filename=" + encodeFileName(lFileName, aConnect));
                 // Only headers go out here: the body argument is null, and the current time in
                 // milliseconds is passed along with the content type.
                 lResult = lResponse.send(
                    null, "application/octet-stream", System.currentTimeMillis(), false);
                break;

            case ResponseCodes.DOWNLOAD_CHUNKED_CODE:
                lParameters = (Object[])data;
                lLength = ((Long)lParameters[0]).longValue();
                lFileName = (String)lParameters[1];

                // The body follows as chunks (114, then 115), so chunked transfer is on whatever the
                // length.
                lResponse.addHeader( "Transfer-Encoding", "chunked");
                lResponse.addHeader( "Content-Disposition", "attachment; filename=" + encodeFileName( lFileName, aConnect ) );
                lResult = lResponse.send(
                    null, "application/octet-stream", System.currentTimeMillis(), false);
                break;
            case ResponseCodes.SEND_BYTES_CODE:
                // The data must be a byte array for this code, or the cast throws
                // ClassCastException.
                lResult = lResponse.send( (byte[])data );
                break;

            case ResponseCodes.SUPER_CODE_106:
            case ResponseCodes.SUPER_CODE_131:
                lResult = super.respond( aConnect, 3 );
                break;
            case ResponseCodes.SUPER_CODE_130:
                lResult = super.respond( aConnect, 0 );
                break;
            case ResponseCodes.SUPER_CODE_115:
                lResult = super.respond( aConnect, 15 );
                break;
            case ResponseCodes.SUPER_CODE_116:
                lResult = super.respond( aConnect, 0 );
                break;
            case ResponseCodes.SUPER_CODE_114:
                lResult = super.respond( aConnect, 14 );
                break;

            default:
                // Any code not listed above reaches the parent unchanged.
                lResult = super.respond( aConnect, aResultCode );
        }
     return lResult;
    }

//=============================================================================
}//class PhotoResponseHandler
//=============================================================================
