/*
 * Serves one photo from an album tree by decoding the local image file directly. connectItem finds
 * the requested photo and records its decoder and path. ensureImageLoaded then decodes the image
 * once and narrows maxResolution to the image's largest pyramid layer; cover, property and tile
 * requests all call it first and use that narrowed size. sendAlbumCover sends the tile children of
 * the image node, sendAlbumName sends the requested properties, and the inner listener passes
 * decoded tile regions to the attached PhotoListener. When no current item is set, cover and name
 * requests fall back to the superclass.
 */
package qnext.external.services.sphoto.imagecache;

import java.awt.Dimension;
import java.io.File;
import java.util.List;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.descriptor.ChildDescriptor;
import qnext.external.services.common.data.interf.Callback;
import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.send.SendHandler;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.measure.NativeCpuMeasure;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;
import qnext.external.services.lib.image.decoder.MovieLoader;
import qnext.external.services.lib.image.decoder.ImageDecoder;
import qnext.external.services.lib.image.metadata.MetadataCopier;
import qnext.external.services.sphoto.album.AlbumItem;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.listener.EventSink;
import qnext.external.services.sphoto.listener.PhotoListener;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;
import qnext.external.services.sphoto.transfer.PhotoImageLoader;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;

/**
 * Resembles image session connector. The image is accessed directly.
 */
public class SharerPhotoConnector extends AlbumItemSender {
    /**
     * Supplies the decoder that connectItem copies into imageFactory once a photo matches.
     */
    private ImageLoader sessionFactory;
    /**
     * Receives the tile images built in ThumbnailDecodeListener; attachListener or
     * setPhotoListener must set it before any decode callback, since onImagesDecoded calls it
     * without a null check.
     */
    private PhotoListener photoListener;
    /**
     * Created on the first getPropertyProvider call and reused afterwards, so every caller shares
     * one listener and its decode buffer.
     */
    private ThumbnailDecodeListener propertyProvider;
    /**
     * Decoded image; null until ensureImageLoaded succeeds, and it stays null after a failed
     * decode.
     */
    private AbstractImageLoader image;
    private ImageDecoder imageFactory;
    /**
     * Path taken from the matched photo's URL; while it is null, ensureImageLoaded throws
     * IllegalStateException.
     */
    private String imagePath;
    /**
     * File for imagePath; sendAlbumName reads the name, size and modification time from it.
     */
    private File imageFile;
    /**
     * Latch set on an ImageLoadException, so later calls skip decoding instead of retrying.
     */
    private boolean loadFailed;
    /**
     * Starts as the DRM size and is rewritten in place by ensureImageLoaded to the resolution
     * actually served; the reference is final, but the Dimension's fields are not.
     */
    private final Dimension maxResolution;

    /**
     * The properties that sendAlbumName answers, sent with the image node.
     */
    private static final String[] PROPERTY_NAMES = { "Name", "Width [Pixels]", "Height [Pixels]",
            "Size [Bytes]", "DateModified", "BitDepth", "RotationDegree", "Type", "Encoding", "FrameRate" };

    /**
     * Fixed list of the property names this connector can answer.
     */
    @Override
    protected String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    /**
     * The connector cannot serve a photo until connectItem has matched one, because that call sets
     * the decoder and path.
     */
    public SharerPhotoConnector(ImageLoader sessionFactory, Album album,
                                DrmSettings drmSettings) {
        super(album);
        maxResolution = drmSettings.getSize();
        this.sessionFactory = sessionFactory;
    }

