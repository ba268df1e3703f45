/*
 * Loads images through an ImageGraph engine: openSource creates and opens a fresh engine for the
 * file, the read methods ask it for size, colour type and bit count, and releaseResources destroys
 * it. Each decode calls allocate with a region count, adds regions with an index, executes, and
 * fetches each result through getResult with that same index. Without a callback all regions go in
 * one batch. With a callback, regions are split by the rectangles the callback returns, and each
 * decode ends with release.
 */
package qnext.external.services.lib.image.decoder;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.RegionCallback;
import qnext.external.services.lib.image.format.ImageFormat;
import qnext.external.services.lib.image.nipl.ImageGraph;
import qnext.external.services.lib.image.nipl.NativeImageException;

@SuppressWarnings("unused")
class NativeEngineLoader extends AbstractImageLoader {

    protected ImageGraph engine;

    public static final boolean fileCacheEnabled = false;

    NativeEngineLoader(String source) {
        super(source);
    }

    /**
     * Regions that intersect none of the callback's split rectangles are decoded together in one
     * batch. Every other region is decoded alone, handed to the callback as an image, and
     * re-encoded from that image through a separate ImageGraph.
     */
    private DecodedImage[] extractRegionsBatched(ImageId[] ids, RegionCallback callback) throws Exception {

        DecodedImage[] result = new DecodedImage[ids.length];
        List<Integer> cachedRegions = null, singleRegions = null;
        long startTime = 0, cacheTime = 0, singleTime = 0;
        cachedRegions = new LinkedList<Integer>();
        singleRegions = new LinkedList<Integer>();
        final Dimension dimension = getDimension();
        final double maxSize = Math.max(dimension.width, dimension.height);
        // The whole image in region coordinates, as fractions of the longer side: a 4000 x 3000
        // image becomes (0, 0, 1, 0.75).
        Rectangle2D[] cachedRects = callback.splitRegions(new Rectangle2D.Double(0D, 0D, dimension.getWidth()/maxSize, dimension.getHeight()/maxSize));
        for (int i = 0; i < ids.length; i++) {
            Rectangle2D source = ids[i].getRegion();
            boolean cachedRegion = true;
            for (int l = 0; l < cachedRects.length; l++) {
                if (source.intersects(cachedRects[l])) {
                    cachedRegion = false;
                    break;
                }
            }
            if (cachedRegion) {
                cachedRegions.add(new Integer(i));
            } 
            else {
                singleRegions.add(new Integer(i));
            }
        }

        {
            int regionCount = cachedRegions.size();
            if (regionCount > 0) {
                engine.allocate(regionCount);

                Iterator<Integer> it = cachedRegions.iterator();
                for (int i = 0; i < regionCount; i++) {
                    Integer index = it.next();
                    engine.addRegion(ids[index.intValue()], ImageFormat.PRIMARY, 0.7f, i);
                }
                engine.execute();
                it = cachedRegions.iterator();
                for (int i = 0; i < regionCount; i++) {
                    Integer index = it.next();
                    result[index.intValue()] = engine.getResult(i);
                }
                // release destroys the engine, and ensureLoaded opens a new one for the
                // single-region passes below. The size is already cached, so getDimension does not
                // read it again.
                release();
                ensureLoaded();
            }
        }

        {
            Iterator<Integer> it = singleRegions.iterator();
            while (it.hasNext()) {
                int i = it.next().intValue();
                // Each lone region uses ImageFormat.SECONDARY and 0.5, as decodeImage does, so its
                // image can be passed to the callback.
                engine.allocate(1);
                engine.addRegion(ids[i], ImageFormat.SECONDARY, 0.5, 0);
                engine.execute();
                BufferedImage image = engine.getResult(0).getImage();

                callback.onImageRegion(toSourceRegion(ids[i]), image);

                // A temporary engine built from that image produces the stored result at the
                // image's own size with PRIMARY and 0.7f, the values the batch uses. The finally
                // block destroys it even when encoding fails.
                ImageGraph scaleEngine = new ImageGraph();
                try {
                    scaleEngine.setImage(image);
                    scaleEngine.allocate(1);
                    scaleEngine.addScaledRegion(new Dimension(image.getWidth(), image.getHeight()), ImageFormat.PRIMARY, 0.7f, 0);
                    scaleEngine.execute();
                    result[i] = scaleEngine.getResult(0);
                }
                finally {
                    scaleEngine.destroy();
                }
            }
        }

        release();

        return result;
    }

