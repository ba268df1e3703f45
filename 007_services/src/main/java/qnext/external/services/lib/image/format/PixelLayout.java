/*
 * Enumerates five pixel layout constants by id, with LAYOUT_0 as DEFAULT.
 */
package qnext.external.services.lib.image.format;

import qnext.external.services.lib.util.lang.IntEnum;

public class PixelLayout
extends IntEnum {
	
	public static final PixelLayout	LAYOUT_0			= new PixelLayout(0);
	public static final PixelLayout LAYOUT_1 			= new PixelLayout(1);
	public static final PixelLayout LAYOUT_2 			= new PixelLayout(2);
	public static final PixelLayout LAYOUT_3 			= new PixelLayout(3);
	public static final PixelLayout LAYOUT_4			= new PixelLayout(4);
	public static final PixelLayout DEFAULT			= LAYOUT_0;
	
	private PixelLayout(int id){
		super(id);
	}
	
	/**
	 * Only ids 1 and 2 map to their own constants; 0, 3, 4 and any other id yield LAYOUT_0, so
	 * LAYOUT_3 and LAYOUT_4 are never returned here.
	 */
	public static PixelLayout fromId(int id){
		PixelLayout result = null;
		switch(id){
		case 1 : result = LAYOUT_1; break;
		case 2 : result = LAYOUT_2; break;
		default : result = LAYOUT_0; 
		}
		return result;
	}
}