    @Override
    protected void sendAlbumCover(AsyncResult request) {
        // A photo the album tree does not hold (the connect failed) fails as an album does.
        if (null == getCurrentItem()) {
            super.sendAlbumCover(request);
            return;
        }
        // Must run before the pyramid is built, because it narrows maxResolution to the image;
        // without it the tile count would come from the raw DRM size.
        ensureImageLoaded();
        ChildDescriptor[] childDescriptors = null;
        if (null != image) {
            final PyramidParams params = PyramidParams.createForSize(
                    maxResolution.width, maxResolution.height);
            final int tileCount = params.getAllTiles().size();
            int size = tileCount;
            boolean markEndOfBin = false;
            // Large pyramids are sent in two batches. With 12 tiles, a plain request gets 6
            // children: 5 BinaryTile nodes and a final TileContainer marking that more follow.
            // With 5 or fewer tiles, a plain request gets all of them and no container.
            if ( tileCount > 5 ) {
                markEndOfBin = true;
                size = 6;
            }
            // A request whose value is that TileContainer is the continuation and gets the
            // remaining tiles, all BinaryTile; with 12 tiles that is 12 − 5 = 7.
            if ( request.getValue() instanceof TileContainer ) {
                markEndOfBin = false;
                size = tileCount - 5;
            }
            // When the image failed to load, no children are built and the node is sent with a
            // null child array.
            childDescriptors = new ChildDescriptor[ size ];
            for ( int i = 0; i < size; ++i ) {
                final DataRecord checkRecord;
                if (( markEndOfBin ) && ( i == ( size - 1 ) )) {
                    checkRecord = new DataRecord( TileContainer.NODE_TYPE );
                }
                else {
                    checkRecord = new DataRecord( BinaryTile.NODE_TYPE );
                }
                // Each child carries its index and the batch size, so indexes restart at 0 in the
                // continuation batch.
                childDescriptors[i] = new ChildDescriptor( null,
                                                           checkRecord,
                                                           i,
                                                           size);
            }
        }
        final Photo imageItem = (Photo)getCurrentItem();
        final Duid duid;
        // A continuation reply carries the container's id; a plain reply carries the photo's own
        // id.
        if ( request.getValue() instanceof TileContainer ) {
            duid = ((TileContainer)request.getValue()).getDuid();
        }
        else {
            duid = imageItem.getDuid();
        }
        final NodeDescriptor descriptor =
                new NodeDescriptor(duid, childDescriptors);
        getNodeReceiver().receiveNode(new AsyncResult(descriptor));
    }

