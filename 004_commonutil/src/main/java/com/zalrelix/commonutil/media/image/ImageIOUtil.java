/*
 * Reads images from files or byte arrays through javax.imageio and writes them back out,
 * optionally scaled, cropped and shrunk under a byte limit. Every read path ends in loadImage or
 * readInfo. Both try the available readers in turn, with the custom GIF reader first, and
 * loadImage returns either an ImageMultiFrame of Frame objects or, when the caller allows it and
 * the image already meets the read parameters, only an ImageInfo. Every write path first turns its
 * Image, Icon or ImageMultiFrame into an ImageMultiFrame with toMultiFrame, then calls
 * writeFrames, which converts each frame to a color model the target format accepts and carries
 * GIF timing, offsets, loop count and background through image metadata. writeScaled repeats
 * scale-and-write with shrinking target sizes until the output fits the limit. The static
 * initialiser registers the delegating GIF writer and reader when the class is loaded, before any
 * of these methods can run.
 */
package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.codec.xml.XmlDomUtil;
import com.zalrelix.commonutil.codec.xml.XmlExceptionInterpret;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.io.base.IOExceptionEx;
import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.commonutil.lang.base.BitUtil;
import com.zalrelix.commonutil.lang.string.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Image IO util. Load and save images with scaling and crop support.
 */
public final class ImageIOUtil
{
    // Constants -------------------------
    
    private static final ILogger LOG = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();
    /**
     * Both flags are static final and read once at class initialisation, so changing the logger's
     * level or tags later does not switch the image tracing below on or off.
     */
    private static final boolean INFO_ENABLED = LOG.canLogInfo("Image");
    /**
     * Metadata trees are dumped only when info logging is on and the "ImageLogMetaInfo" tag, whose
     * default is false, is set.
     */
    private static final boolean META_LOG_ENABLED = INFO_ENABLED && LOG.getTag("ImageLogMetaInfo", false);

    /** Divisor of allowed scale range for scale steps on save. */
    private static final int STEP_DIVISOR = 5;

    /** Minimum scale step when change size on save */
    private static final int MIN_STEP = 1;
    
    /** Allow skip of image load if only image info is needed. */
    private static final boolean SKIP_ENABLED = true;

    /**
     * The kind strings tag the three accepted input types. toMultiFrame checks the runtime type
     * against them and uses them as the message of the NullPointerException for a null input.
     */
    private static final String KIND_ICON = "icon";
    private static final String KIND_IMAGE = "image";
    private static final String KIND_MULTI_FRAME = "multi-frame image";

    /**
     * The target kind decides whether writeImpl and writeScaledImpl use the caller's File or
     * create their own ByteArrayOutputStream; any other value raises IllegalStateException.
     */
    private static final String TARGET_BYTE = "byte";
    private static final String TARGET_FILE = "file";

    /**
     * Tag passed with every log call in this class.
     */
    private static final String TAG = "Image";

    // Static ----------------------------
    
    /** Register custom GIF writer and reader. */
    static
    {
        // The GIF writer is registered only when ImageConversion.registerGifWriter is set and no
        // installed writer already lists GIF. Any failure is logged, so class initialisation still
        // completes.
        if (ImageConversion.registerGifWriter)
        {
            try 
            { 
                if (false == getListFormatWrite().contains(ImageFormat.GIF))
                {
                        IIORegistry reg = IIORegistry.getDefaultInstance();
                        // registerServiceProvider adds the provider to the JVM-wide default
                        // registry, so the writer is visible to every ImageIO user in the process,
                        // not only to this class.
                        reg.registerServiceProvider(new DelegatingGifWriterSpi());

                        if (INFO_ENABLED) LOG.traceInfo(TAG, "Registered GIF custom writer");
                }
            }
            catch(Throwable th) { LOG.traceWarn(TAG, "Cannot register GIF writer:", th); } 
        }

        // The reader is registered unless the "ImageRegisterGifReader" tag is turned off, and its
        // default is on. Unlike the writer, it is added even when a GIF reader already exists;
        // readerIterator then puts readers of class DelegatingGifReader ahead of the rest.
        if (LOG.getTag("ImageRegisterGifReader", true))
        {
            IIORegistry reg = IIORegistry.getDefaultInstance();
            try
            {
                reg.registerServiceProvider(new DelegatingGifReaderSpi());

                if (INFO_ENABLED) LOG.traceInfo(TAG, "Registered GIF custom reader");
            }
            catch(Throwable ex) { LOG.traceWarn(TAG, "Cannot register GIF reader:", ex); }
        }
    }
    
    // Constructor -----------------------
    private ImageIOUtil()
    { 
        // Only static methods
    }

    // Methods ---------------------------

	public static final Set<ImageFormat> getListFormatRead()
    { 
        // Built again on each call from ImageIO's current reader names, so formats registered
        // later are included.
        return listFormats(false); 
    }

	/**
	 * Same as getListFormatRead but for writer names. The static initialiser uses it to check
	 * whether a GIF writer is already installed.
	 */
	public static final Set<ImageFormat> getListFormatWrite()
    { 
        return listFormats(true); 
    }

    /** Calculate sub-sampling dilution of files. */
    public static final int calcSubsampling(int desired, int out)
    {
        // Returns the read step at which out samples span desired source pixels, never below 1.
        // Example: desired=100 and out=10 give (100 - 1) / (10 - 1) = 11; out=1 gives 100; out=200
        // gives 1.
        int skip;
        if (out > desired) 
        {
            skip = 1;
        }
        else if (out == 1) 
        {
            skip = desired;
        }
        else
        {
            skip = (desired - 1) / (out - 1);
        }
        // A zero or negative quotient, such as out=0 giving (desired - 1) / -1, is raised to 1.
        return (skip >= 1 ? skip : 1);
    }

    /**
     * Returns ImageIO's readers for the stream, reordered so that loadImage and readInfo try
     * DelegatingGifReader instances first. A null stream is rejected at once.
     */
    private static final Iterator<ImageReader> readerIterator(ImageInputStream iis)
    {
        if (null == iis ) throw new NullPointerException("iis");
        
        Iterator<ImageReader> iter =  ImageIO.getImageReaders(iis);

        // An empty iterator is returned as it is, and callers then report that no loader was
        // found.
        if (false == iter.hasNext()) return iter;

        LinkedList<ImageReader> list = new LinkedList<ImageReader>();
        while(iter.hasNext())
        {
            ImageReader r = iter.next();
            // Readers of exactly class DelegatingGifReader go to the front, subclasses do not. Prepending reverses
            // the order among them; all other readers keep ImageIO's order.
            if (r.getClass().equals(DelegatingGifReader.class))
                list.add(0, r);
            else
                list.add(r);
        }

        iter = list.iterator();

        return iter;
    }

    
    /** Load first frame of image into memory with specified quality params. */
    public static final BufferedImage readSingle(File fileIn, ImageParamRead readParams) throws IOException, IllegalArgumentException, NullPointerException
    {
        // Passes true as the frame limit, so loadImage decodes only frame 0 even for animated
        // input. Because skipping is allowed, the result is null when readParams let the image be
        // used as it is.
        if (null == fileIn) throw new NullPointerException("fileIn");

        return loadSingle(fileIn, true, readParams, null);
    }

    /** Load first frame of image from bytes with specified quality params. */
    public static final BufferedImage readSingle(byte[] dataIn, ImageParamRead readParams) throws IOException, NullPointerException, IllegalArgumentException
    {
        if (null == dataIn) throw new NullPointerException("data");

        return loadSingle(dataIn, true, readParams, null);
    }

    /** Load image into memory with specified quality params. */
    public static final ImageMultiFrame readMultiple(File fileIn, ImageParamRead readParams) throws IOException, NullPointerException, IllegalArgumentException
    {
        // Returns null instead of frames when loadImage only reports an ImageInfo, which happens
        // when readParams let the image be used as it is.
        if (null == fileIn) throw new NullPointerException("fileIn");

        return loadMultiple(fileIn, readParams, null);
    }

    /** Load image from bytes with specified quality params. */
    public static final ImageMultiFrame readMultiple(byte[] dataIn, ImageParamRead readParams) throws IOException, IllegalArgumentException
    {
        if (null == dataIn) throw new NullPointerException("data");

        return loadMultiple(dataIn, readParams, null);
    }

    /** Read multi-frame image from file */
    public static final Icon read(File fileIn, ImageParamRead readParams) throws IOException
    {
        if (null == fileIn) throw new NullPointerException("fileIn");

        // A skipped load gives null here as well, so callers must handle a null Icon.
        ImageMultiFrame imageMulti = loadMultiple(fileIn, readParams, null);

        return null != imageMulti ? imageMulti.toIcon() : null;
    }

    /** Read multi-frame image from byte data */
    public static final Icon read(byte[] dataIn, ImageParamRead readParams) throws IOException
    {
        // Same as the File version: a skipped load yields a null Icon.
        if (null == dataIn) throw new NullPointerException("data");

        ImageMultiFrame imageMulti = loadMultiple(dataIn, readParams, null);
        return null != imageMulti ? imageMulti.toIcon() : null;
    }

    /** Save loaded image info file with specified quality parameters.
     * If no quality parameters is used (i.e. just write out of image) use {@link #write(Image, File, ImageFormat)}.
     * @param imageIn in image
     * @param fileOut file to save image
     * @param paramWrite write params for image
     * @exception NullPointerException if <code>imageIn</code> or <code>fileOut</code> or <code>paramWrite</code> == null
     * @return status of write operation.
     */
    public static ImageStoredFile writeToFile(Image imageIn, File fileOut, ImageParamWrite paramWrite) throws IOException, NullPointerException, IllegalArgumentException
    {
        // For the file target writeImpl builds an ImageStoredFile through wrapStored, so the cast
        // holds. The stored file may differ from fileOut when an extension was added.
        Object result = writeImpl(imageIn, KIND_IMAGE, fileOut, TARGET_FILE, paramWrite);

        return (ImageStoredFile)result;
    }

    /** Store icon to file. See remarks in {@link #writeToFile(Image, File, ImageParamWrite)} */
    public static final ImageStoredFile writeToFile(Icon iconIn, File fileOut, ImageParamWrite paramWrite) throws IOException
    {
        Object result = writeImpl(iconIn, KIND_ICON, fileOut, TARGET_FILE, paramWrite);

        return (ImageStoredFile)result;
    }

