/*
 * Base for loaders that open an image file, read its size, colour type and bit count once and
 * cache them, and decode regions either to encoded byte blocks or to a single AWT Image.
 * Subclasses supply the open, release, read and decode steps. The public methods here wrap those
 * steps with the object lock, a ready check that notifies the listener, and error handling. State
 * starts at STATE_OPEN and loadImage moves it through STATE_DECODING and STATE_DONE. Any failure
 * sets STATE_ERROR, after which every call that reaches ensureReady throws, though values already
 * cached are still returned.
 */
package qnext.external.services.lib.image.decoder;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.LibConfig;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.image.RegionCallback;

@SuppressWarnings("unused")
public abstract class AbstractImageLoader implements ImageLoader, LoadState {

    /**
     * Exclusive upper bound for each side: getDimension accepts widths and heights from 1 to
     * 99999.
     */
    private static int maxDimension = 100000;
    /**
     * A single instance, shared by all loaders, holding zero-length data; subclasses put it in
     * result slots whose region failed.
     */
    protected static final DecodedImage emptyData;

    private Dimension cachedSize = null;

    private int cachedColorType;
    private boolean colorTypeCached = false;
    private int cachedBitCount;
    private boolean bitCountCached = false;
    protected final String sourcePath;
    protected LoadListener listener;

    private boolean loaded = false;
    /**
     * Private, so only the methods here change it, and none of them moves it out of STATE_ERROR.
     */
    private int state = STATE_OPEN;

    private String formatName;
    public static final String IMAGE_TYPE = "Image";
    public static final String MOVIE_TYPE = "Movie";
    private String imageType;

