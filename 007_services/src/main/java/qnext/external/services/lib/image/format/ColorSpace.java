/*
 * Defines a fixed set of color space constants, each pairing an integer id with a bit count, and
 * keeps a Vector registry that turns an id back into its constant. The static block fills the
 * registry in declaration order through register, and fromId and idOf read it; the registry is
 * only complete once class initialization has run that block.
 */
package qnext.external.services.lib.image.format;

import java.util.Vector;

import qnext.external.services.lib.util.lang.IntEnum;

/**
 * Internal color format type
 */

public class ColorSpace
extends IntEnum{	
	/**
	 * The second constructor argument is stored as the bit count, so NONE reports 0 bits and
	 * SPACE_17 reports 48.
	 */
	public static final ColorSpace NONE  		= new ColorSpace(0, 0);
	public static final ColorSpace SPACE_1	  	= new ColorSpace(1, 32);
	public static final ColorSpace SPACE_2  	= new ColorSpace(2, 32);
	public static final ColorSpace SPACE_3  	= new ColorSpace(3, 32);
	public static final ColorSpace SPACE_4  	= new ColorSpace(4, 32);
	public static final ColorSpace SPACE_5   = new ColorSpace(5, 32);
	public static final ColorSpace SPACE_6   = new ColorSpace(6, 24);
	public static final ColorSpace SPACE_7  	= new ColorSpace(7, 24);
	public static final ColorSpace SPACE_8  	= new ColorSpace(8, 8);
	public static final ColorSpace BINARY_1 	= new ColorSpace(9, 1);	
	public static final ColorSpace BINARY_4 	= new ColorSpace(9, 4);
	public static final ColorSpace BINARY_8 	= new ColorSpace(9, 8);
	public static final ColorSpace SPACE_10  	= new ColorSpace(10, 8);
	public static final ColorSpace SPACE_11 	= new ColorSpace(11, 8);
	public static final ColorSpace SPACE_12  	= new ColorSpace(12, 8);
	public static final ColorSpace SPACE_13 	= new ColorSpace(13, 8);
	public static final ColorSpace SPACE_14  	= new ColorSpace(14, 32);
	public static final ColorSpace SPACE_15 	= new ColorSpace(15, 32);
	public static final ColorSpace SPACE_16 	= new ColorSpace(16, 32);
	public static final ColorSpace SPACE_17 	= new ColorSpace(17, 48);
	public static final ColorSpace SPACE_18 	= new ColorSpace(18, 24);
	public static final ColorSpace SPACE_19  	= new ColorSpace(19, 16);
	public static final ColorSpace DEFAULT		= NONE;
	
	/**
	 * Registry whose index is meant to match each constant's id; slots may hold null padding.
	 */
	private static final Vector COLOR_SPACES = new Vector();
	private static void register(ColorSpace format){
		int id = format.getId();
		// setSize pads with nulls so that index id exists, then add inserts at id and shifts later
		// entries up; registering NONE into the empty Vector gives [null] and then [NONE, null].
		if (id > COLOR_SPACES.size() - 1)COLOR_SPACES.setSize(id+1);
		COLOR_SPACES.add(id, format);
	}
	static { /** NEVER REMOVE OR MODIFY !!! */
		register(NONE);
		register(SPACE_1);  
		register(SPACE_2);  
		register(SPACE_3);  
		register(SPACE_4);  
		register(SPACE_5);
		register(SPACE_6);  
		register(SPACE_7);  
		register(SPACE_8);  
		// All three BINARY constants insert at index 9, each pushing the previous one up, so after
		// this block fromId(9) returns BINARY_8.
		register(BINARY_1);
		register(BINARY_4);
		register(BINARY_8);
		register(SPACE_10); 
		register(SPACE_11); 
		register(SPACE_12); 
		register(SPACE_13); 
		register(SPACE_14); 
		register(SPACE_15); 
		register(SPACE_16); 
		register(SPACE_17); 
		register(SPACE_18); 
		register(SPACE_19); 
	}	
	
	private ColorSpace(final int id, int bitCount){
		super(id);
		this.bitCount =  bitCount;
	}
	
	private int bitCount;
	public int getBitCount(){
		return bitCount;
	}
	public static ColorSpace fromId(int id){
		// Vector.get throws ArrayIndexOutOfBoundsException for a negative id or one past the end.
		return (ColorSpace)COLOR_SPACES.get(id);
	}
	public static int idOf(ColorSpace format){
		return COLOR_SPACES.indexOf(format);
	}
	public String toString(){
		return "NiplColorFormat: " + getId() +  " "+ bitCount;
	}
}