    /** Write multi-frame image. See remarks in {@link #writeToFile(Image, File, ImageParamWrite)} */
    public static ImageStoredFile writeToFile(ImageMultiFrame imageIn, File fileOut, ImageParamWrite paramWrite) throws IOException
    {
        Object result = writeImpl(imageIn,  KIND_MULTI_FRAME, fileOut, TARGET_FILE, paramWrite);

        return (ImageStoredFile)result;
    }

    /** Write args into file. Args is wrapped into {@link ImageParamWrite} with no quality params, just to select <code>formatOut</code>.
     * @param imageIn in image
     * @param fileOut file to save image
     * @param formatOut output image format
     */
    public static void write(Image imageIn, File fileOut, ImageFormat formatOut) throws IOException, NullPointerException, IllegalArgumentException
    {
        // The wrapper parameter is built from formatOut alone, so only what that one-argument
        // constructor sets applies to the write.
        writeToFile(imageIn, fileOut, new ImageParamWrite(formatOut));
    }

    /** Store image to byte. */
    public static ImageStoredByte writeToByte(Image imageIn, ImageParamWrite paramWrite) throws IOException, NullPointerException, IllegalArgumentException
    {
        // With the byte target writeImpl creates its own ByteArrayOutputStream, and wrapStored
        // copies its contents into the returned ImageStoredByte.
        Object result = writeImpl(imageIn, KIND_IMAGE, null, TARGET_BYTE, paramWrite);

        return (ImageStoredByte)result;
    }

    /** Store icon to bytes */
    public static ImageStoredByte writeToByte(Icon iconIn, ImageParamWrite paramWrite) throws IOException
    {
        Object result = writeImpl(iconIn, KIND_ICON, null, TARGET_BYTE, paramWrite);

        return (ImageStoredByte)result;
    }

    /** Write multi-frame image to bytes. */
    public static ImageStoredByte writeToByte(ImageMultiFrame imageIn, ImageParamWrite paramWrite) throws IOException
    {
        Object result = writeImpl(imageIn,  KIND_MULTI_FRAME, null, TARGET_BYTE, paramWrite);

        return (ImageStoredByte)result;
    }

    /**
     * Store scaled image to file.
     * @param imageIn in image
     * @param fileOut output file
     * @param paramScale scale params to crop and alloc image in file
     * @param paramWrite write params
     * @param sizeDataFileMax max acceptable bytes if > 0, otherwise is omitted
     * @return image save info in target format
     * @exception NullPointerException if <code>imageIn</code> or <code>fileOut</code> or <code>paramScale</code> or <code>paramWrite</code> == null
     * @exception ImageInvalidException if cannot fit image into max size. 
     */
    public static final ImageStoredFile writeScaledToFile(Image imageIn, File fileOut, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataFileMax) throws NullPointerException, IOException
    {
        // A sizeDataFileMax of zero or less turns the byte limit off, so the image is scaled once
        // to paramScale and written.
        Object result = writeScaledImpl(imageIn, KIND_IMAGE, fileOut, TARGET_FILE, paramScale, paramWrite, sizeDataFileMax);

        return (ImageStoredFile)result;
    }

    /** Scale down image. See remarks in {@link #writeScaledToFile(Image, File, ImageParamScale, ImageParamWrite, int)} */
    public static final ImageStoredFile writeScaledToFile(Icon iconIn, File fileOut, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataFileMax) throws IOException
    {
        Object result = writeScaledImpl(iconIn, KIND_ICON, fileOut, TARGET_FILE, paramScale, paramWrite, sizeDataFileMax);

        return (ImageStoredFile)result;
    }

    /** Store scaled image. See remarks in {@link #writeScaledToFile(Image, File, ImageParamScale, ImageParamWrite, int)} */
    public static final ImageStoredFile writeScaledToFile(ImageMultiFrame imageIn, File fileOut, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataFileMax) throws IOException
    {
        Object result = writeScaledImpl(imageIn, KIND_MULTI_FRAME, fileOut, TARGET_FILE, paramScale, paramWrite, sizeDataFileMax);

        return (ImageStoredFile)result;
    }

    /** Store scaled image to byte array.
     * @param imageIn in image
     * @param paramScale scale params
     * @param paramWrite write parameters
     * @param sizeDataMax max acceptable bytes if > 0, otherwise is omitted
     * @return stored image
     * @exception NullPointerException if <code>imageIn</code> or <code>paramScale</code> or <code>paramWrite</code> == null
     * @exception ImageInvalidException if cannot fit image into max size
     */
    public static final ImageStoredByte writeScaledToByte(Image imageIn, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataMax) throws NullPointerException, IOException
    {
        // The returned bytes come from the last write that fitted the limit; rejected attempts
        // were cleared from the buffer before the next try.
        Object result = writeScaledImpl(imageIn, KIND_IMAGE, null, TARGET_BYTE, paramScale, paramWrite, sizeDataMax);

        return (ImageStoredByte)result;
    }

    /** See remarks in  {@link #writeScaledToByte(Image, ImageParamScale, ImageParamWrite, int)} */
    public static ImageStoredByte writeScaledToByte(Icon iconIn, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataMax) throws IOException
    {
        Object result = writeScaledImpl(iconIn, KIND_ICON, null, TARGET_BYTE, paramScale, paramWrite, sizeDataMax);
        
        return (ImageStoredByte)result;
    }

    /** Store multi-frame image. See remarks in {@link #writeScaledToByte(Image, ImageParamScale, ImageParamWrite, int)} */
    public static final ImageStoredByte writeScaledToByte(ImageMultiFrame imageIn, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataMax) throws NullPointerException, IOException
    {
        Object result = writeScaledImpl(imageIn, KIND_MULTI_FRAME, null, TARGET_BYTE, paramScale, paramWrite, sizeDataMax);

        return (ImageStoredByte)result;
    }


    /** Load image data and store it again in desired format. If loading can be skipped then the input data is returned. */
    public static final ImageStoredByte rewriteByte(byte[] dataIn, ImageParamRead paramRead, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataOutMax) throws IOException, NullPointerException, IllegalArgumentException
    {
        if (null == dataIn) throw new NullPointerException("dataIn");
        
        if (null == paramWrite) throw new NullPointerException("paramWrite");
        
        // Parameter combinations are checked before any data is read, so inconsistent settings
        // fail with IllegalArgumentException without touching the image.
        if (null != paramRead)
        {
            if (null != paramScale)
            {
                // The read's preferred width and height must lie inside paramScale's range.
                if (false == paramScale.isInRange(paramRead.getWidthPref(), paramRead.getHeightPref()))
                throw new IllegalArgumentException("Invalid read parameters out of scale range: " + paramRead + '/' + paramScale);
            }
            
            Set<ImageFormat> setSkipFormat = paramRead.getListFormatSkip();
            // When the read parameters name formats that may pass through unloaded, at least one
            // of them must be a write format, because a skipped load returns dataIn unchanged in
            // its source format.
            if (null != setSkipFormat && false == paramWrite.isOneFormatDesired(setSkipFormat))
            {
                throw new IllegalArgumentException( DbgEx.toString("Skip format list does not contains write format " + paramWrite, setSkipFormat, 0));
            }    
        }

        // Without a scale there is nothing to shrink, so a byte limit cannot be kept and is
        // rejected.
        if (null == paramScale && sizeDataOutMax > 0)
            throw new IllegalArgumentException("Max size data cannot be determined if scale param is null");

        // Skipping is allowed only when there is no limit or the input is already below it.
        // Example: a limit of 50000 with 40000 input bytes allows a skip; 60000 input bytes force
        // a load and rewrite.
        boolean canSkip = (sizeDataOutMax <= 0 ) || sizeDataOutMax > dataIn.length;

        // One-element array used as an output parameter; loadImage stores the detected source
        // format in it.
        ImageFormat[] holdFormat = new ImageFormat[1];
        Object loaded = loadImage(dataIn, false, canSkip, paramRead, paramScale, holdFormat);

        ImageStoredByte result;
        if (loaded instanceof ImageMultiFrame)
        {
            ImageMultiFrame imageCur = (ImageMultiFrame)loaded;
            ImageParamWrite paramWriteEnf;
            // When the source format is acceptable for writing, it is moved to the front of a new
            // format set and the rest follow in their original order. Example: loaded PNG with
            // write set {JPEG, PNG, GIF} gives {PNG, JPEG, GIF}. Background, quality and extension
            // settings are copied unchanged.
            if (paramWrite.isFormatDesired(holdFormat[0]))
            {
                LinkedHashSet<ImageFormat> setFormat;
                {
                    ImageFormat formatCur = holdFormat[0];
                    Set<ImageFormat> setFormatBase = paramWrite.getListFormat();
                    setFormat = new LinkedHashSet<ImageFormat>();
                    setFormat.add(formatCur);
                    for(ImageFormat imgFmt : setFormatBase)
                        if (imgFmt != formatCur)
                            setFormat.add(imgFmt);
                }
                
                paramWriteEnf = new ImageParamWrite(setFormat, paramWrite.getColorBackForWrite(), paramWrite.getQuality(), paramWrite.shouldEnsureExtension());
            }
            else
                paramWriteEnf = paramWrite;

            // With a scale the image goes through the size-limited loop; without one it is written
            // once.
            if (null != paramScale)
                result = writeScaledToByte(imageCur, paramScale, paramWriteEnf, sizeDataOutMax);
            else
                result = writeToByte(imageCur, paramWriteEnf);
        }
        else
        {
            // Loading was skipped, so the result is built from the original bytes and the info
            // loadImage read from them.
            ImageInfo infoIn = (ImageInfo)loaded;
            result = new ImageStoredByte(dataIn, infoIn);
        }

        return result;
    }
    
    /** Read only image params without loading image data. 
     * @param flagRequest subset of flags in {@link ImageInfo}
     * @param fileIn load image info params
     * @exception NullPointerException if <code>fileIn</code> == null
     * @exception IllegalArgumentException if flagRequest is out of range
     */
    public static final ImageInfo getImageInfo(int flagRequest, File fileIn) throws IOException, IllegalArgumentException, NullPointerException
    {
        // Only the fields named by flagRequest are read; readInfo shows how each bit is filled.
        if (null == fileIn) throw new NullPointerException("fileIn");

        return readInfo(flagRequest, fileIn);
    }
    
    /** Read only image params from bytes */
    public static final ImageInfo getImageInfo(int flagRequest, byte[] dataIn) throws IOException, IllegalArgumentException, NullPointerException
    {
        if (null == dataIn) throw new NullPointerException("dataIn");

        return readInfo(flagRequest, dataIn);
    }

