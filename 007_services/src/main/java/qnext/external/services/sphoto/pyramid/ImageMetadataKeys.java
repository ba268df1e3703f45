package qnext.external.services.sphoto.pyramid;

import qnext.external.services.common.data.interf.DataKeys;

/**
* The interface is used to declare the image metadata information keys as static final strings.
*/
public interface ImageMetadataKeys extends DataKeys
{
   /**
    * The label of image width value used to store image width in pixels. 
    */
   public static final String WIDTH_PIXELS_LABEL = "Width [Pixels]";

   /**
    * The default value of image width if it is missing. 
    */
   public static final String WIDTH_PIXELS_VALUE = "0";

   /**
    * The label of image height value used to store image height in pixels. 
    */
   public static final String HEIGHT_PIXELS_LABEL = "Height [Pixels]";

   /**
    * The default value of image height if it is missing. 
    */
   public static final String HEIGHT_PIXELS_VALUE = "0";

   /**
    * The label of image bit depth value used to store number of bits used by each pixel. 
    */
   public static final String BIT_DEPTH_LABEL = "BitDepth";

   /**
    * The default value of image bit depth if it is missing. 
    */
   public static final String BIT_DEPTH_VALUE = "0";

   /**
    * The label of rotation degree metadata used to store the angle (in degrees) by which image 
    * should be rotated before actual displaying.
    */
   public static final String ROTATION_DEGREE_LABEL = "RotationDegree";

   /**
    * The default value of rotation degree metadata.
    */
   public static final int ROTATION_VALUE = 0;

   /**
    * The label of the metadata used to store image type.  
    */
   public static final String TYPE_LABEL = "Type";

   /**
    * The label of the metadata used to store image encoding details.  
    */
   public static final String ENCODING_LABEL = "Encoding";

   /**
    * The label of the metadata used to store image frame rate in image sequence. 
    */
   public static final String FRAME_RATE_LABEL = "FrameRate";

   /**
    * The label of the information metadata used to store user comment related to the metadata. 
    */
   public static final String USER_COMMENT_LABEL = "User Comment";

   /**
    * The label of the information metadata used to store image description if available. 
    */
   public static final String IMAGE_DESCRIPTION_LABEL = "Image Description";

   /**
    * The label of the image metadata used to store maximum allowed horizontal resolution for the image. 
    */
   public static final String MAX_HORIZONTAL_RESOLUTION_LABEL = "MaxAllowedHorizontalResolution";

   /**
    * The label of the image metadata used to store maximum allowed vertical resolution for the image. 
    */
   public static final String MAX_VERTICAL_RESOLUTION_LABEL = "MaxAllowedVerticalResolution";

   /**
    * The label of the information metadata used to store a flag if image is used as album cover images. 
    */
   public static final String ALBUM_COVER_LABEL = "AlbumCover";
}