    /**
     * Places the whole source image in the pixel space of a region decoded at the id's scale.
     * Example: a 4000 x 3000 image at scale 1000 with a region at (0.25, 0.1) gives (-250, -100,
     * 1000, 750).
     */
    private Rectangle2D toSourceRegion(ImageId id) throws Exception {
        Dimension dimension = getDimension();

        double maxSize = Math.max(dimension.width, dimension.height);
        double imageSize = id.getScale();
        double scale = imageSize / maxSize;

        Rectangle2D roi = id.getRegion();
        double x = -roi.getX() * imageSize;
        double y = -roi.getY() * imageSize;
        double width = dimension.getWidth() * scale;
        double height = dimension.getHeight() * scale;
        return new Rectangle2D.Double(x, y, width, height);
    }

    protected DecodedImage[] decodeRegions(ImageId[] ids, int[] indices, RegionCallback callback) throws Exception {

        // With a callback, the work goes to the split path in extractRegionsBatched.
        if (callback != null) {
            return extractRegionsBatched(ids, callback);
        }
        else {
            DecodedImage[] result = null;
            int count = ids.length;

            DecodedImage[] images = new DecodedImage[count];
            engine.allocate(count);
            boolean[] engineDone = new boolean[count];
            // A region the engine refuses to add is logged and marked, so its slot later gets
            // emptyData instead of failing the whole call.
            for (int i = 0; i < count; i++) {
                try {
                    engine.addRegion(ids[i], ImageFormat.PRIMARY, 0.7f, i);
                    engineDone[i] = true;
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    engineDone[i] = false;
                }
            }
            boolean invokeError = false;
            try {
                engine.execute();
            } 
            catch (Exception e) {
                invokeError = true;
                e.printStackTrace();
            }
            // If execute threw, every slot gets emptyData; otherwise only slots whose add failed
            // do. The loader is then released before returning.
            for (int i = 0; i < count; i++) {
                boolean done = !invokeError;
                done = done && true == (engineDone[i] ? true : false);
                images[i] = true == (done ? true : false) ? engine.getResult(i) : emptyData;
            }
            release();
            return images;
        }
    }

    /**
     * A new engine is created on every open, so opening after release starts fresh. The format
     * comes from ImageFormat.fromPath, and the format name from the engine, upper-cased.
     */
    protected void openSource() throws NativeImageException {

        engine = new ImageGraph();
        ImageFormat format = ImageFormat.fromPath(sourcePath);
        engine.open(sourcePath, format);
        setFormatName(engine.getFormatName().toUpperCase());
        setImageType(IMAGE_TYPE);
    }

    protected void releaseResources() {

        engine.destroy();
    }

    protected Dimension readDimension() throws Exception {

        return engine.getInputInfo().getSize();
    }

    protected int readColorType() throws Exception {

        return engine.getColorType();
    }

    protected int readBitCount() throws Exception {

        return engine.getInputInfo().getColorSpace().getBitCount();
    }

    /**
     * The result is fetched before release runs in finally, and only then passed to the callback
     * along with the whole image's place from toSourceRegion.
     */
    protected Image decodeImage(ImageId id, RegionCallback callback) throws Exception {

        DecodedImage data = null;
        try {
            int index = 0;
            engine.allocate(1);
            engine.addRegion(id, ImageFormat.SECONDARY, 0.5, index);
            engine.execute();
            data = engine.getResult(index);
        } 
        catch (NativeImageException e) {
            DebugLog.log(e, DebugLog.LogLevel.ERROR);
            throw e;
        } 
        finally {
            release();
        }

        if (callback != null) {
            BufferedImage bimage = data.getImage();
            callback.onImageRegion(toSourceRegion(id), bimage);
        }

        return data.getImage();
    }

    private byte[] readFileBytes(File file) {
        int readed = 0;
        FileInputStream fis = null;
        byte[] result = null;
        try {
            fis = new FileInputStream(file);

            final int size = (int) file.length();
            result = new byte[size];
            int read = 0;
            while (-1 != read && size > readed) {
                read = fis.read(result, readed, fis.available());
                readed += read;
            }
        } 
        catch (Exception exception) {
            exception.printStackTrace();
        } 
        finally {
            try {
                if (null != fis) fis.close();
            } catch (IOException exception) {
                DebugLog.log(exception);
            }
        }
        return result;
    }                

}