    /**
     * Returns the byte size of the source: the stream's length when it reports a positive value,
     * otherwise the File's length or the array's length. A failing length call is only logged.
     */
    private static final long streamLength(ImageInputStream iis, Object in)
    {
        long sizeBytes = -1;
        
        try { sizeBytes = iis.length(); } catch(IOException ioe) { LOG.traceWarn(TAG, "Cannot get stream length of " + describeSource(in, false)); }
        // ImageInputStream.length() returns -1 when the length is unknown, which sends the code to
        // the fallback.
        if (sizeBytes <= 0)
        {
            if ( in instanceof File)
                sizeBytes = ((File)in).length();
            else
                sizeBytes = ((byte[])in).length;
        }
        
        return sizeBytes;
    }
    
    
    /** Load image source into memory. 
     * @param in in source. May be {@link java.io.File} or array of bytes (byte[]).
     * @param noMore2Frames if true, read only the first frame. 
     *         If false read frames defined in {@link ImageParamRead} or all of frames.
     * @param canSkip if true then loading may be skipped and only image info is returned
     * @param paramRead 
     * If null then load in best quality from source and constraints, defined in {@link ImageParamRead} will not be checked
     * @param paramScale if not null then loading is skipped only if image size is in its range
     * @param formatLoaded optional output parameter that stores loaded format
     * @return {@link ImageMultiFrame} or {@link ImageInfo} if loading was skipped
     */
    private static final Object loadImage(Object in, boolean noMore2Frames, boolean canSkip, ImageParamRead paramRead,  ImageParamScale paramScale, ImageFormat[] formatLoaded) throws IOException
    {
        ImageInputStream iis;

        // Only File and byte[] sources are accepted; anything else raises IllegalStateException.
        if (in instanceof File)
        {
            iis = ImageIO.createImageInputStream((File)in);
        }
        else if (in instanceof byte[])
        {
            byte[] dataIn = (byte[])in;
            iis = ImageIO.createImageInputStream(new ByteArrayInputStream(dataIn));
        }
        else
        {
            throw new IllegalStateException("Unexpected source: " + in);
        }
        
        // createImageInputStream returns null when no installed stream provider accepts the
        // source.
        if (null == iis)
            throw new ImageInvalidException("Cannot create image stream from " + describeSource(in, false));

        try
        {
            // Readers are tried in order and the first one that completes returns. A
            // RuntimeException or IOException from a reader is logged and the next reader is
            // tried. On the last reader it is rethrown, with runtime exceptions wrapped in
            // IOExceptionEx.
            Iterator<ImageReader> iterReaders = readerIterator(iis);
            int readersTested = 0;

            String formatNameFirst = null;
            while(iterReaders.hasNext())
            {
                ++readersTested;

                ImageReader reader = iterReaders.next();
                try
                {
                    String namePrefReader = reader.getFormatName();

                    // The first reader's format name is kept for the "Unsupported format" message
                    // raised when no reader returns.
                    if (null == formatNameFirst) formatNameFirst = namePrefReader;

                    // WBMP readers are passed over but still count in readersTested.
                    if ("wbmp".equals(namePrefReader)) continue; // Disable WBMP by default

                    final ImageFormat formatPref = ImageFormat.fromFormatOpt(namePrefReader);
                    // A format that ImageFormat does not know ends the whole load, because
                    // ImageInvalidException is rethrown without trying other readers.
                    if (formatPref == ImageFormat.UNKNOWN) throw new ImageInvalidException("Unknown format: " + namePrefReader);

                    try
                    {
                        // With seekForwardOnly false the reader can seek back to count frames and
                        // read each one by index. Metadata is kept because GIF timing, offsets and
                        // background are read from it.
                        reader.setInput(iis, false /* seekForwardOnly */, false /* ignoreMetadata */);
                        
                        final boolean isGIF = formatPref == ImageFormat.GIF;
                        
                        final int countImg; // Count of frames in image.
                        {
                            // getNumImages(true) scans the whole stream to count frames, so the
                            // maximum-frame check runs before any pixels are decoded.
                            countImg = reader.getNumImages(true);
                            final int countImgMax;
                            
                            if (null != paramRead && countImg > (countImgMax = paramRead.getCountFrameMax()))
                                 throw new ImageInvalidException("More frames " + countImg +   " than maximum " + countImgMax);                            
                        }

                        final int countImgPref;
                        final int iterBeg = 0; // first frame to load

                        // Frames to decode: 1 when only the first frame is wanted, otherwise the
                        // smaller of the actual count and paramRead's preferred count, otherwise
                        // all of them. Example: 12 frames with a preferred count of 5 decode
                        // frames 0..4.
                        if (noMore2Frames)
                        {
                            countImgPref = 1;
                        }
                        else if (null != paramRead)
                        {
                            countImgPref = (countImg > paramRead.getCountFramePref() ? paramRead.getCountFramePref() : countImg);
                        }
                        else
                            countImgPref = countImg;


                        // One slot per decoded frame. iterBeg is always 0, so a slot index equals
                        // its frame index.
                        Frame[] frames = new Frame[countImgPref - iterBeg];
                        int loopCount   = 0x0;
                        Color backColor = null;

                        // Only GIF input has a background color and a logical screen size; for
                        // other formats the canvas is frame 0's size.
                        if (isGIF)
                        {
                            backColor = readBackgroundColor(reader);
                            if (null == backColor && INFO_ENABLED)
                                LOG.traceInfo(TAG, "No meta information about the background color was found " + describeSource(in, true));
                        }
                        // Every frame below is read with this one default read param.
                        // paramRead.calculateSubsampling may set its subsampling, so all frames
                        // are decoded with the same step.
                        final ImageReadParam readParamDef = reader.getDefaultReadParam();
                        final Dimension screenBox; // Write box size.
                        if (isGIF)
                        {
                            screenBox = readGifScreenSize(reader);
                        }
                        else
                            screenBox = new Dimension(reader.getWidth(0), reader.getHeight(0));
                                             
                        // dim starts as the screen size and is reduced below when subsampling
                        // applies; it becomes the size of the returned ImageMultiFrame.
                        final Dimension dim = new Dimension(screenBox); // Image size after subsampling.
                                                
                        if (null != screenBox && null != paramRead)
                        {
                            // Verify dimensions before reading image
                            paramRead.checkInMaxSize(screenBox.width, screenBox.height);

                            // calculateSubsampling reports whether it set a subsampling step on
                            // readParamDef. True means the frames will be decoded smaller than the
                            // screen size.
                            boolean skipEnabled = paramRead.calculateSubsampling(screenBox.width, screenBox.height, readParamDef);

                            if (skipEnabled)
                            {
                                // Ceiling division of the pixels after the offset by the step.
                                // Example: width 100, offset 0 and step 3 give (100 - 0 + 3 - 1) /
                                // 3 = 34 columns.
                                dim.width  = ((screenBox.width  - readParamDef.getSubsamplingXOffset() + readParamDef.getSourceXSubsampling() - 1) 
                                                / readParamDef.getSourceXSubsampling() );
                                dim.height = ((screenBox.height - readParamDef.getSubsamplingYOffset() + readParamDef.getSourceYSubsampling() - 1) 
                                                / readParamDef.getSourceYSubsampling());
                            }


                            // Only info is returned when no subsampling is needed, the caller
                            // permits a skip, paramRead accepts the size, frame count and format
                            // as they are, and the size lies within any scale range. Nothing is
                            // decoded in that case.
                            if (false == skipEnabled && canSkip && paramRead.canSkipRead(screenBox.width, screenBox.height, countImg, formatPref) && (null == paramScale || paramScale.isInRange(screenBox.width, screenBox.height)))
                            {
                                // Image can be used as it is, return only its info
                                long sizeBytes = streamLength(iis, in);
                                // Flag value 15 marks all four info fields, bits 1, 2, 4 and 8, as
                                // filled. The size is the undecoded screen size, and the byte
                                // length comes from streamLength.
                                ImageInfo imageInfo = new ImageInfo(15, 
                                                         formatPref, screenBox.width, screenBox.height, countImg, sizeBytes);
                                                         
                                if (INFO_ENABLED) LOG.traceInfo(TAG, "Skip loading of " + imageInfo + " from " + describeSource(in, true));
                                if (null != formatLoaded) formatLoaded[0] = formatPref;
                                return imageInfo;
                            }
                        }
                                                
                        // Each frame's own size is checked against paramRead's maximum before it
                        // is decoded.
                        for(int iterImg = iterBeg ; iterImg < countImgPref ; ++iterImg)
                        {
                            int w = reader.getWidth(iterImg);
                            int h = reader.getHeight(iterImg);
                            if (null != paramRead) paramRead.checkInMaxSize(w, h);
                            
                            final BufferedImage biFrame = reader.read(iterImg, readParamDef);
                            
                            if (null != paramRead) paramRead.checkInMaxSize(w, h);
                            
                            if (INFO_ENABLED) LOG.traceInfo(TAG, "Loaded frame " + iterImg + (iterImg > 0 ? "" : " from: " + describeSource(in, true)) + 
                                    "\n\tParams: sizeIn=" + w + 'x' + h + (null!= paramRead ?  (", " + paramRead) : "") + ", subsampling=" + readParamDef.getSourceXSubsampling() + 'x' +  readParamDef.getSourceYSubsampling() + 
                                    "\n\tReal: " + biFrame.getWidth() + 'x' + biFrame.getHeight() + " type=" + biFrame.getType() + " CM=" + biFrame.getColorModel());

                            // The subsampling steps are passed so that createFrame can shrink the
                            // GIF offsets to match the decoded pixels.
                            frames[iterImg] = createFrame(reader, iterImg, biFrame, readParamDef.getSourceXSubsampling(), readParamDef.getSourceYSubsampling(), screenBox);

                            // The loop count is read from frame 0's metadata only.
                            if (isGIF && iterImg == 0)
                            {
                                loopCount = readLoopCount(reader.getImageMetadata(iterImg));
                            }
                        }
                        // formatLoaded is set only on success; after an exception the caller's
                        // slot keeps its earlier value.
                        if (null != formatLoaded) formatLoaded[0] = formatPref;
                        return new ImageMultiFrame(frames, dim.width, dim.height, loopCount, backColor);
                    }
                    finally
                    {
                        // Each reader is disposed after its attempt, whether the attempt succeeded
                        // or failed.
                        reader.dispose();
                    }
                }
                catch(RuntimeException ex)
                {
                    // Runtime failures on the last reader are wrapped and rethrown; on earlier
                    // readers they are logged and the loop moves on.
                    if (false == iterReaders.hasNext()) throw new IOExceptionEx(ex);
                    LOG.traceWarn(TAG, "Image load failed with " + reader + " from: " + describeSource(in, false), ex);
                }
                catch(ImageInvalidException iie) { throw iie; } // Do not try other readers
                catch(IOException  ioe) 
                { 
                    if (false == iterReaders.hasNext()) throw ioe;
                    LOG.traceWarn(TAG, "Image load failed with " + reader + " from: " + describeSource(in, false), ioe);
                }
            }
            // The loop ends without a result only when there is no reader, or when the last reader
            // was passed over as WBMP. These throws pick a message according to what was seen.
            if (readersTested <= 0)
                throw new ImageInvalidException("No image loader for " + describeSource(in, false));
                
            if (null != formatNameFirst) 
            {
                throw new ImageInvalidException("Unsupported format " + formatNameFirst + ". Tested loaders: " + readersTested);
            }

            throw new ImageInvalidException("No image loader (Tested: " + readersTested + ") for data:" + describeSource(in, false));
        }
        finally
        {
            // The input stream is closed on every path, including the early return with info only.
            StreamUtil.close(iis);
        }
    }

