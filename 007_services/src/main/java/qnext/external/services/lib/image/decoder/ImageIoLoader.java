/*
 * Loads images through javax.imageio: openSource picks a reader for the file. Every decode first
 * reads one subsampled area covering the union of the requested regions, scaled so the image's
 * longer side spans the regions' shared scale in pixels. decodeRegions then crops each region from
 * that base image and encodes it as JPEG, while decodeImage returns the base image for a single
 * region. Successful decodes end with release, which disposes the reader and writer, so the source
 * must be opened again before the next decode.
 */
package qnext.external.services.lib.image.decoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.RegionCallback;
import qnext.external.services.lib.image.nipl.JniClass;

@SuppressWarnings("unused")
class ImageIoLoader extends AbstractImageLoader {
    /**
     * Background for transparent pixels when scaleImage redraws an image, read through
     * DebugLog.getColor under the key ImageColorDefaultFill with white passed as the default.
     */
    public static final Color defaultFillColor;
    static {
        defaultFillColor = DebugLog.getColor("ImageColorDefaultFill", Color.WHITE);
    }

    private static final boolean fastPathEnabled = false;
    private static final boolean verboseEnabled = false;

    protected ImageWriter jpegWriter;
    protected ImageWriteParam writeParam;

    protected static final int initialIndex = 0;
    protected ImageReader imageReader;

    ImageIoLoader(String source) {
        super(source);
    }

    /**
     * When no JPEG writer is registered, jpegWriter and writeParam stay null. Every region written
     * afterwards uses quality 0.7.
     */
    protected void initJpegWriter() {
        Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName("jpeg");
        if (iw.hasNext()) {
            jpegWriter = iw.next();

            // Set up the jpegWriteParam which will write out our
            // new jpeg in MODE_EXPLICIT compression mode (since
            // in this mode, we can actually set the compression
            // quality).
            writeParam = jpegWriter.getDefaultWriteParam();
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(0.7f);
        }
    }

    /**
     * WBMP readers are skipped and the first other reader is kept. It receives the stream with
     * seekForwardOnly set, which fits reading image 0 only. TIFF is refused while JniClass reports
     * its library loaded: the reader is disposed and, as after any exception, the stream is
     * closed, the loader released and ImageLoadException thrown.
     */
    protected void openSource() throws ImageLoadException {
        ImageInputStream iis = null;
        try {
            iis = ImageIO.createImageInputStream(new File(sourcePath));
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

            while (readers.hasNext()) {
                ImageReader imageReader = readers.next();
                if ("wbmp".equals(imageReader.getFormatName()))
                    continue;
                // grab the first one
                this.imageReader = imageReader;
                break;
            }

            this.imageReader.setInput(iis, true);
            String name = this.imageReader.getFormatName();
            if ((name.equalsIgnoreCase("tiff") || name.equalsIgnoreCase("tif")) && JniClass.isLibLoaded()) {
                this.imageReader.dispose();
                this.imageReader = null;
            }
            else {
                setFormatName(name.toUpperCase());
                setImageType(IMAGE_TYPE);
            }
        }
        catch (Exception e) {
            this.imageReader = null;
        }
        if (null == this.imageReader) {
            if (null != iis) {
                try {
                    iis.close();
                } catch (IOException e) {
                    DebugLog.log(e, DebugLog.LogLevel.ERROR);
                }
            }
            release();
            throw new ImageLoadException(sourcePath);
        }
    }

    /**
     * Disposing the writer here means decodeRegions builds a new one on its next call.
     */
    synchronized protected void releaseResources() {
        if (null != this.imageReader) {
            this.imageReader.dispose();
            this.imageReader = null;
        }
        if (null != this.jpegWriter) {
            this.jpegWriter.dispose();
            this.jpegWriter = null;
        }
    }

    /**
     * Reads image 0, the only image index any method here uses.
     */
    protected Dimension readDimension() throws Exception {
        int width = this.imageReader.getWidth(initialIndex);
        int height = this.imageReader.getHeight(initialIndex);

        if (width <= 0 || height <= 0) {
            throw new ImageLoadException(sourcePath);
        }
        return new Dimension(width, height);
    }

    /**
     * Takes the BufferedImage type of the first non-null type specifier; the result is -1 when the
     * reader offers none.
     */
    protected int readColorType() throws IOException {
        int colorType = -1;
        Iterator<ImageTypeSpecifier> types = this.imageReader.getImageTypes(initialIndex);
        while (types.hasNext() && (-1 == colorType)) {
            ImageTypeSpecifier spec = types.next();
            if (spec != null) {
                colorType = spec.getBufferedImageType();
            }
        }
        return colorType;
    }

