/*
 * Stored image referenced by a File plus its ImageInfo. The superclass checks info first, then the
 * file is checked, and toString shows both.
 */
package com.zalrelix.commonutil.media.image;

import java.io.File;

public final class ImageStoredFile	extends	ImageStored
{
    private final File file;
    
    public ImageStoredFile(File file, ImageInfo info)
    {
        super(info);
        
        if (null == file)
        	throw new NullPointerException("file");
        
        this.file = file;
    }
    
    public File getFile()
    {
        return file;
    }
    
    @Override public String toString()
    {
        return "file='" + file + "', " + super.toString();
    }
}