    /**
     * Loads the preferred frames with skipping allowed, and returns null when only info came back.
     */
    private static final ImageMultiFrame loadMultiple(Object in, ImageParamRead paramRead, ImageParamScale paramScale) throws IOException, IllegalArgumentException
    {
        Object loaded = loadImage(in, false, true, paramRead, paramScale, null);

        return loaded instanceof ImageMultiFrame ? (ImageMultiFrame)loaded : null;
    }

    /**
     * Load first image frame 
     * @param paramRead if not null then image params are checked against specified ranges
     */
    private static final BufferedImage loadSingle(Object in, boolean lastFrame, ImageParamRead paramRead, ImageParamScale paramScale) throws IOException, IllegalArgumentException
    {
        // lastFrame is passed as noMore2Frames, so true restricts decoding to frame 0, whose image
        // is returned.
        Object loaded = loadImage(in, lastFrame, true, paramRead, paramScale, null);

        return loaded instanceof ImageMultiFrame ? ((ImageMultiFrame)loaded).getFrame(0).getImage() : null;
    }

    /** Read loop count for gif from the NETSCAPE application extension. **/
    private static int readLoopCount( IIOMetadata imageMetadata )
    {
        if (null == imageMetadata) throw new NullPointerException("imageMetadata");

        // 0 is returned when no NETSCAPE extension with the expected payload is present.
        int loopContinuously = 0x0;

        IIOMetadataNode root = (IIOMetadataNode) imageMetadata.getAsTree("javax_imageio_gif_image_1.0");
        // getElementsByTagName searches the whole tree, and only the first ApplicationExtensions
        // node is used.
        IIOMetadataNode applicationExtensionsNode = (IIOMetadataNode) root.getElementsByTagName("ApplicationExtensions").item(0);

        if ( applicationExtensionsNode == null ) return loopContinuously;

        NodeList children = applicationExtensionsNode.getChildNodes();

        for ( int ii = 0, len = children.getLength(); ii < len; ii++ )
        {
            IIOMetadataNode nodeItem = (IIOMetadataNode) children.item(ii);
            String applicationID = nodeItem.getAttribute("applicationID");
            // Only children whose application ID starts with NETSCAPE are considered.
            if ( applicationID.length() == 0 || !StringUtil.isStartWith(applicationID, "NETSCAPE", true) ){
                continue;
            }
            Object userObject = nodeItem.getUserObject();
            if ( userObject == null || false == userObject instanceof byte[] ){
                continue;
            }
            byte[] objectData = (byte[]) userObject;
            // The payload must be exactly 3 bytes with a first byte of 1; other payloads under the
            // same ID are ignored.
            if ( objectData.length != 3 || objectData[0] != 1 ){
                continue;
            }

            // Bytes 1 and 2 form a little-endian 16-bit count. Example: {1, 0x2C, 0x01} gives
            // 0x012C = 300. A later matching child overwrites an earlier one.
            loopContinuously = ((objectData[1] & 0xFF) | ((objectData[2] & 0xFF) << 8));
        }

        return loopContinuously;
    }
    
    /** Read background color from the GIF global color table. */
    private static Color readBackgroundColor(ImageReader reader) throws IOException {

        // null is returned for non-GIF stream metadata, for a missing global color table, or when
        // no entry's index matches backgroundColorIndex.
        Color backgroundColor = null;

        // And does it looks like it's a GIF 

        IIOMetadata metaData = reader.getStreamMetadata();
        if(metaData != null
            && "javax_imageio_gif_stream_1.0".equals( metaData.getNativeMetadataFormatName() ))
         {
             IIOMetadataNode globalRoot = (IIOMetadataNode)
                 metaData.getAsTree("javax_imageio_gif_stream_1.0");

             if ( META_LOG_ENABLED ) LOG.traceInfo(TAG, DbgEx.toString("Meta global", globalRoot, 0));
            
             if ( globalRoot.getElementsByTagName("GlobalColorTable").getLength()
                  == 0 )
                   return null;

             IIOMetadataNode globalColorTable = (IIOMetadataNode)
             globalRoot.getElementsByTagName( "GlobalColorTable" ).item( 0 );
             if ( globalColorTable!=null ) {

                 String bgIndex = globalColorTable.getAttribute( "backgroundColorIndex" );
                 IIOMetadataNode colorEntry = (IIOMetadataNode)
                     globalColorTable.getFirstChild();
                 while ( colorEntry!=null ) {
                     // Index attributes are compared as strings, so a backgroundColorIndex of "5"
                     // matches the entry whose index is "5".
                     if ( colorEntry.getAttribute("index").equals(bgIndex) ) {

                         // parseInt throws NumberFormatException on a malformed component, and
                         // loadImage handles it like any other runtime failure of the reader.
                         int red   = Integer.parseInt(colorEntry.getAttribute("red")); 
                         int green = Integer.parseInt(colorEntry.getAttribute("green")); 
                         int blue  = Integer.parseInt(colorEntry.getAttribute("blue")); 

                         backgroundColor = new Color( red, green, blue );
                         break;
                     }
                     colorEntry = (IIOMetadataNode) colorEntry.getNextSibling();
                 }
             }
         }

        return backgroundColor;
    }
    
    /**
     * Returns the GIF logical screen width and height from the stream metadata. Missing metadata,
     * a different native format or a missing LogicalScreenDescriptor raise ImageInvalidException,
     * so loadImage and readInfo try no other reader.
     */
    private static Dimension readGifScreenSize(ImageReader reader) throws IOException 
    {

        // And does it looks like it's a GIF
        IIOMetadata metaData =  reader.getStreamMetadata();
        if (null == metaData) throw new ImageInvalidException("No global metadata");
        
        String metaFormat = metaData.getNativeMetadataFormatName();
        
        if (false == "javax_imageio_gif_stream_1.0".equals(metaFormat)) throw new ImageInvalidException("Invalid global metadata name " + metaFormat);
        
        IIOMetadataNode globalRoot = (IIOMetadataNode) metaData.getAsTree("javax_imageio_gif_stream_1.0");
        NodeList screenNodes = globalRoot.getElementsByTagName("LogicalScreenDescriptor");
        if (screenNodes.getLength() <= 0) throw new ImageInvalidException("No LogicalScreenDescriptor in metadata");
        
        IIOMetadataNode screenDescriptor = (IIOMetadataNode) screenNodes.item(0);
        NamedNodeMap attrs = screenDescriptor.getAttributes();
        
        try
        {
            // Interpretation failures from XmlDomUtil are rethrown as IOExceptionEx.
            int width  = XmlDomUtil.getInt(attrs, "logicalScreenWidth");
            int height = XmlDomUtil.getInt(attrs, "logicalScreenHeight");
            return new Dimension(width, height);
        }
        catch (XmlExceptionInterpret e) { throw new IOExceptionEx(e); }
    }

    /**
     * Builds a Frame for one decoded image. For GIF it reads delay, disposal and position from the
     * frame metadata, keeps the frame inside globalBox and scales the position by the subsampling
     * steps. Other formats get the 20 ms delay, zero offsets and the default disposal.
     */
    private static Frame createFrame( ImageReader imageReader, int frameNumber, BufferedImage image, float scaleX, float scaleY, Dimension globalBox) throws IOException 
    {

        boolean isGif = imageReader.getFormatName().equalsIgnoreCase("gif");

        // Delays are kept in milliseconds, while GIF delayTime is in hundredths of a second, hence
        // the factor 10 below.
        int delay = 20; // Minimum frame delay
    
        int offsetX = 0;
        int offsetY = 0;
        Frame.Disposal disposalMethod = Frame.DEFAULT_DISPOSAL;

        if ( isGif ) {
        
            IIOMetadata metaData = imageReader.getImageMetadata(frameNumber);
            if ( metaData == null ) 
                LOG.traceWarn(TAG, "Cannot read metadata for frame with index " + frameNumber);
            else
            {
                IIOMetadataNode root = (IIOMetadataNode) metaData.getAsTree("javax_imageio_gif_image_1.0");
                
                if (META_LOG_ENABLED) LOG.traceInfo(TAG, DbgEx.toString("Meta of image " + frameNumber  , root, 0));
                NodeList gceNodeList = root.getElementsByTagName( "GraphicControlExtension" );

                if ( gceNodeList != null && gceNodeList.getLength() > 0 ) 
                {
                    IIOMetadataNode gceNode  = (IIOMetadataNode) gceNodeList.item(0);
                    final NamedNodeMap gceNodes = gceNode.getAttributes();
                    final int delayTime = 10 * XmlDomUtil.getInt( gceNodes, "delayTime", 0 );
                    // Delays under 20 ms are raised to 20. Example: delayTime 5 gives 50 ms;
                    // delayTime 1 gives 10 ms, which becomes 20; a missing delayTime counts as 0
                    // and also becomes 20.
                    delay = ( delayTime >= delay ? delayTime : delay );
                    disposalMethod = Frame.Disposal.disposalForString(XmlDomUtil.getStr ( gceNodes, "disposalMethod", null ));
                }
                
                // <!ELEMENT "ImageDescriptor" EMPTY>
                // <!ATTLIST "ImageDescriptor"
                //	imageLeftPosition CDATA   #REQUIRED
                //	imageTopPosition    CDATA   #REQUIRED
                //	imageWidth          CDATA   #REQUIRED
                //	imageHeight         CDATA   #REQUIRED
                //	interlaceFlag       CDATA   #REQUIRED >
                
                NodeList nodeDescriptors = root.getElementsByTagName("ImageDescriptor");
                if (null != nodeDescriptors && nodeDescriptors.getLength() != 0)
                {
                    IIOMetadataNode nodeDescriptor = (IIOMetadataNode) nodeDescriptors.item(0);
                    NamedNodeMap attrs = nodeDescriptor.getAttributes();
                    
                    // Missing position attributes keep the zero offsets.
                    offsetX = XmlDomUtil.getInt(attrs, "imageLeftPosition", offsetX);
                    offsetY = XmlDomUtil.getInt(attrs, "imageTopPosition",  offsetY);
                }
            } 
            // Now check if image goes outside of logical screen
            int w = imageReader.getWidth(frameNumber);
            int h = imageReader.getHeight(frameNumber);
            
            // A frame larger than the logical screen in either dimension is rejected; a frame that
            // overflows only because of its position is moved back inside.
            if (w > globalBox.width || h > globalBox.height) 
                throw new ImageInvalidException(w, h, globalBox.width, globalBox.height, "Frame " + frameNumber + " too big");
               
            if (offsetX + w > globalBox.width) {
                LOG.traceWarn(TAG, "Frame " + frameNumber + " offsetX=" + offsetX + "+width=" + w + " bigger than global width=" + globalBox.width);
                // Example: screen width 100 and frame width 40 at offset 80 overflow by 20, so the
                // offset becomes 100 - 40 = 60.
                offsetX = globalBox.width - w;
            }
            if (offsetY + h > globalBox.height)
            {
                LOG.traceWarn(TAG, "Frame " + frameNumber + " offsetY=" + offsetY + "+height=" + h + " bigger than global height=" + globalBox.height);
                offsetY = globalBox.height - h;
            }
        }
        
        // Offsets are in source pixels and are divided by the subsampling step, and the int cast
        // truncates. Example: offset 60 with step 3 becomes 20, and offset 61 with step 2 becomes
        // 30.
        Frame frame = new Frame(image, delay, (int) (offsetX / scaleX), (int) (offsetY / scaleY), disposalMethod);
        
        return frame;
    }