    static {
        emptyData = new DecodedImage();
        emptyData.setData(new byte[0]);
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    AbstractImageLoader(String source) {
        this.sourcePath = source;
    }

    /**
     * Reopens the source through the subclass and then reads the size. If the size is already
     * cached, getDimension returns it without touching the new source.
     */
    final synchronized void ensureLoaded() throws Exception {
        if (state == STATE_ERROR)
            throw new ImageLoadException(sourcePath);
        openSource();
        getDimension();
        loaded = true;
    }

    /**
     * Frees only the subclass resources; the cached size, colour type and bit count survive, so
     * they stay readable after release while decoding needs the source opened again.
     */
    final synchronized void release() {
        releaseResources();
        loaded = false;
    }

    protected abstract void openSource() throws Exception;

    protected abstract void releaseResources();

    /**
     * Any failure is swallowed, the loader is marked errored and 0 is returned; a valid size is
     * never 0, so 0 means the read failed.
     */
    public int getWidth() {
        try {
            return getDimension().width;
        }
        catch (Exception e) {
            state = STATE_ERROR;
            return 0;
        }
    }

    public int getHeight() {
        try {
            return getDimension().height;
        }
        catch (Exception e) {
            state = STATE_ERROR;
            return 0;
        }
    }

    /**
     * The size is read once and then cached. A size outside 1..99999 on either side is not kept:
     * the loader is marked errored, released and ImageLoadException thrown. For example, 120000 x
     * 800 fails the width check.
     */
    public final synchronized Dimension getDimension() throws Exception {
        if (cachedSize != null)
            return cachedSize;
        ensureReady();
        cachedSize = readDimension();
        boolean valid = 0 < cachedSize.height;
        valid = valid && 0 < cachedSize.width;
        valid = valid && cachedSize.height < maxDimension;
        valid = valid && cachedSize.width < maxDimension;
        if (!valid) {
            cachedSize = null;
            state = STATE_ERROR;
            release();
            throw new ImageLoadException(sourcePath);
        }
        return cachedSize;
    }

    protected abstract Dimension readDimension() throws Exception;

    /**
     * The value is cached only on success. On failure the loader is marked errored and the field's
     * current value is returned, which is 0 if it was never read.
     */
    public final synchronized int getColorType() {
        if (!colorTypeCached) {
            try {
                ensureReady();
                cachedColorType = readColorType();
                colorTypeCached = true;
            }
            catch (Exception e) {
                state = STATE_ERROR;
                e.printStackTrace();
            }
        }
        return cachedColorType;
    }

    protected abstract int readColorType() throws Exception;

    /**
     * Same caching and failure handling as getColorType, applied to the bit count.
     */
    public final synchronized int getBitCount() {
        if (!bitCountCached) {
            try {
                ensureReady();
                cachedBitCount = readBitCount();
                bitCountCached = true;
            }
            catch (Exception e) {
                state = STATE_ERROR;
                e.printStackTrace();
            }
        }
        return cachedBitCount;
    }

    protected abstract int readBitCount() throws Exception;

    /**
     * Runs the subclass decode under the lock and times it when LibConfig.timingEnabled is set.
     * Any exception is logged as a warning, marks the loader errored and yields null.
     */
    public final synchronized DecodedImage[] extractRegions(ImageId[] ids, int[] indices, RegionCallback callback) {

        DecodedImage[] result = null;
        try {
            ensureReady();
            long startTime = 0;
            if (LibConfig.timingEnabled) {
                startTime = System.currentTimeMillis();
            }

            result = decodeRegions(ids, indices, callback);

            if (LibConfig.timingEnabled) {
                long time = System.currentTimeMillis() - startTime;
                DebugLog.info("Extract " + ids.length + " ROI for " + time + "ms");
            }
        } 
        catch (Exception e) {
            result = null;
            state = STATE_ERROR;
            DebugLog.log("AbstractImageLoader.extractRoi: " + e.getMessage() + " " + sourcePath, DebugLog.LogLevel.WARNING, false);
        }
        return result;
    }

    /**
     * The regions as extractRegions decodes them; an empty array where that fails.
     */
    public final DecodedImage[] decode(ImageId[] ids, int[] indices, RegionCallback callback) {
        DecodedImage[] result = extractRegions(ids, indices, callback);
        return (null == result) ? new DecodedImage[0] : result;
    }

    protected abstract DecodedImage[] decodeRegions(ImageId[] ids, int[] indices, RegionCallback callback) throws Exception;

    /**
     * Unlike extractRegions, failures propagate: an ImageLoadException is rethrown as is, and any
     * other exception is replaced by one naming the source path. STATE_DONE is set only after a
     * successful decode.
     */
    public final synchronized Image loadImage(ImageId id, RegionCallback callback) throws ImageLoadException {

        Image image = null;
        try {
            ensureReady();
            state = STATE_DECODING;
            image = decodeImage(id, callback);
        } 
        catch (Exception e) {
            state = STATE_ERROR;
            if (e instanceof ImageLoadException)
                throw (ImageLoadException) e;
            throw new ImageLoadException(sourcePath);
        }
        state = STATE_DONE;
        return image;
    }

    protected abstract Image decodeImage(ImageId id, RegionCallback callback) throws Exception;

    /**
     * ImageUtils derives both the index and the rectangle; the rectangle depends only on the
     * aspect ratio, so 400 x 300 passes 1.333.
     */
    public ImageId createRegion(int roiX, int roiY) {
        int width = getWidth();
        int height = getHeight();
        int index = ImageUtils.computeRegionIndex(roiX, roiY, width, height);
        Rectangle2D.Double region = ImageUtils.computeRegion((double) (width) / height);
        ImageId id = new ImageId();
        id.setIndex(index);
        id.setRegion(region);
        return id;
    }

    public int getState() {
        return state;
    }

    /**
     * Runs before every subclass read or decode, so the listener hears of each use; it throws once
     * the loader is in error.
     */
    protected void ensureReady() throws Exception {
        if (state == STATE_ERROR)
            throw new ImageLoadException(sourcePath);
        if (listener != null)
            listener.onLoaderUse(this);
    }

    boolean isLoaded() {
        return loaded;
    }

    public String getFormatName() {
        return formatName;
    }

    protected void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    public String getImageType() {
        return imageType;
    }

    protected void setImageType(String imageType) {
        this.imageType = imageType;
    }
}