    /**
     * Uses the pixel size of the first non-null specifier. When none gives a non-zero size, the
     * count is inferred from getColorType: 8 for byte gray or byte indexed, 24 for 3-byte BGR, and
     * 32 otherwise. getColorType takes the lock this call already holds, which Java monitors
     * allow.
     */
    protected int readBitCount() throws Exception {
        int bitCount = 0;

        Iterator<ImageTypeSpecifier> types = this.imageReader.getImageTypes(initialIndex);
        while (types.hasNext() && (0 == bitCount))
        {
            ImageTypeSpecifier spec = types.next();
            if (spec != null)
                bitCount = spec.getColorModel().getPixelSize();
        }
        if (0 != bitCount){
            return bitCount;
        }

        bitCount = 32;
        int colorType = getColorType();
        if (BufferedImage.TYPE_BYTE_GRAY == colorType) {
            bitCount = 8;
        }
        else if (BufferedImage.TYPE_BYTE_INDEXED == colorType) {
            bitCount = 8;
        }
        else if (BufferedImage.TYPE_3BYTE_BGR == colorType) {
            bitCount = 24;
        }

        return bitCount;

    }

    /**
     * Release follows only a successful decode; a failure is logged and rethrown with the reader
     * still open.
     */
    protected Image decodeImage(ImageId id, RegionCallback callback) throws Exception {

        BufferedImage image = null;
        try {
            image = decodeRegionImage(new ImageId[] {id}, callback);
        } catch (Exception e) {
            DebugLog.log(e, DebugLog.LogLevel.ERROR);
            throw e;
        }
        release();
        return image;
    }

    protected DecodedImage[] decodeRegions(ImageId[] ids, int[] indices, RegionCallback callback) throws Exception {

        if (null == jpegWriter) {
            initJpegWriter();
        }
        DecodedImage[] results = new DecodedImage[ids.length];

        // The union of all regions is read once, and each region below is cut from this image
        // rather than read on its own.
        BufferedImage baseImage = decodeRegionImage(ids, callback);

        final int baseWidth = baseImage.getWidth();
        final int baseHeight = baseImage.getHeight();
        // The whole image's longer side is getScale() pixels long in the base image (all ids share
        // one scale).
        final int baseMaxSize = ids[0].getScale();

        DecodedImage[] decodedImages = new DecodedImage[ids.length];
        for (int i=0; i<ids.length; i++) {

            Rectangle2D.Double roi = ids[i].getRegion();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
            jpegWriter.setOutput(ios);

            // Fractions are scaled by the whole image's longer side at the decoded scale. Width and
            // height are then clamped so getSubimage stays inside the base image.
            int left = (int)(roi.x * baseMaxSize);
            int top = (int)(roi.y * baseMaxSize);
            int width = (int)(roi.width * baseMaxSize);
            int height = (int)(roi.height * baseMaxSize);
            // Example: scale 1000 and a region at x 0.4 with width 0.5 give left 400 and width
            // 500. In a base image 800 wide, 400 + 500 exceeds 800, so the width drops to 400.
            if (left + width > baseWidth) {
                width = baseWidth - left;
            }
            if (top + height > baseHeight) {
                height = baseHeight - top;
            }
            BufferedImage roiImage = baseImage.getSubimage(left, top, width, height);

            try {
                // Each region gets its own output stream and byte buffer; closing the stream
                // before toByteArray pushes its cached bytes into baos.
                jpegWriter.write(null, new IIOImage(roiImage, null, null), writeParam);
            } finally {
                ios.close();
            }
            byte[] roiBytes = baos.toByteArray();

            results[i]= new DecodedImage();
            results[i].setData(roiBytes);
        }
        release();
        return results;
    }