    /** Describe image source provider for log. If represent binary data it should be abbreviated. */
    private static final String describeSource(Object in, boolean isload)
    {
        String desc;
        // Files are described by their path and other objects by toString; byte arrays follow the
        // rules below.
        if (in instanceof File)
            desc = "File='" + in + '\'';
        else if (in instanceof byte[])
        {
            // Descriptions outside loading always include a DbgEx dump, with
            // ImageConversion.traceDataBytes as its length argument, or 32 when it is not positive.
            if (false == isload)
            {
                desc = DbgEx.toString("Data:", (byte[]) in,0, ImageConversion.traceDataBytes > 0  ? ImageConversion.traceDataBytes  : 32, 0, true);   
            }
            else if (false == INFO_ENABLED || false == ImageConversion.traceDataBytes > 0)
            {
                // Short form that gives only the array length. It is used while loading unless
                // info logging is on and traceDataBytes is positive.
                byte[] data = (byte[])in;
                desc = "Data=" + data.length + " bytes";
            }
            else
                desc = DbgEx.toString("Data:", (byte[]) in,0, ImageConversion.traceDataBytes, 0, true);
        }
        else
            desc = "Unknown: " + in;
        
        return desc;
    }

    /**
     * Turns on explicit compression with the first compression type the writer offers and the
     * given quality. Nothing changes when quality is null, the format is BMP, the writer cannot
     * compress, or it lists no types. Any exception while setting is logged, and the write then
     * uses the writer's defaults.
     */
    private static final void applyQuality(ImageFormat formatOut, Float quality, ImageWriteParam ioParam)
    {
        if (null == quality) return;

        if (formatOut == ImageFormat.BMP)
        {
            if (INFO_ENABLED) LOG.traceInfo(TAG, "Skip quality for format: " + formatOut);
            return;
        }

        if (false == ioParam.canWriteCompressed())
        {
            if (INFO_ENABLED) LOG.traceInfo(TAG, "Cannot use quality, because compressed write is not allowed for " + formatOut);
            return;
        }

        // setCompressionQuality throws IllegalArgumentException for values outside 0..1, and the
        // catch below turns that into a warning.
        float q = quality; // unbox
        try
        {
            final String[] comprTypes = ioParam.getCompressionTypes();
            if (null == comprTypes || comprTypes.length <= 0)
            {
                if (INFO_ENABLED) LOG.traceInfo(TAG, "No compression types defined for " + formatOut);
                return;
            }

            // Every case, including JPEG, BMP and the default, runs the same block, so the first
            // offered compression type is used for all formats.
            switch(formatOut)
            {
                case JPEG:
                case BMP:
                default:
                {
                    String compressionStr = comprTypes[0];
                    ioParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    ioParam.setCompressionType(compressionStr);
                    ioParam.setCompressionQuality(q);
                }
            }
        }
        catch(Exception ex) { com.zalrelix.commonutil.dev.CommonUtilLog.getLogger().traceWarn(TAG, ex); }
    }

    /** 
     * Writes the prepared multi frame image into the output. The image format is defined in the imageformat.
     */
    private static ImageInfo writeFrames(ImageMultiFrame image, Object out, ImageFormat formatOut, Color backForWrite, Float quality) throws IOException
    {
        // All three arguments are required. out is a File or an OutputStream that
        // createImageOutputStream can wrap.
        if (image == null ) 
            throw new NullPointerException("image");
        if (out == null )
            throw new NullPointerException("output");
        if (null == formatOut)
            throw new NullPointerException("format");
        
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        if (null == ios) throw new IOException("Cannot create image output stream: " + describeSource(out, false));

        // Only the first writer for the format is used. When there is none, the stream is closed
        // here because the try/finally below is not yet active.
        Iterator<ImageWriter> imageWriters = writersFor(formatOut);

        if ( false == imageWriters.hasNext())
        {
            StreamUtil.close(ios);
            throw new IOException("No writers found for format: " + formatOut);
        }

        ImageWriter imageWriter = imageWriters.next();
        int countFrame = image.getCountFrame();
        // Frames are written as a sequence only when the format supports several frames, there is
        // more than one frame and, checked below, the writer can write sequences. Otherwise only
        // frame 0 is written.
        boolean writeSequence = formatOut.isSupportMultiFrame() && countFrame > 1;

        try 
        {
            imageWriter.setOutput(ios);

            ImageWriteParam ioParam = imageWriter.getDefaultWriteParam();
            applyQuality(formatOut, quality, ioParam);

            IIOMetadata streamMetadata = null;
            
            // For GIF the stream metadata carries the logical screen size and, when the image has
            // one, a global background table. Other formats write no stream metadata.
            if (formatOut == ImageFormat.GIF) 
            {
                streamMetadata = imageWriter.getDefaultStreamMetadata(ioParam);
                if ( null != image.getBackground() )
                {
                     setGlobalBackground(streamMetadata, image);
                }
                setScreenSize(streamMetadata, image);
            }
            
            if (writeSequence && imageWriter.canWriteSequence()) 
            {
                // prepareWriteSequence, then writeToSequence for each frame, then endWriteSequence
                // must be called in this order on the same writer.
                imageWriter.prepareWriteSequence(streamMetadata);

                String dimInfo = null;
                for (int nImage = 0; nImage < countFrame; ++nImage) 
                {
                    IIOMetadata imageMetadata = null;
                    if (formatOut == ImageFormat.GIF) 
                    {
                        // Per-frame GIF metadata carries offset, delay and disposal, plus the loop
                        // count on frame 0.
                        imageMetadata = buildFrameMetadata(image, imageWriter, nImage);
                    }
                    BufferedImage imageFormat = convertForFormat(image.getFrame(nImage).getImage(), formatOut, backForWrite);

                    imageWriter.writeToSequence(new IIOImage(imageFormat, null, imageMetadata), ioParam);
                    // Only the first frame's dimensions are logged.
                    if (INFO_ENABLED && null == dimInfo)
                        dimInfo = imageFormat.getWidth() + "x" + imageFormat.getHeight() + " type=" + imageFormat.getType() + " CM=" + imageFormat.getColorModel();
                }
                imageWriter.endWriteSequence();
                
                if (INFO_ENABLED) LOG.traceInfo(TAG, "Wrote multi-frame image in format " + formatOut + ": " + dimInfo);
            } 
            else 
            {
                if (countFrame > 1)
                {
                    if (INFO_ENABLED) LOG.traceWarn(TAG, "Cannot write image with " + countFrame + " frames to " + formatOut); 
                    // countFrame is reset so that the returned ImageInfo reports the single frame
                    // actually written.
                    countFrame = 1;
                }
                BufferedImage imageFormat = convertForFormat(image.getFrame(0).getImage(), formatOut, backForWrite);
                
                imageWriter.write(streamMetadata, new IIOImage(imageFormat, null, null), ioParam);
                if (INFO_ENABLED) LOG.traceInfo(TAG, "Wrote image in format " + formatOut + ": " + imageFormat.getWidth() + 'x' + imageFormat.getHeight() + " type=" + imageFormat.getType() + " CM=" + imageFormat.getColorModel());
            }
            // Flushing before length() makes the reported size include every written byte.
            ios.flush();

            long sizeBytes = ios.length();
            
            // The info reports the multi-frame canvas size, not the size of the converted frame.
            ImageInfo infoOut = new ImageInfo(15, formatOut, image.getWidth() , image.getHeight(), countFrame, sizeBytes);

            return infoOut;
        } 
        finally 
        {
            // The writer is disposed and the stream closed even when writing fails.
            imageWriter.dispose();
            StreamUtil.close(ios);
        }
    }
    

    /**
     * Shared body of writeToFile and writeToByte. It wraps the input, picks the output format from
     * paramWrite for this image, prepares the target, adjusts a file extension, writes, and wraps
     * the result.
     */
    private static ImageStored writeImpl(Object imageIn, String kindIn, Object fileObj, String targetKind, ImageParamWrite paramWrite) throws IOException
    {
        ImageMultiFrame imageMulti = toMultiFrame(imageIn, kindIn, paramWrite);
        
        ImageFormat formatOut = paramWrite.getFormatPrefFor(imageMulti);

        if (targetKind.equals(TARGET_BYTE))
        {
            // Callers pass null for the byte target because the buffer is created here.
            if (null != fileObj) throw new IllegalStateException();
            fileObj = new ByteArrayOutputStream();
        }
        else if (targetKind.equals(TARGET_FILE))
        {
            if (null == fileObj) throw new NullPointerException("file");

            if (false == fileObj instanceof File) throw new IllegalStateException();
        }
        else
            throw new IllegalStateException();

        // ensureExtension may return a different File, and both the write and the returned result
        // use that one.
        fileObj = ensureExtension(fileObj, formatOut, paramWrite);

        ImageInfo infoOut = writeFrames(imageMulti, fileObj, formatOut, paramWrite.getColorBackForWrite(), paramWrite.getQuality());
        ImageStored objOut = wrapStored(fileObj, infoOut);

        return objOut;
    }

