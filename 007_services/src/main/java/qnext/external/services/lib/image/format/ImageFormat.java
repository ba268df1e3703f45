/*
 * Enumerates image formats by integer id and name and resolves file extensions or paths to a
 * format. The static block registers six file formats into two lookups, one keyed by bare name and
 * one by dotted name, plus an id-to-name table, then adds jpg and tif aliases. UNKNOWN, NONE, RAW,
 * PRIMARY and SECONDARY are never registered, so no extension resolves to them and UNKNOWN serves
 * only as the fallback.
 */
package qnext.external.services.lib.image.format;

import java.util.Hashtable;

import qnext.external.services.lib.util.lang.IntEnum;
import qnext.external.services.lib.util.lang.text.StringLookup;

public class ImageFormat 
extends IntEnum{
	private String name;
	
	public static final ImageFormat UNKNOWN		= new ImageFormat(0, "unknown");
	public static final ImageFormat NONE		= new ImageFormat(1, "none");
	public static final ImageFormat JPEG  		= new ImageFormat(2, "jpeg");
	public static final ImageFormat PNG	   	= new ImageFormat(3, "png");
	public static final ImageFormat TIFF    	= new ImageFormat(4, "tiff");
	public static final ImageFormat BMP		= new ImageFormat(5, "bmp");
	public static final ImageFormat TGA 		= new ImageFormat(6, "tga");
	public static final ImageFormat GIF 		= new ImageFormat(7, "gif");
	/** Output kinds of the image graph: decoded pixels, and encoded primary and secondary outputs. */
	public static final ImageFormat RAW 		= new ImageFormat(8, "raw");
	public static final ImageFormat PRIMARY 	= new ImageFormat(9, "primary");
	public static final ImageFormat SECONDARY 	= new ImageFormat(10, "secondary");
	
	public static final StringLookup extensionsByName	= new StringLookup();
	public static final StringLookup dottedExtensions		= new StringLookup();
	/**
	 * Maps Integer ids to names for registered formats only, ids 2 to 7; the aliases add no
	 * entries.
	 */
	public static final Hashtable namesById		= new Hashtable();
	
	private static void putExtension(StringLookup map, ImageFormat format){
		map.put(format.getName(), format);
	}
	
	private static void putDottedExtension(StringLookup map, ImageFormat format){
		map.put("." + format.getName(), format);
	}
	
	private static void register(ImageFormat format){
		putExtension(extensionsByName, format);
		putDottedExtension(dottedExtensions, format);		
		namesById.put(new Integer(format.getId()), format.getName());
	}

	static{
		register(JPEG);
		register(PNG);
		register(TIFF);
		register(BMP);
		register(GIF);
		register(TGA);
		// add common alternattive extensions
		extensionsByName.put("jpg", JPEG);
		dottedExtensions.put(".jpg", JPEG);
		extensionsByName.put("tif", TIFF);
		dottedExtensions.put(".tif", TIFF);
	}
	public static ImageFormat fromExtension(String extension){
		// Tried first on the dotted keys with EXACT_MATCH and IGNORE_CASE, so ".JPG" finds JPEG
		// through the ".jpg" alias.
		Object result = dottedExtensions.find(extension, StringLookup.EXACT_MATCH|StringLookup.IGNORE_CASE, 0, false);
		if (null == result){
			// An extension given without its dot misses the dotted keys and is retried on the bare
			// names with the same flags.
			result = extensionsByName.find(extension, StringLookup.EXACT_MATCH|StringLookup.IGNORE_CASE, 0, false);
			if (null == result){
				// Last resort drops EXACT_MATCH and searches the bare names with IGNORE_CASE
				// alone.
				result = extensionsByName.find(extension, StringLookup.IGNORE_CASE, 0, false);
			}
		}		
		return (result != null) ? (ImageFormat)result : UNKNOWN; 
	}
	
	/**
	 * The format of the extension of a file path, UNKNOWN if it has none.
	 */
	public static ImageFormat fromPath(String path){
		int dot = path.lastIndexOf('.');
		// "photo.final.PNG" splits at the last dot into ".PNG"; a trailing dot passes just "." and
		// a null path throws NullPointerException.
		return (dot < 0) ? UNKNOWN : fromExtension(path.substring(dot));
	}
	
	private ImageFormat(int id, String name){
		super(id);
		this.name = name;
	}

	public String getName(){return name;}
}
