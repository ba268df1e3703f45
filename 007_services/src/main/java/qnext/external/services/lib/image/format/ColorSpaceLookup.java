/*
 * Translates between java.awt BufferedImage type codes and ColorSpace constants through two
 * hand-filled maps built at class load. The maps are not inverses: forImageType turns
 * TYPE_BYTE_INDEXED into BINARY_8, while imageTypeOf turns BINARY_1, BINARY_4 and BINARY_8 all
 * into TYPE_BYTE_INDEXED, and SPACE_5, SPACE_7 and NONE all into TYPE_CUSTOM.
 */
package qnext.external.services.lib.image.format;

import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * Facilitates mapping between image types and color formats
 */
public class ColorSpaceLookup  {
	/**
	 * Keys are Integer-boxed BufferedImage type codes.
	 */
	private static final HashMap colorSpaceByType = new HashMap();
	/**
	 * Covers only the constants listed below; SPACE_10 through SPACE_19 have no entry.
	 */
	private static final HashMap typeByColorSpace = new HashMap();
	
	static{
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_3BYTE_BGR), 	ColorSpace.SPACE_6);
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_4BYTE_ABGR), 		ColorSpace.SPACE_1);
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_BYTE_GRAY), 		ColorSpace.SPACE_8);
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_BYTE_INDEXED), 	ColorSpace.BINARY_8);
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_CUSTOM), 		ColorSpace.NONE);
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_INT_ARGB_PRE), 	ColorSpace.SPACE_2);
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_INT_BGR), 	ColorSpace.SPACE_3);
		colorSpaceByType.put(new Integer(BufferedImage.TYPE_INT_RGB),	ColorSpace.SPACE_4);
		typeByColorSpace.put(ColorSpace.SPACE_1, new Integer(BufferedImage.TYPE_4BYTE_ABGR));
		typeByColorSpace.put(ColorSpace.SPACE_2, new Integer(BufferedImage.TYPE_INT_ARGB_PRE));
		typeByColorSpace.put(ColorSpace.SPACE_6, new Integer(BufferedImage.TYPE_3BYTE_BGR));
		typeByColorSpace.put(ColorSpace.BINARY_1, new Integer(BufferedImage.TYPE_BYTE_INDEXED));
		typeByColorSpace.put(ColorSpace.BINARY_4, new Integer(BufferedImage.TYPE_BYTE_INDEXED));
		typeByColorSpace.put(ColorSpace.BINARY_8, new Integer(BufferedImage.TYPE_BYTE_INDEXED));
		
		typeByColorSpace.put(ColorSpace.SPACE_5, new Integer(BufferedImage.TYPE_CUSTOM));
		typeByColorSpace.put(ColorSpace.SPACE_8, new Integer(BufferedImage.TYPE_BYTE_GRAY));
		typeByColorSpace.put(ColorSpace.SPACE_7, new Integer(BufferedImage.TYPE_CUSTOM));
		typeByColorSpace.put(ColorSpace.NONE, new Integer(BufferedImage.TYPE_CUSTOM));
		typeByColorSpace.put(ColorSpace.SPACE_3, new Integer(BufferedImage.TYPE_INT_BGR));
		typeByColorSpace.put(ColorSpace.SPACE_4, new Integer(BufferedImage.TYPE_INT_RGB));
	}
	
	public static ColorSpace forImageType(int bufferedImageType){		
		// A type code with no entry, such as TYPE_INT_ARGB, falls back to NONE rather than null.
		ColorSpace type = ((ColorSpace)colorSpaceByType.get(new Integer(bufferedImageType)));
		if (null == type){
			type = ColorSpace.NONE;
		}
		return type;
	}
	
	public static ColorSpace forImage(BufferedImage image){
		// A null image throws NullPointerException from getType.
		return forImageType(image.getType());
	}
	
	public static int imageTypeOf(ColorSpace format){
		// For a color space with no entry the map returns null and intValue throws
		// NullPointerException.
		return ((Integer)typeByColorSpace.get(format)).intValue();
	}	
}