    /**
     * Passes frame nImage together with the image's loop count and frame count to
     * createFrameMetadata.
     */
    private static IIOMetadata buildFrameMetadata(ImageMultiFrame image, ImageWriter imageWriter, int nImage) throws IIOInvalidTreeException 
    {
        return createFrameMetadata(image.getFrame(nImage), imageWriter, nImage, image.getLoopCount(), image.getCountFrame());
    }

    /**
     * Starts from the writer's default GIF image metadata for the frame's image type, then
     * overwrites position, delay and disposal. The loop extension is added to frame 0 only, and
     * only when there are several frames.
     */
    private static IIOMetadata createFrameMetadata(Frame frame, ImageWriter imageWriter, int nImage, int loopCount, int countFrame) throws IIOInvalidTreeException 
    {
        IIOMetadata imageMetadata = imageWriter.getDefaultImageMetadata(new ImageTypeSpecifier(frame.getImage()), null);
        IIOMetadataNode rootNode  = (IIOMetadataNode) imageMetadata.getAsTree("javax_imageio_gif_image_1.0");

        NodeList nodeList = rootNode.getElementsByTagName("ImageDescriptor");
        if (nodeList.getLength() != 0) 
        {
            IIOMetadataNode imgDescriptorNode = (IIOMetadataNode) nodeList.item(0);
            imgDescriptorNode.setAttribute("imageLeftPosition", Integer.toString(frame.getOffsetX()));
            imgDescriptorNode.setAttribute("imageTopPosition",  Integer.toString(frame.getOffsetY()));
        }

        nodeList = rootNode.getElementsByTagName( "GraphicControlExtension" );
        if (nodeList.getLength() != 0) 
        {
            IIOMetadataNode graphicsControlNode = (IIOMetadataNode) nodeList.item(0);
            // Converts milliseconds back to hundredths with truncation, the inverse of the factor
            // 10 in createFrame. Example: 50 ms gives 5 and 25 ms gives 2.
            graphicsControlNode.setAttribute("delayTime",      Integer.toString(frame.getDelay() / 10));
            graphicsControlNode.setAttribute("disposalMethod", frame.getDisposalMethod().getDisposalName());
        }
        if ( nImage == 0 && countFrame > 1 ) {
            appendLoopExtension( loopCount, rootNode );
        }
        // The tree from getAsTree is a separate DOM, so the edits reach the metadata only through
        // setFromTree.
        imageMetadata.setFromTree("javax_imageio_gif_image_1.0", rootNode);

        return imageMetadata;
    }

    /**
     * Sets the GIF logical screen to the multi-frame canvas size; other metadata formats are left
     * as they are.
     */
    private static void setScreenSize(IIOMetadata metadata, ImageMultiFrame imageMulti) throws IOException 
    {
        if (metadata != null && "javax_imageio_gif_stream_1.0".equals(metadata.getNativeMetadataFormatName() )) 
        {
            IIOMetadataNode rootNode = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList nodeList = rootNode.getElementsByTagName("LogicalScreenDescriptor");
            if (nodeList.getLength() != 0) {
                IIOMetadataNode screenDescriptorNode = (IIOMetadataNode) nodeList.item(0);
                screenDescriptorNode.setAttribute("logicalScreenWidth",  Integer.toString(imageMulti.getWidth()));
                screenDescriptorNode.setAttribute("logicalScreenHeight", Integer.toString(imageMulti.getHeight()));
            }
            metadata.setFromTree("javax_imageio_gif_stream_1.0", rootNode);
        }
    }

    /**
     * Adds a NETSCAPE 2.0 application extension whose 3-byte payload is the inverse of
     * readLoopCount. Example: 300 becomes {1, 0x2C, 0x01}. Only the low 16 bits of the count are
     * kept.
     */
    private static void appendLoopExtension(int loopContinuously, IIOMetadataNode rootNode ) 
    {
        IIOMetadataNode appEntensionsNode = new IIOMetadataNode("ApplicationExtensions");
        IIOMetadataNode child = new IIOMetadataNode("ApplicationExtension");
        child.setAttribute("applicationID", "NETSCAPE");
        child.setAttribute("authenticationCode", "2.0");      

        byte[] userObject = new byte[3];
        userObject[0] = (byte) 1;
        userObject[1] = (byte) (loopContinuously & 0xFF);
        userObject[2] = (byte) ((loopContinuously >> 8) & 0xFF);

        child.setUserObject( userObject );

        appEntensionsNode.appendChild( child );
        rootNode.appendChild( appEntensionsNode );
    }

    /**
     * Adds a two-entry global color table. Index 0 holds the image background and is marked as the
     * background index; index 1 holds a darker shade of it. writeFrames calls this only when the
     * image has a background.
     */
    private static void setGlobalBackground( IIOMetadata metadata, ImageMultiFrame image ) throws IOException 
    {
        Color backgroundColor = image.getBackground();
            
        if (metadata != null 
            && "javax_imageio_gif_stream_1.0".equals( metadata.getNativeMetadataFormatName() ))
        {
            IIOMetadataNode rootNode = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_stream_1.0");
            IIOMetadataNode colorNode = new IIOMetadataNode("GlobalColorTable");
            colorNode.setAttribute("sizeOfGlobalColorTable", "2");
            colorNode.setAttribute("backgroundColorIndex",   "0");
            colorNode.setAttribute("sortFlag",               "FALSE");
            
            IIOMetadataNode nonPixelNode = new IIOMetadataNode("ColorTableEntry");
            nonPixelNode.setAttribute("index", "0");
            nonPixelNode.setAttribute("red",   Integer.toString(backgroundColor.getRed()));
            nonPixelNode.setAttribute("green", Integer.toString(backgroundColor.getGreen()));
            nonPixelNode.setAttribute("blue",  Integer.toString(backgroundColor.getBlue()));
            
            Color pixelColor = backgroundColor.darker();
            IIOMetadataNode pixelNode = new IIOMetadataNode("ColorTableEntry");
            pixelNode.setAttribute("index", "1");
            pixelNode.setAttribute("red",   Integer.toString(pixelColor.getRed()));
            pixelNode.setAttribute("green", Integer.toString(pixelColor.getGreen()));
            pixelNode.setAttribute("blue",  Integer.toString(pixelColor.getBlue()));

            colorNode.appendChild(nonPixelNode);
            colorNode.appendChild(pixelNode);
            
            rootNode.appendChild(colorNode);

            metadata.setFromTree("javax_imageio_gif_stream_1.0", rootNode);
        }
        else
        {
           LOG.traceWarn(TAG, "No stream metadata was found!");
        }
    }

    /**
     * Looks up writers by the ImageFormat's format name; an empty iterator means no writer exists
     * for it.
     */
    private static Iterator<ImageWriter> writersFor(ImageFormat format) 
    {

        return ImageIO.getImageWritersByFormatName(format.getFormat());
    }

    /** Convert image to format. */
    private static final BufferedImage convertForFormat(Image image, ImageFormat formatOut, Color back)
    {
        if (null == image) throw new NullPointerException("image");
        if (null == formatOut) throw new NullPointerException("formatOut");
        // UNKNOWN has no writer, so it is rejected before any conversion.
        if (formatOut == ImageFormat.UNKNOWN) throw new IllegalArgumentException("Cannot use format for output: " + formatOut);

        // Every format starts from the result of ImageConversion.toBufferedImage(image, back, true).
        BufferedImage imageOut = ImageConversion.toBufferedImage(image, back, true);
                
        ColorModel cm = imageOut.getColorModel();

        switch(formatOut)
        {
            case JPEG:
            {
                boolean convert = false;
                // JPEG output must have no alpha and at most 8 bits per band; either condition
                // triggers a redraw.
                if ((ImageUtil.hasAlpha(cm))) convert = true;
                else
                {
                    SampleModel sm = imageOut.getRaster().getSampleModel();
                    int band = sm.getNumBands();

                    for(int i = 0 ; i < band ; ++i)
                    {
                        if (sm.getSampleSize(i) > 8)
                        {
                            convert = true;
                            break;
                        }
                    }    
                }

                if (convert)
                {
                    if (INFO_ENABLED) LOG.traceWarn(TAG, "Cannot save JPEG in color model: " + cm);
                    // Indexed images are redrawn as TYPE_BYTE_INDEXED and all others as
                    // TYPE_3BYTE_BGR, with back passed as the background color.
                    int typeTarget = cm instanceof IndexColorModel ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_3BYTE_BGR;
                    imageOut = ImageConversion.drawScaled(imageOut, imageOut.getWidth(), imageOut.getHeight(), typeTarget, back);
                }

                break;
            }
            case BMP:
            {
                // BMP images are converted to an RGB type without alpha, then checked as PNG
                imageOut = ImageConversion.drawScaled(imageOut, imageOut.getWidth(), imageOut.getHeight(), BufferedImage.TYPE_3BYTE_BGR, back);
            }
            // Color models for which ImageConversion.isIndexedTranslucent(cm) holds are redrawn as
            // INT_ARGB with no back color, so alpha is kept.
            case PNG:
            {
                /* Convert color models that cannot be saved as PNG */
                if (ImageConversion.isIndexedTranslucent(cm))
                {
                    if (INFO_ENABLED) LOG.traceWarn(TAG, "Cannot save PNG in color model: " + cm);
                    imageOut = ImageConversion.drawScaled(imageOut, imageOut.getWidth(), imageOut.getHeight(), BufferedImage.TYPE_INT_ARGB, null);
                }

                break;
            }
            // Translucent images that are not indexed are redrawn as indexed over the back color,
            // but only when ImageConversion.gifIndexTranslucent is set.
            case GIF:
            {
                /* Convert translucent non-index color model images to index color model */
                if (ImageConversion.gifIndexTranslucent &&  Transparency.TRANSLUCENT == cm.getTransparency() && false == (cm instanceof IndexColorModel))
                {
                    if (INFO_ENABLED) LOG.traceWarn(TAG, "Cannot save GIF in color model: " + cm);
                    imageOut = ImageConversion.drawScaled(imageOut, imageOut.getWidth(), imageOut.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, back);
                }

                break;
            }
            // Other formats keep the ImageConversion result unchanged.
            default:
        }

        return imageOut;
    }
    
