/*
 * Describes one input to the native image processor: a file name, a byte array or an int array,
 * with optional size, color space, compression format, in-place mode and palette. Each constructor
 * fills one source kind and tags it in dataBufferType. JniGraphImage.getInputType reads that tag
 * to pick the native input type, and the whole object is handed to the native side. All getters
 * except getDataBufferType and getSize are package-private, for the nipl classes.
 */
package qnext.external.services.lib.image.nipl;

import java.awt.Dimension;

import qnext.external.services.lib.util.lang.IntEnum;
import qnext.external.services.lib.image.format.ColorSpace;
import qnext.external.services.lib.image.format.ImageFormat;

public class ImageSource extends NativeObject {
	/**
	 * These fill constants double as the source-kind tag: FILL_PATTERN marks a file, FILL_NONE a
	 * byte array and FILL_SOLID an int array.
	 */
	final static int FILL_NONE = 0;
	final static int FILL_SOLID = 1;
	final static int FILL_PATTERN = 2;
	final static int ALIGN_LEFT = 0;
	final static int ALIGN_RIGHT = 1;
	
	protected final static int STATE_IDLE = 0;
	protected final static int STATE_BUSY = 1;
	protected final static int STATE_DONE = 2;
	
    private volatile int inputID = 0;

    // file name
    private volatile String fileName;

    // image buffer
    private volatile byte[] imageBufferB;
    /**
     * Only the int-array constructors set this, and it stays null for other sources, just as
     * imageBufferB stays null for int sources.
     */
    private volatile int[] imageBufferI;
    private volatile int dataBufferType;
    
    // size of image
    private volatile Dimension size;

    // color space
    private volatile int eColorSpace;
    
    // compression type
    private volatile int eTypeCompress = ImageFormat.JPEG.getValue();

    // in-place style
    private volatile int inOutPlace = InOutPlace.IN_PLACE.getValue();

    // palette
    private volatile int[] paletteI;

    /**
     * Integer-valued in-place modes, 0 and 1, handed to native code through getInOutPlace.
     */
    public static class InOutPlace extends IntEnum {
            private InOutPlace( int val ) {
                    super( val );
            }
            public static final InOutPlace IN_PLACE = new InOutPlace( 0 );
            public static final InOutPlace OUT_OF_PLACE = new InOutPlace( 1 );
    }
    
    public static class PaddingMode extends IntEnum {
    		private PaddingMode( int val ) {
    			super( val );
    		}
    		public static final PaddingMode PAD_NONE = new PaddingMode( 0 );
    		public static final PaddingMode PAD_LEFT = new PaddingMode( 1 );
    		public static final PaddingMode PAD_RIGHT = new PaddingMode( 2 );
    }

    // file
    public ImageSource(int inputId, String fileName, ImageFormat eTypeCompress, InOutPlace inOutPlace) {
        // File source: buffers and size stay null and the color space is DEFAULT, and the
        // FILL_PATTERN tag makes getInputType choose its file type.
        inputID = inputId;
        this.fileName = fileName;
        imageBufferB = null;
        size = null;
        eColorSpace = ColorSpace.DEFAULT.getValue();
        this.eTypeCompress = eTypeCompress.getValue();
        this.inOutPlace = inOutPlace.getValue();
        dataBufferType = FILL_PATTERN;
    }

    // byte buffers
    public ImageSource(int inputId, byte[] imageBuffers, ImageFormat eTypeCompress, InOutPlace inOutPlace) {
        // Byte-array source in the given format; size stays null, so getInputType picks its
        // null-size type.
        inputID = inputId;
        fileName = null;
        imageBufferB = imageBuffers;
        size = null;
        eColorSpace = ColorSpace.DEFAULT.getValue();
        this.eTypeCompress = eTypeCompress.getValue();
        this.inOutPlace = inOutPlace.getValue();
        dataBufferType = FILL_NONE;
    }

    // byte buffers with size info
    public ImageSource(int inputId, byte[] imageBuffers, Dimension size, ColorSpace eColorSpace, InOutPlace inOutPlace) {
        // Raw byte pixels with a known size and color space; a non-null size makes getInputType
        // pick its buffer type, while a null size would fall into the null-size case.
        inputID = inputId;
        fileName = null;
        imageBufferB = imageBuffers;
        this.size = size;
        this.eColorSpace = eColorSpace.getValue();
        this.eTypeCompress = ImageFormat.RAW.getValue();
        this.inOutPlace = inOutPlace.getValue();
        dataBufferType = FILL_NONE;
    }

    // int buffers.
    public ImageSource(int inputId, int[] imageBuffers, ImageFormat eTypeCompress, InOutPlace inOutPlace) {
        // Int-array source with no size; like the byte form it maps to the null-size type,
        // differing only in the FILL_SOLID tag and the buffer field it fills.
        inputID = inputId;
        fileName = null;
        imageBufferI = imageBuffers;
        size = null;
        eColorSpace = ColorSpace.DEFAULT.getValue();
        this.eTypeCompress = eTypeCompress.getValue();
        this.inOutPlace = inOutPlace.getValue();
        dataBufferType = FILL_SOLID;
    }

    // int buffers with size info.
    public ImageSource(int inputId, int[] imageBuffers, Dimension size, ColorSpace eColorSpace, InOutPlace inOutPlace) {
        // Raw int pixels with a size and color space; compression is forced to RAW whatever the
        // data holds.
        inputID = inputId;
        fileName = null;
        imageBufferI = imageBuffers;
        this.size = size;
        this.eColorSpace = eColorSpace.getValue();
        this.eTypeCompress = ImageFormat.RAW.getValue();
        this.inOutPlace = inOutPlace.getValue();
        dataBufferType = FILL_SOLID;
    }

    /**
     * Stored by reference; the palette stays null unless this is called.
     */
    public void setPalette(int[] paletteI) {
        this.paletteI = paletteI;
    }
    
	public int getDataBufferType() {
		return dataBufferType;
	}

	public Dimension getSize() {
		return size;
	}

	int getInputId() {
        return inputID;
    }

    String getFileName() {
        return fileName;
    }

    byte[] getImageBufferB() {
        return imageBufferB;
    }

    int[] getImageBufferI() {
        return imageBufferI;
    }

    int getColorSpace() {
        return eColorSpace;
    }

    int getCompressType() {
        return eTypeCompress;
    }

    int getInOutPlace() {
        return inOutPlace;
    }

    int[] getPalette() {
        return paletteI;
    }
    
    @Override
    public void destroy() {
    	// Drops the references so the arrays can be collected; inputID, the format values and the
    	// tag stay readable.
    	size = null;
        fileName = null;
        imageBufferB = null;
        imageBufferI = null;
        paletteI = null;	
    }
}