    @Override
    protected void sendAlbumName(AsyncResult request) {
        if (null == getCurrentItem()) {
            super.sendAlbumName(request);
            return;
        }
        // The request carries the wanted property names; names not matched below are skipped
        // silently.
        final String[] nodeNames = (String[]) request.getValue();
        long progressBegin = 0L;
        // When measuring, the logged start and end times bracket both image loading and property
        // collection.
        if (true == PhotoImageLoader.MEASURE_LOAD) {
            progressBegin = NativeCpuMeasure.currentTicksMillis();
        }

        ensureImageLoaded();

        final Properties properties = new Properties();

        for (int i = 0; i < nodeNames.length; i++) {

            // Switch on name to retrieve the property value.
            final String nodeName = nodeNames[i];

            if (nodeName.equals("Name")) {
                // Name, size and date come from the file rather than the decoded image, so they
                // are answered even when decoding failed; java.io.File reports 0 for the length
                // and lastModified of a missing file.
                properties.setString("Name", imageFile.getName());
            } else if (nodeName.equals("Width [Pixels]")) {
                // Without a decoded image, width, height and bit depth are reported as 0.
                properties.setInt("Width [Pixels]", null != image ? image.getWidth() : Integer.parseInt("0"));
            } else if (nodeName.equals("Height [Pixels]")) {
                properties.setInt( "Height [Pixels]", null != image ? image.getHeight() : Integer.parseInt("0"));
            } else if (nodeName.equals("Size [Bytes]")) {
                properties.setLong("Size [Bytes]", imageFile.length());
            } else if (nodeName.equals("DateModified")) {
                properties.setLong("DateModified", imageFile
                        .lastModified());
            } else if (nodeName.equals("BitDepth")) {
                final int bitCount = null != image ? image.getBitCount()
                                                   : Integer.parseInt("0");
                properties.setInt("BitDepth", bitCount);
            } else if (
                    nodeName.equals("RotationDegree")) {
                // Rotation comes from the photo item itself and defaults to 0.
                final int angle = getCurrentItem().
                                                          getInt(
                                                                  "RotationDegree", 0);
                properties.setInt("RotationDegree",
                                  angle);
            } else if (nodeName.equals("Type")) {
                // Type and Encoding are left out entirely, not set empty, when unknown.
                String type = null;
                if ( null != image ) {
                    type = image.getImageType();
                }
                if ( null != type ) {
                    properties.setString("Type", type);
                }
            } else if (nodeName.equals("Encoding")) {
                String encoding = null;
                if ( null != image ) {
                    encoding = image.getFormatName();
                }
                if ( null != encoding) {
                    properties.setString("Encoding",
                                         encoding);
                }
            } else if (nodeName.equals("FrameRate")) {
                // FrameRate is set only for movie sources with a non-zero rate.
                float frameRate = 0.0f;
                if (( null != image )
                    && ( image instanceof MovieLoader )) {
                    frameRate = ((MovieLoader)image).getFrameRate();
                }
                if ( 0.0f != frameRate ) {
                    properties.setFloat("FrameRate",
                                        frameRate);
                }
            }
        }
        if (true == PhotoImageLoader.MEASURE_LOAD) {
            final Photo photo = (Photo) getCurrentItem();
            final Duid duid = photo.getDuid();
            final long progressEnd = NativeCpuMeasure.currentTicksMillis();
            DebugLog.logTagged( "MeasurePhotoImageLoad",
                        "" + duid + ", " + progressBegin + ", " + progressEnd );
        }
        // Decoder metadata is added whenever an image is present, whichever names were requested.
        if ( null != image ) {
            MetadataCopier.copyMetadata( image, properties );
        }
        // The narrowed maximum resolution is always sent, whether or not it was requested.
        properties.setInt("MaxAllowedHorizontalResolution",
                          maxResolution.width);
        properties.setInt("MaxAllowedVerticalResolution",
                          maxResolution.height);
        getPropertyReceiver().receiveProperties(new AsyncResult(properties));
    }

    /**
     * Synchronized, so concurrent requests decode at most once; after image is set or loadFailed
     * is latched, calls return at once. Only ImageLoadException is caught, so the
     * IllegalStateException for an unconnected connector reaches the caller.
     */
    protected synchronized void ensureImageLoaded() {
        if (null == image) {
            if ( true == loadFailed ) return;
            try {
                if ( null == imagePath ) {
                    throw new IllegalStateException( "SharerPhotoImage has not been connected." );
                }
                image = imageFactory.decode(imagePath);
                final PyramidParams params = PyramidParams
                        .createForSize(image.getWidth(), image.getHeight());
                // The largest layer of a pyramid built for the image's own size gives the full
                // size that can be served.
                final byte bestLayer = params.getMaxLayerIndex();
                final int bestWidth = params.getLayout().getLayerWidth(bestLayer);
                final int bestHeight = params.getLayout()
                        .getLayerHeight(bestLayer);
                final int paeloWidth;
                // For a portrait layer the DRM bounds are swapped so the longer bound lines up
                // with the longer side; 1920x1080 becomes 1080x1920 for a 1000x2000 layer.
                if (bestWidth < bestHeight) {
                    paeloWidth = maxResolution.width;
                    maxResolution.width = maxResolution.height;
                    maxResolution.height = paeloWidth;
                }

                // A layer that fits inside the bounds is served at its own size; 800x600 within
                // 1920x1080 stays 800x600.
                if (maxResolution.width >= bestWidth
                    && maxResolution.height >= bestHeight) {
                    maxResolution.width = bestWidth;
                    maxResolution.height = bestHeight;
                } else {
                    // Compares the bound ratio with the layer ratio by cross-multiplying, then
                    // keeps the tighter side and rescales the other. For bounds 1080x1920 and a
                    // 2000-high, 1000-wide layer, 2,160,000 exceeds 1,920,000, so width becomes
                    // round(1920*1000/2000) = 960, giving 960x1920. Equal products keep the bounds
                    // unchanged.
                    final int scaledWidth = maxResolution.width * bestHeight;
                    final int scaledHeight = bestWidth * maxResolution.height;
                    if (scaledWidth != scaledHeight) {
                        if (scaledWidth < scaledHeight) {
                            maxResolution.height = (int) Math
                                    .round(maxResolution.width * bestHeight
                                           / (double)bestWidth);
                        } else {
                            maxResolution.width = (int) Math
                                    .round(maxResolution.height * bestWidth
                                           / (double) bestHeight);
                        }
                    }
                }
            } catch (final ImageLoadException e) {
                DebugLog.log( "ImageItemConnector: " + e.getMessage(),
                            DebugLog.LogLevel.ERROR, false );
                // Later callers see a null image and fall back to zero or missing values.
                image = null;
                loadFailed = true;
            }
        }
    }