    /**
     * Writes one attempt with paramWrite's background and quality, then logs the canvas size
     * against the resulting byte count. writeScaled uses it for every try.
     */
    private static final ImageInfo writeLogged(ImageMultiFrame imageMed, Object fileOut, ImageFormat formatOut, ImageParamWrite paramWrite) throws IOException 
    {
        final ImageInfo imageWrite = writeFrames(imageMed, fileOut, formatOut, paramWrite.getColorBackForWrite(), paramWrite.getQuality());

        long sizeBytes = imageWrite.getLength();
        int wm = imageMed.getWidth();
        int hm = imageMed.getHeight();
        if (INFO_ENABLED) LOG.traceInfo(TAG, "Compress picture " + wm + 'x' + hm + " to " + sizeBytes + " bytes");

        return imageWrite;
    }


    /**
     * Only File outputs are changed, and only when paramWrite asks for it; streams pass through
     * untouched. A null output is rejected.
     */
    private static final Object ensureExtension(Object objOut, ImageFormat formatOut, ImageParamWrite paramWrite)
    {
        if (null == objOut) throw new NullPointerException("output");
        
        if (objOut instanceof File && paramWrite.shouldEnsureExtension())
        {
            File fileOut = (File)objOut;
            // addExtension returns the File to use, which may be fileOut itself when its extension
            // already fits.
            objOut = formatOut.addExtension(fileOut);
            if (INFO_ENABLED && false == fileOut.equals(objOut))
            {
                LOG.traceInfo(TAG, "Change file to ensure extension " + fileOut + "->" + objOut);
            }       
        }
        
        return objOut;
    }

    /** Store image, scaling it down step by step until its data fits into the maximum size. 
     * @param imageMulti in image
     * @param objOut file or byte array output stream
     * @param paramScale scale params
     * @param paramWrite write params
     * @param sizeDataMax max acceptable bytes if > 0, otherwise is omitted
     * @return stored image */ 
    private static final ImageStored writeScaled(ImageMultiFrame imageMulti, Object objOut, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataMax) throws NullPointerException, IOException
    {
        if (null == imageMulti) throw new NullPointerException("imageMulti");
        if (null == paramWrite) throw new NullPointerException("paramWrite");
        if (null == paramScale) throw new NullPointerException("paramScale");

        // A limit of 0 or less becomes Integer.MAX_VALUE, so the first write is accepted unless it
        // exceeds that size.
        int sizeBytesMax = sizeDataMax <= 0 ? Integer.MAX_VALUE : sizeDataMax;
        int wm1, hm1; // Size decrease per iteration

        {
            int xMax, xMin, xDiv;

            xMin = paramScale.widthOutMin;
            // The upper bound is capped at the image width, so steps are measured over the range
            // that is actually shrunk, never over an enlarged size.
            xMax = Math.min(paramScale.widthOutMax, imageMulti.getWidth()); // Do not upscale

            xDiv = STEP_DIVISOR;

            // Example: minimum 100, maximum 800 and width 1000 give (800 - 100) / 5 = 140 pixels
            // per pass; width 120 gives (120 - 100) / 5 = 4; a width below the minimum gives a
            // negative value, which MIN_STEP raises to 1.
            xMax -= xMin;
            xMax /= xDiv;

            if (xMax < MIN_STEP) xMax = MIN_STEP;
            wm1 = xMax;
        }

        int yMax, yMin, yDiv;
        {
            yMin = paramScale.heightOutMin;
            // Heights follow the same rule as widths.
            yMax = Math.min(paramScale.heightOutMax, imageMulti.getHeight());

            yDiv = STEP_DIVISOR;

            yMax -= yMin;
            yMax /= yDiv;
            if (yMax < MIN_STEP) yMax = MIN_STEP;
            hm1 = yMax;
        }

        // Byte size of the previous attempt, used to detect passes that did not shrink the output.
        long sizeBytesPrev = Long.MAX_VALUE;

        ImageInfo infoOut = null;
        Object fileOutRes = null;
        
        // Do not leave not used multiple frames
        {
            ImageFormat formatPref = paramWrite.getFormatPrefFor(imageMulti);
            // When the preferred format cannot hold several frames, the image is reduced with
            // createPartialImage(0, 1, 1) before scaling, so frames that cannot be written are not
            // scaled.
            if (false == formatPref.isSupportMultiFrame())
            {
                int countImg    = imageMulti.getCountFrame();
                
                if (countImg > 1) 
                {
                    imageMulti = imageMulti.createPartialImage(0, 1, 1);
                }
            }
        }
        
        ImageFormat formatOut = null;
        ImageParamScale paramScaleCur = paramScale;
        
        for(;;) 
        {
            // Each pass scales and crops the original image to the current bounds, not the
            // previous result, so quality loss does not build up across passes.
            ImageMultiFrame imageOut2 = ImageScaleCropUtil.scaleCropMultiple(imageMulti, paramScaleCur);

            // The format and the file extension are fixed on the first pass only, from the first
            // scaled image.
            if (null == formatOut)
            {
                formatOut = paramWrite.getFormatPrefFor(imageOut2);

                objOut = ensureExtension(objOut, formatOut, paramWrite);
            }

            infoOut = writeLogged(imageOut2, objOut, formatOut, paramWrite);

            fileOutRes = objOut;
            // A write within the limit ends the loop and keeps that output.
            if (infoOut.getLength() <= sizeBytesMax) break;
            // The buffer or file must be emptied, or the next attempt would append to or overlay
            // the rejected bytes.
            if (objOut instanceof ByteArrayOutputStream)
                ((ByteArrayOutputStream)objOut).reset();
            else if (objOut instanceof File)
                ((File)objOut).delete();

            // Width and height both at or below the minimum mean no smaller size can be tried.
            if (infoOut.getWidth() <= paramScale.widthOutMin
                &&  infoOut.getHeight() <= paramScale.heightOutMin)
            {
                // As a last attempt the same scaled image is written as JPEG, when JPEG is
                // acceptable and not already in use; success ends the loop.
                if (formatOut != ImageFormat.JPEG && paramWrite.isFormatDesired(ImageFormat.JPEG))
                {
                    formatOut = ImageFormat.JPEG;

                    objOut = ensureExtension(objOut, formatOut, paramWrite);
                    
                    infoOut = writeLogged(imageOut2, objOut, formatOut, paramWrite);

                    fileOutRes = objOut;

                    if (infoOut.getLength() <= sizeBytesMax) break;
                }

                // A file left by the failed attempt is deleted before the exception; a byte buffer
                // was already reset above.
                if (objOut instanceof File)
                {
                    File fileOut = (File)objOut;
                    if (false == fileOut.delete() && fileOut.exists()) LOG.traceWarn(TAG, "Cannot delete failed file: " + fileOut);
                }
                throw new ImageInvalidException("Cannot fit image into minimum size=" + paramScale.widthOutMin + 'x' + paramScale.heightOutMin
                    + " sizeCur=" + infoOut.getWidth() + 'x' + infoOut.getHeight()
                    + " dataMax=" + sizeBytesMax + " dataCur=" + infoOut.getLength());
            }
            // When this pass produced no fewer bytes than the previous one, both steps are
            // doubled, for example from 140x100 to 280x200.
            if (sizeBytesPrev <= infoOut.getLength())
            {
                if (INFO_ENABLED) LOG.traceWarn(TAG, "2 subsequent iterations not increase compression: " 
                        + infoOut.getLength() + ">="+ sizeBytesPrev + " sizeCur=" + infoOut.getWidth() + 'x' + infoOut.getHeight() 
                        + " dataMax="    + sizeBytesMax 
                        + " steps=" + wm1 + 'x' + hm1);

                wm1 *= 2;
                hm1 *= 2;
            }

            // Next bounds are the current size minus the steps, but not below the minimum.
            // Example: 800x600 with steps 140x100 gives 660x500, and 150x120 with a minimum of
            // 100x100 gives 100x100.
            int wo   = infoOut.getWidth() - wm1;
            int ho   = infoOut.getHeight() - hm1;
            wo   = Math.max(wo, paramScale.widthOutMin);
            ho   = Math.max(ho, paramScale.heightOutMin);
            sizeBytesPrev = infoOut.getLength();
            // The minimum, interpolation, alpha flag, back color and method are carried over; only
            // the maximum width and height change.
            paramScaleCur = new ImageParamScale(paramScale.widthOutMin, paramScale.heightOutMin, wo, ho,
                                                            paramScale.interpolation, paramScale.isPreserveAlpha, paramScale.colorBack, paramScale.method);
        }

        // fileOutRes holds the output of the accepted write, which may carry a changed extension.
        ImageStored objResult = wrapStored(fileOutRes, infoOut);

        return objResult;
    }

    /** Real impl of private scale write */
    private static final ImageStored writeScaledImpl(Object imageIn, String kindIn, Object fileObj, String targetKind, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataMax) throws NullPointerException, IOException 
    {
        // Shared body of the writeScaledTo methods. It checks the parameters, uses the caller's
        // File or a new buffer, wraps the input and runs writeScaled.
        if (null == paramScale) throw new NullPointerException("paramScale");
        if (null == paramWrite) throw new NullPointerException("paramWrite");

        if (targetKind.equals(TARGET_BYTE))
        {
            if (null != fileObj) throw new IllegalStateException();
            fileObj = new ByteArrayOutputStream();
        }
        else if (targetKind.equals(TARGET_FILE))
        {
            if (null == fileObj) throw new NullPointerException("file");

            if (false == fileObj instanceof File) throw new IllegalStateException();
        }
        else
        {
            throw new IllegalStateException();            
        }

        ImageMultiFrame imageMulti = toMultiFrame(imageIn, kindIn, paramWrite);
        ImageStored objResult = writeScaled(imageMulti, fileObj, paramScale, paramWrite, sizeDataMax);
        
        return objResult;
    }