    /**
     * Computes the union of all regions in fractions of the longer side and shifts every region so
     * it is relative to the union's top-left corner. The read is then limited to that union in
     * source pixels. Regions carrying different scales cause IllegalStateException.
     */
    protected ImageReadParam buildReadParam(ImageId[] ids, Dimension pixelSize) {
        ImageReadParam readParam = imageReader.getDefaultReadParam();
        double scale = -1;
        double minX = 1, maxX = 0;
        double minY = 1, maxY = 0;
        for (int i = 0; i < ids.length; i++) {
            Rectangle2D.Double roi = ids[i].getRegion();
            double endX = roi.getX() + roi.getWidth();
            double endY = roi.getY() + roi.getHeight();

            if (roi.getX() < minX) {
                minX = roi.getX();
            }
            if (endX > maxX) {
                maxX = endX;
            }
            if (roi.getY() < minY) {
                minY = roi.getY();
            }
            if (endY > maxY) {
                maxY = endY;
            }

            if (scale < 0) {
                scale = ids[i].getScale();
            } else if (scale != ids[i].getScale()) {
                throw new IllegalStateException("Regions with different resolutions.");
            }
        }
        for (int i = 0; i < ids.length; i++) {
            Rectangle2D.Double roi = ids[i].getRegion();
            roi.x -= minX;
            roi.y -= minY;
        }

        final int width = getWidth();
        final int height = getHeight();
        // Fractions are of the longer side, so both axes multiply by the same dimension, and the
        // far edges are capped at the real width and height.
        final int dimension = Math.max(width, height);
        double x0 = minX * dimension;
        double y0 = minY * dimension;

        double x1 = Math.min(width, maxX * dimension);
        double y1 = Math.min(height, maxY * dimension);

        double roiWidth = x1 - x0;
        double roiHeight = y1 - y0;
        readParam.setSourceRegion(new Rectangle((int) x0, (int) y0, (int) roiWidth, (int) roiHeight));

        // w and h give the output size at the requested scale, and subsampling is the truncated
        // ratio of source area to output, at least 1. Example: a 4000 x 3000 image at scale 1000
        // with a union from 0 to 0.5 on both axes reads 2000 x 2000, giving w = h = 500 and
        // subsampling by 4. At scale 1500, 2000 / 750 truncates to 2, so the read is 1000 x 1000
        // and scaleImage shrinks it to 750.
        double w = roiWidth / dimension * scale;
        double h = roiHeight / dimension * scale;
        int subsamplingX = (int) Math.max(1, roiWidth / w);
        int subsamplingY = (int) Math.max(1, roiHeight / h);
        readParam.setSourceSubsampling(subsamplingX, subsamplingY, 0, 0);
        if (pixelSize != null) {
            pixelSize.width = (int) Math.ceil(w);
            pixelSize.height = (int) Math.ceil(h);
        }

        return readParam;
    }

    /**
     * The source is redrawn at exactly size, as TYPE_3BYTE_BGR over defaultFillColor, when it is
     * larger than size on either side or has 1 bit per pixel. Otherwise it is returned unchanged,
     * so a smaller image is never enlarged.
     */
    private static final BufferedImage scaleImage(BufferedImage source, Dimension size) {
        BufferedImage result;
        boolean needProcess = false;
        Color fillColor = null;
        ColorModel cm = source.getColorModel();
        if (!needProcess) {
            needProcess = source.getWidth() <= size.width && source.getHeight() <= size.height;
            needProcess = !(needProcess && (cm.getPixelSize() != 1));
        }
        if (needProcess) {
            Color background = fillColor;
            if (background == null) {
                background = defaultFillColor;
            }
            result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = result.createGraphics();
            try {
                g.drawImage(source, 0, 0, size.width, size.height, background, null);
            } finally {
                g.dispose();
            }
        } 
        else {
            result = source;
        }

        return result;
    }

    /**
     * The callback receives the decoded image together with the place of the whole source image in
     * that image's pixels.
     */
    protected BufferedImage decodeRegionImage(ImageId[] ids, RegionCallback callback) throws Exception {

        Dimension pixelSize = new Dimension();
        ImageReadParam readParam = buildReadParam(ids, pixelSize);

        final BufferedImage image = scaleImage(imageReader.read(initialIndex, readParam), pixelSize);

        if (callback != null) {
            callback.onImageRegion(mapRegion(readParam.getSourceRegion(), image), image);
        }
        return image;
    }

    /**
     * Example: a source region at (1000, 500) sized 2000 x 1500 and decoded to 500 x 375 gives a
     * scale of 0.25. A 4000 x 3000 image then maps to (-250, -125, 1000, 750).
     */
    private Rectangle2D mapRegion(Rectangle2D sourceRegion, BufferedImage image) throws Exception {
        Dimension dimension = getDimension();

        double xScale = image.getWidth() / sourceRegion.getWidth();
        double yScale = image.getHeight() / sourceRegion.getHeight();

        double x = -sourceRegion.getX() * xScale;
        double y = -sourceRegion.getY() * yScale;
        double width = dimension.width * xScale;
        double height = dimension.height * yScale;
        return new Rectangle2D.Double(x, y, width, height);
    }

}
