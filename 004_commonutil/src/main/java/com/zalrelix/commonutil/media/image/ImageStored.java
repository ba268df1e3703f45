/*
 * Base type pairing stored image data with its ImageInfo, which must not be null and supplies
 * toString.
 */
package com.zalrelix.commonutil.media.image;

public class ImageStored
{
	private final ImageInfo info;
	
	public ImageStored(ImageInfo info)
	{
		if (null == info)	throw new NullPointerException("info");
		
		this.info	=	info;
	}
	
	public final ImageInfo getInfo()
	{
		return	info;
	}
	
	@Override public String toString()
	{
		return info.toString();
	}
}