    /**
     * Maps ImageIO's reader or writer format names to ImageFormat in ImageIO's order, leaving out
     * WBMP and names ImageFormat does not support. The set holds each ImageFormat once even when
     * several names map to it.
     */
    private static final Set<ImageFormat> listFormats(boolean forWrite)
    {
        String[] listFormats =  forWrite ? ImageIO.getWriterFormatNames() : ImageIO.getReaderFormatNames();
        Set<ImageFormat> setFormat = new LinkedHashSet<ImageFormat>();

        for(int i = 0; i < listFormats.length ; ++i)
        {
            String fmt = listFormats[i];
            
            if ("wbmp".equalsIgnoreCase(fmt)) continue; // Skip WBMP
            
            if (ImageFormat.isSupportedFormat(fmt))
                setFormat.add(ImageFormat.fromFormat(fmt));
            else if (INFO_ENABLED) LOG.traceWarn(TAG, "Skip " + (forWrite ? "writer" : "reader") + " format " + fmt);
        }

        return setFormat;
    }
    
    /**
     * Wraps the input as an ImageMultiFrame using paramWrite's background. The kind string must
     * match the runtime type, else IllegalStateException. ImageMultiFrame is tested first and used
     * as it is.
     */
    private static final ImageMultiFrame toMultiFrame(Object imageIn, final String kindIn, ImageParamWrite paramWrite)
    {
        if (null == imageIn) throw new NullPointerException(kindIn);
        if (null == paramWrite) throw new NullPointerException("paramWrite");

        final ImageMultiFrame imageOut;
        if (imageIn instanceof ImageMultiFrame)
        {
            if (false == kindIn.equals(KIND_MULTI_FRAME)) throw new IllegalStateException();
            imageOut = (ImageMultiFrame)imageIn;
        }
        else if (imageIn instanceof Image)
        {
            if (false == kindIn.equals(KIND_IMAGE)) throw new IllegalStateException();
            imageOut = ImageMultiFrame.wrapImage((Image)imageIn, paramWrite.getColorBackForWrite());
        }
        else if (imageIn instanceof Icon)
        {
            if (false == kindIn.equals(KIND_ICON)) throw new IllegalStateException();
            imageOut = ImageConversion.toMultiFrame((Icon)imageIn, paramWrite.getColorBackForWrite());
        }
        else
            throw new IllegalStateException("Unexpected in object " + imageIn);
            
        return imageOut;
    }

    /** Wrap store image res to object. */
    private static final ImageStored wrapStored(Object fileOut, ImageInfo infoOut)
    {
        ImageStored objResult;
        // A File gives an ImageStoredFile; a buffer gives an ImageStoredByte holding the copy that
        // toByteArray makes of its contents.
        if (fileOut instanceof File)
        {
            objResult = new ImageStoredFile((File)fileOut, infoOut);                           
        }
        else if (fileOut instanceof ByteArrayOutputStream)
        {
            ByteArrayOutputStream bufOut = (ByteArrayOutputStream)fileOut;
            objResult = new ImageStoredByte(bufOut.toByteArray(), infoOut);            
        }
        else
            throw new IllegalStateException("Unexpected out object " + fileOut);
        
        return objResult;
    }
    
    /**
     * Uses the same reader order and error handling as loadImage but only gathers the fields
     * flagged in flagRequest: bit 2 for size, bit 4 for frame count, bit 8 for byte length. The
     * reader is given the stream only when some bit other than 1 is set.
     */
    private static final ImageInfo readInfo(int flagRequest, Object in) throws IOException, IllegalArgumentException
    {
        if (false == ImageInfo.isValidFieldsRequest(flagRequest))
            throw new IllegalArgumentException("Invalid requested fields " + flagRequest);
        ImageInputStream iis;
        
        if (in instanceof File)
        {
            File fileIn = (File)in;
            iis = ImageIO.createImageInputStream(fileIn);
        }
        else if (in instanceof byte[])
        {
            byte[] dataIn = (byte[])in;
            iis = ImageIO.createImageInputStream(new ByteArrayInputStream(dataIn));
        }
        else
            throw new IllegalStateException();
            
        if (null == iis) throw new IOException("Cannot create image stream from " + describeSource(in, false));

        try
        {
            Iterator<ImageReader> iterReaders = readerIterator(iis);

            int readersTested = 0;
            String formatNameFirst = null;

            while(iterReaders.hasNext())
            {
                ++readersTested;

                ImageReader reader = iterReaders.next();
                try
                {
                    String namePrefReader = reader.getFormatName();

                    if (null == formatNameFirst) formatNameFirst = namePrefReader;

                    final ImageFormat formatPref;
                    
                    if ("wbmp".equals(namePrefReader)) continue; // Disable WBMP by default                    

                    // Unlike loadImage, an unknown format name is not rejected; fromFormatOpt's
                    // result goes into the info as it is.
                    formatPref = ImageFormat.fromFormatOpt(namePrefReader);
                    
                    int flagModified = flagRequest;
                    Dimension screenBox;
                    int countImg; // Count of frames in image.
                    
                    screenBox = null;
                    countImg = -1;
                    { // Use the reader only if fields other than flag 1 are requested
                        int flagRequestRead = BitUtil.clear(flagRequest, 1);
                        
                        // With only bit 1 requested, the reader never receives the stream and the
                        // info carries just the format.
                        if (0 != flagRequestRead)
                        {
                            final boolean isGIF = formatPref == ImageFormat.GIF;

                            try
                            {
                                reader.setInput(iis, false /* seekForwardOnly */, false /* ignoreMetadata */);

                                // GIF uses the logical screen size and other formats use frame 0's
                                // size, matching loadImage.
                                if (BitUtil.isSet(flagRequest, 2)) // image size
                                {                                    
                                    if (isGIF)
                                        screenBox = readGifScreenSize(reader);
                                    else
                                        screenBox = new Dimension(reader.getWidth(0), reader.getHeight(0));
                                }
        
                                if (BitUtil.isSet(flagRequest, 4)) // frame count
                                {
                                    countImg = reader.getNumImages(true);
                                }
                            }
                            finally
                            {
                                // The reader is disposed as soon as its fields are read;
                                // streamLength below works on the stream and source, not on the
                                // reader.
                                reader.dispose();
                            }
                        }
                    }

                    final long byteLength;
                    if (BitUtil.isSet(flagRequest, 8)) // data length
                    {
                        byteLength = streamLength(iis, in);
                    }
                    else
                        byteLength = -1;

                    // When the size was not read, -1x-1 is stored and bit 2 is cleared from the
                    // returned flags. Example: flagRequest 10 (bits 2 and 8) fills size and
                    // length; flagRequest 8 gives width and height -1 with flags 8.
                    if (null == screenBox)
                    {
                        screenBox = new Dimension(-1, -1); // Add default values
                        flagModified = BitUtil.clear(flagModified, 2);
                    }

                    ImageInfo imageInfo = new ImageInfo(flagModified, formatPref, screenBox.width, screenBox.height, countImg, byteLength);

                    if (INFO_ENABLED) LOG.traceInfo(TAG, "Extract image info " + imageInfo);
                    
                    return imageInfo;
                }
                catch(RuntimeException ex)
                {
                    // As in loadImage, runtime failures on the last reader are wrapped and
                    // rethrown, and earlier ones are logged.
                    if (false == iterReaders.hasNext()) throw new IOExceptionEx(ex);
                    LOG.traceWarn(TAG, "Image load failed with " + reader + " from: " + describeSource(in, false), ex);
                }
                catch(ImageInvalidException iie) { throw iie; } // Do not try other readers
                catch(IOException  ioe) 
                { 
                    if (false == iterReaders.hasNext()) throw ioe;
                    LOG.traceWarn(TAG, "Image load failed with " + reader + " from: " + describeSource(in, false), ioe);
                }
            }

            // As in loadImage, this is reached only when there is no reader or the last reader was
            // passed over as WBMP.
            if (readersTested <= 0)
                throw new ImageInvalidException("No image loader for " + describeSource(in, false));
                
            if (null != formatNameFirst) 
            {
               throw new ImageInvalidException("Unsupported format " + formatNameFirst + ". Tested loaders: " + readersTested);
            }

            throw new ImageInvalidException("No image loader (Tested: " + readersTested + ") for data:" + describeSource(in, false));
        }
        finally
        {
            StreamUtil.close(iis);
        } 
    }

    /** Save loaded image info file with specified quality parameters.
     * If no quality parameters is used (i.e. just write out of image) use {@link #write(Image, File, ImageFormat)}.
     * @param imageIn in image
     * @param fileOut file to save image. Note: If Image extension mismatches write format, then new extension matches format is added if {@link ImageParamWrite#shouldEnsureExtension()} == true.
     * @param paramWrite write params for image
     * @exception NullPointerException if <code>imageIn</code> or <code>fileOut</code> or <code>paramWrite</code> == null
     */
    public static void write(Image imageIn, File fileOut, ImageParamWrite paramWrite) throws IOException, NullPointerException, IllegalArgumentException
    {
        // Same as writeToFile, but it discards the returned ImageStoredFile, so a changed file
        // name is not reported to the caller.
        writeToFile(imageIn, fileOut, paramWrite);
    }
    
    /** Store object to bytes.
     * @param imageIn in image
     * @param paramWrite write params
     * @return stored data in given format 
     * @exception NullPointerException if <code>imageIn</code> or <code>paramWrite</code> == null
     */
    public static byte[] write(Image imageIn, ImageParamWrite paramWrite) throws IOException, NullPointerException, IllegalArgumentException
    {
        // Returns only the data of the stored result; the ImageInfo is dropped.
        ImageStoredByte imgOut = writeToByte(imageIn, paramWrite);
        
        return imgOut.getData();
    }

    /** Store icon. */
    public static byte[] write(Icon img, ImageParamWrite paramWrite) throws IOException
    {
        return writeToByte(img, paramWrite).getData();
    }

    /** Store scaled icon. */
    public static byte[] write(Icon img, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataMax) throws IOException
    {
        // A sizeDataMax of zero or less means the icon is scaled once and written with no byte
        // limit.
        return writeScaledToByte(img, paramScale, paramWrite, sizeDataMax).getData();
    }

    /** Load image data and store it again in desired format. See {@link #rewriteByte(byte[], ImageParamRead, ImageParamScale, ImageParamWrite, int)} */
    public static final byte[] rewrite(byte[] dataIn, ImageParamRead paramRead, ImageParamScale paramScale, ImageParamWrite paramWrite, int sizeDataOutMax)
        throws IOException, NullPointerException, IllegalArgumentException
    {
        // Returns only the data of rewriteByte's result. When loading was skipped, that result was
        // built from dataIn.
        return rewriteByte(dataIn, paramRead, paramScale, paramWrite, sizeDataOutMax).getData();
    }

}
