/*
 * Reports an image that is rejected while being read or checked as an IOExceptionEx, with one
 * constructor that builds the message for an oversized image.
 */
package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.io.base.IOExceptionEx;

public class ImageInvalidException extends IOExceptionEx {
    

    public ImageInvalidException(String message)  {
        super(message);
    }

    
    public ImageInvalidException(String message, Throwable cause)  {
        super(message, cause);
    }

    
    public ImageInvalidException(Throwable cause)  {
        super(cause);
    }
    
    
    /**
     * For example, 800, 600, 640, 480 and null give "Image size out of range: 800x600 > 640x480";
     * a non-null message is appended after ". ".
     */
    public ImageInvalidException(int width, int height, int maxWidth, int maxHeight, String message)    {
        this("Image size out of range: " + width + 'x' + height + " > " + maxWidth + 'x' + maxHeight
                + ((null != message) ? ". " + message : ""));
    }

    
}
