/*
 * Numeric response codes for the image service, added to the shared base codes;
 * PhotoResponseHandler switches on them to choose how to reply.
 */
package qnext.external.services.sphoto.handlers;

//=============================================================================
/**
 * Logical types of responses supported by the image service.
 */
interface ResponseCodes
    extends qnext.external.services.common.http.BaseResponseCodes
//=============================================================================
{
    /**
     * The values used as case labels in PhotoResponseHandler must stay distinct from one another,
     * since duplicate labels in a switch fail to compile.
     */
    int DOWNLOAD_CODE         = 100;

    int DOWNLOAD_NAMED_CODE   = 101;
    int SUPER_CODE_102        = 102;
    int SUPER_CODE_105        = 105;
    int SUPER_CODE_106        = 106;
    int SUPER_CODE_108        = 108;
    int DOWNLOAD_CODE_110     = 110;
    /**
     * The data for this code is the raw byte array sent as the body.
     */
    int SEND_BYTES_CODE       = 111;
    int NO_OP_CODE            = 112;
    int DOWNLOAD_CHUNKED_CODE = 113;
    int SUPER_CODE_114        = 114;
    int SUPER_CODE_115        = 115;
    int SUPER_CODE_116        = 116;
    int SUPER_CODE_120        = 120;
    int SUPER_CODE_121        = 121;
    int SUPER_CODE_130        = 130;
    int SUPER_CODE_131        = 131;

//=============================================================================
}//interface ResponseCodes
//=============================================================================