    @Override
    public void attachListener(Observer observer) {
        super.attachListener(observer);
        // A PhotoListener observer also becomes the receiver of decoded tiles.
        if (observer instanceof PhotoListener) {
            setPhotoListener((PhotoListener) observer);
        }
    }

    public void setPhotoListener(PhotoListener listener) {
        photoListener = listener;
    }

    @Override
    public Callback getPropertyProvider() {
        if (null == propertyProvider) {
            propertyProvider = new ThumbnailDecodeListener();
        }
        return propertyProvider;
    }

    // -------------------- Inner classes --------------------

    private class ThumbnailDecodeListener extends SendHandler.Base
            implements EventSink {
        /**
         * One-element int array passed to every extractRegions call made by this listener.
         */
        private int[] decodeBuffer = new int[1];

        /**
         * Turns a request for tile ids into one TileImageHolder per extracted region and hands the
         * array to photoListener.
         */
        public void onImagesDecoded(AsyncResult request) {
            if (null == request) return;
            ensureImageLoaded();
            final ImageId[] imageIds = (ImageId[])request.getValue();
            DecodedImage[] sourceImages = null;
            TileImageHolder[] targetImages = null;
            if ( null != image ) {
                sourceImages = image.extractRegions(imageIds, decodeBuffer, null);
            }
            // Without a decoded image, or when extraction returns null, each id gets an empty
            // DecodedImage, so 3 requested ids still yield 3 holders, each with zero-byte data.
            if ( null == sourceImages ) {
                sourceImages = new DecodedImage[imageIds.length];
                for ( int i = 0; i < sourceImages.length; i++ ) {
                    final DecodedImage sourceImage = new DecodedImage();
                    sourceImage.setData( new byte[0] );
                    sourceImages[i] = sourceImage;
                }
            }
            targetImages = new TileImageHolder[sourceImages.length];
            // Holder i pairs imageIds[i] with the i-th extracted region, and the length of the
            // extracted array sets the count.
            for ( int i = 0; i < sourceImages.length; i++ ) {
                final TileImageHolder targetImage = new TileImageHolder();
                targetImage.setImage( imageIds[i]);
                targetImage.setSource(sourceImages[i]);
                targetImages[i] = targetImage;
            }
            photoListener
                .onChange(new AsyncResult(targetImages));
        }
    }

    @Override
    protected boolean connectItem( final AlbumItem item ) {
        // Searches depth-first: sub-albums come before this album's own photos, and the first
        // match wins.
        final Album idm = (Album) item;
        final List< Album > subAlbums = idm.getSubAlbums();
        for ( Album sub : subAlbums ) {
            if ( connectItem( sub ) ) return true;
        }
        final List< Photo > photos = idm.getPhotos();
        for ( Photo imageItem : photos ) {
            if ( matchItem( imageItem ) ) {
                // Only records where the photo is; decoding waits for ensureImageLoaded.
                imageFactory = sessionFactory.getDecoder();
                imagePath = imageItem.getUrl();
                imageFile = new File( imagePath );
                return true;
            }
        }
        return false;
    }
}
