package qnext.external.services.sphoto.handlers;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Part;
import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.queue.Request;
import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.common.web.HttpServerBase;
import qnext.external.services.common.http.RequestUtil;
import qnext.external.services.common.web.ResponseHandler;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.ImageTransforms;
import qnext.external.services.lib.core.util.FileNames;
import qnext.external.services.lib.text.util.escape.Escaper;
import qnext.external.services.lib.text.util.xml.XmlDocuments;
import qnext.external.services.file.wserver.ZipFile;
import qnext.external.services.sphoto.KPSService;
import qnext.external.services.sphoto.core.PhotoModule;
import qnext.external.services.sphoto.pyramid.PyramidParam;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.TileId;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;
import qnext.external.services.sphoto.dialogs.KPSPropertiesDialog;
import qnext.external.services.sphoto.tasks.MultiTileTask;
import qnext.external.services.sphoto.tasks.TileTask;
import qnext.external.services.sphoto.view3.ImageGeometry;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.resource.PhotoNodeResource;
import qnext.services.api.CommonAPI;
import qnext.services.api.ResourceAPI;

/**
 * This class handles the HTTP communication with the web components (XML or JSON responses).
 */
public final class PhotoHttpServer extends HttpServerBase implements ResponseCodes {
    /** Define the tag that will surround the list of albums. */
    private static final String ALBUMS_TAG = "albums";
    /** Define the tag that will surround the list of photo names for a specific album. */
    private static final String ALBUM_TAG = "album";
    /** Define the tag that will surround an image name & duid */
    private static final String PHOTO_TAG = "photo";
    /** Define the tag denoting the name of an item. */
    private static final String NAME_TAG = "name";
    /** Define the tag denoting the size of a photo. */
    private static final String SIZE_TAG = "size";
    /** Define the tag denoting the Duid of a photo. */
    private static final String DUID_TAG = "duid";
    /** Define the tag denoting the aspect ratio of a photo. */
    private static final String ASPECT_TAG = "aspect";
    /** Define the tag denoting the resolution of a photo. */
    private static final String RESOLUTION_TAG = "resolution";

    /** Define the tag denoting date of last modification for a photo. */
    private static final String DATE_MODIFIED_TAG = "dateModified";
    /** Define the tag denoting bit depth for a photo. */
    private static final String BIT_DEPTH_TAG = "bitDepth";
    /** Define the tag that will surround an individual meta item. */
    private static final String META_TAG = "meta";

    /** Define the tag that will surround the pyramid information of a photo. */
    private static final String PYRAMID_TAG = "pyramid";

    /** Define the tag used when returning a description. */
    private static final String DESCRIPTION_TAG = "description";
    /** Define the tag used when returning tile information. */
    private static final String TILE_TAG = "tile";
    /** Define the tag used when returning layer information. */
    private static final String LAYER_TAG = "layer";
    /** Define the tag used when returning image dimensions for the pyramid. */
    private static final String PYRAMID_DIMENSIONS_TAG = "pyramidDimensions";
    /** Define the tag used when returning image dimensions from the original. */
    private static final String ORIGINAL_DIMENSIONS_TAG = "originalDimensions";
    /** Define the tag used for returning a width in XML. */
    private static final String WIDTH_TAG = "width";
    /** Define the tag used for returning a height in XML. */
    private static final String HEIGHT_TAG = "height";
    /** Define the tag used for returning a count in XML. */
    private static final String COUNT_TAG = "count";

    /** Define the tag to enclose a response to an upload request. */
    private static final String UPLOAD_TAG = "upload";
    /** Define the tag to enclose a response to an upload validation request. */
    private static final String VALIDATED_TAG = "validated";

    /** Define a tag describing the success or failure of a request. */
    private static final String STATUS_TAG = "status";

    /** Define "success", a value for the STATUS_TAG. */
    private static final String SUCCESS_TAG = "success";
    /** Define "fail", a value for the STATUS_TAG. */
    private static final String FAIL_TAG = "fail";

    /** Define the DOWNLOAD_TAG used when returning download capability. */
    private static final String DOWNLOAD_TAG = "download";
    /** Define the tag used to return the status "allow". */
    private static final String ALLOW_TAG = "allow";
    /** Define the tag used to return the status "forbid". */
    private static final String FORBID_TAG = "forbid";

    /** Define whether this component is enabled. */
    private static final boolean ENABLED = true;

    /** Define the directory where uploads should be saved. */
    private String uidDirectory = null;

    /** Define the Photo service. */
    private KPSService service;

    /** Define the data cache used by the service. */
    private RequestQueue dataCache;

    /** Define a list of all the albums (and their contents). */
    private Album albums;

    /** When set, downloading is forbidden. */
    private boolean allowDownload;

    /** Specify the max allowable number of zipjobs waiting. */
    private static final int MAX_ZIP_JOBS = 32;

    /** Specify the zipjobs waiting for photos from the nodes. */
    private LinkedHashMap zipJobs = new LinkedHashMap();
    /** Define whether in debug mode. */
    private static final boolean DEBUG = true;

    /**
     * Define the regular expression that will pick out a photo path, making use of the presence of a slash.
     */
    public static final String PHOTO_PATH_REGEX = "/[0-9]/*";
    /** Define a compiled regular expression to look for photo request. */
    public static final Pattern PHOTO_PATH_PATTERN = Pattern.compile(PHOTO_PATH_REGEX);

    /**
     * Constructor.
     * 
     * @param service the service this web server serves.
     * @param config configuration
     */
    public PhotoHttpServer(KPSService service, CommonAPI config) {
        super(config);
        this.service = service;
        this.dataCache = new RequestQueue();
        staticFiles.add("index.html");
        staticFiles.add("style.css");
        applicationName = "NimbusPhoto";
    }

    /**
     * Set the images.
     * 
     * @param album list of all photos
     */
    public void setAlbums(Album album) {
        albums = album;
    }

    /**
     * Set the download flag; when set, downloading of photos is forbidden.
     * 
     * @param allow true to forbid downloads
     */
    public void setAllowDownload(boolean allow) {
        allowDownload = allow;
    }

    /**
     * Specify the uid directory.
     * 
     * @param uidDir the uidDir
     */
    public void setUid(String uidDir) {
        // uid dir should never be overwritten
        if (null != uidDirectory) {
            if (false == uidDirectory.equals(uidDir)) {
                throw new IllegalArgumentException("Try to set a new uid directoty in KPSHTTPServer");
            }
        }
        else {
            uidDirectory = uidDir;
        }
    }

    /**
     * Serve a resource bundled with the service.
     */
    private PhotoResponseHandler serveResource(PhotoRequest req) {
        String fname = req.getImage();
        if (null != fname && false == isResourceNameWithinBase(fname)) {
            return new PhotoResponseHandler(108, null);
        }
        byte[] data = ResourceAPI.findServiceResource(KPSService.class, "http/" + fname);
        return new PhotoResponseHandler(108, data);
    }

    /**
     * Check that a resource name stays inside the bundled "http/" resource folder.
     * 
     * @param name the requested resource name
     * @return true if the name contains no parent folder segments
     */
    private static boolean isResourceNameWithinBase(String name) {
        String[] segments = name.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if ("..".equals(segments[i].trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetch photo info for a particular photo, taking care of issuing requests and waiting for responses as necessary.
     * 
     * @param sendNodeSet the subnet for requests
     * @param duid the duid
     * @return image info for the given duid.
     */
    private ImageRectUniTile fetchPhotoInfo(Sender sendNodeSet, Duid duid) {
        Request req = new TileTask(dataCache, sendNodeSet);
        Subscription subs = new Subscription(duid, req, true);
        dataCache.enqueue(sendNodeSet, subs);
        while (false == req.isDone()) {
            synchronized (req) {
                try {
                    req.wait(20);
                }
                catch (InterruptedException e) {
                    DebugLog.log(e);
                }
            }
        }
        return (ImageRectUniTile) req.getResult();
    }

    /**
     * Build the list of albums with their sizes.
     */
    private PhotoResponseHandler buildAlbumList(PhotoRequest req) {
        boolean isXML = false == req.isJsonUrl();

        // initialize structures
        Element albumsElement = null;
        StringBuffer response = null;
        if (isXML) {
            albumsElement = XmlDocuments.createRoot(ALBUMS_TAG);
        }
        else {
            response = new StringBuffer();
            response.append(req.getCallback());
            response.append("({");
        }

        // write the download permissions status out:
        String downloadStatus = null;
        if (true == allowDownload) {
            downloadStatus = FORBID_TAG;
        }
        else {
            downloadStatus = ALLOW_TAG;
        }
        if (isXML) {
            albumsElement.setAttribute(DOWNLOAD_TAG, downloadStatus);
        }
        else {
            response.append(DOWNLOAD_TAG);
            response.append(": '");
            response.append(downloadStatus);
            response.append("',");
        }
        if (false == isXML) {
            response.append(ALBUMS_TAG + ": [");
        }

        // write out the names and sizes of each album
        boolean first = true;
        Iterator albumIt = albums.getSubAlbums().iterator();
        while (albumIt.hasNext()) {
            Album album = (Album) albumIt.next();
            Element albumElement = null;
            // get the album name
            if (isXML) {
                albumElement = XmlDocuments.addChild(albumsElement, ALBUM_TAG);
            }
            else {
                if (first == false) {
                    response.append(",");
                }
                first = false;
            }
            if (isXML) {
                albumElement.setAttribute(NAME_TAG, Escaper.escapeXml(album.getName()));
            }
            else {
                String name = Escaper.escapeJavaScript(album.getName());
                response.append("{");
                response.append(NAME_TAG);
                response.append(": '");
                response.append(name);
                response.append("'");
            }

            // get the number of photos in the album
            int size = album.getPhotos().size();
            if (isXML) {
                albumElement.setAttribute(SIZE_TAG, String.valueOf(size));
            }
            else {
                response.append(", ");
                response.append(SIZE_TAG);
                response.append(": ");
                response.append(size);
                response.append("}");
            }
        } // end of iteration through albums

        // return the full XML
        if (isXML) {
            return new PhotoResponseHandler(3, XmlDocuments.toXml(albumsElement.getOwnerDocument()));
        }
        response.append("]});");
        return new PhotoResponseHandler(4, response);
    }

    /**
     * Build the list of photos of the requested album.
     */
    private PhotoResponseHandler buildAlbumPhotos(PhotoRequest req) {
        boolean isXML = false == req.isJsonUrl();
        String albumName = req.getName();

        // initialize structures
        Element albumElement = null;
        StringBuffer response = null;
        if (isXML) {
            albumElement = XmlDocuments.createRoot(ALBUM_TAG);
        }
        else {
            response = new StringBuffer();
            response.append(req.getCallback());
            response.append("({");
        }
        // write out the name of the album
        if (isXML) {
            albumElement.setAttribute(NAME_TAG, Escaper.escapeXml(albumName));
        }
        else {
            String name = Escaper.escapeJavaScript(albumName);
            response.append("name");
            response.append(": '");
            response.append(name);
            response.append("', photos: [");
        }
        // test if aspect ratio requested
        boolean withInfo = req.isRequireAspectRatio();
        // search for this album
        Iterator albumIt = albums.getSubAlbums().iterator();
        while (albumIt.hasNext()) {
            Album album = (Album) albumIt.next();
            if (album.getName().equals(albumName)) {
                // write out the album contents
                boolean first = true;
                Iterator photoIt = album.getPhotos().iterator();
                while (photoIt.hasNext()) {
                    Photo photo = (Photo) photoIt.next();
                    Element photoElement = null;
                    if (isXML) {
                        photoElement = XmlDocuments.addChild(albumElement, PHOTO_TAG);
                    }
                    else {
                        if (first == false) {
                            response.append(",");
                        }
                        first = false;
                    }
                    if (isXML) {
                        photoElement.setAttribute(NAME_TAG, Escaper.escapeXml(photo.getName()));
                    }
                    else {
                        String name = Escaper.escapeJavaScript(photo.getName());
                        response.append("{");
                        response.append(NAME_TAG);
                        response.append(": '");
                        response.append(name);
                        response.append("'");
                    }
                    String duidString = photo.getDuid().toString();
                    if (isXML) {
                        photoElement.setAttribute(DUID_TAG, duidString);
                    }
                    else {
                        response.append(",");
                        response.append(DUID_TAG);
                        response.append(": '");
                        response.append(duidString);
                        response.append("'");
                    }

                    ImageRectUniTile tileInfo = withInfo ? fetchPhotoInfo(service.getSendNodeSet(), photo.getDuid()) : null;
                    if (null != tileInfo && 0 == tileInfo.getErrorCode()) {
                        // put in the aspect ratio:
                        ImageGeometry imParam = new ImageGeometry();
                        boolean success = imParam.applyConfig(tileInfo.getProperty(), true);
                        if (!success) {
                            DebugLog.log("imageParam.init returned false", DebugLog.LogLevel.WARNING, false);
                        }
                        double ratio = imParam.getScale();
                        String ratioString = Double.toString(ratio);
                        if (isXML) {
                            photoElement.setAttribute(ASPECT_TAG, ratioString);
                        }
                        else {
                            response.append(",aspectRatio: ");
                            response.append(ratioString);
                        }
                        // resolution: max of the two dimensions
                        int maxPixel = imParam.getPixelWidth();
                        int pixelHeight = imParam.getPixelHeight();
                        if (pixelHeight > maxPixel) maxPixel = pixelHeight;
                        String resString = Integer.toString(maxPixel);
                        if (isXML) {
                            photoElement.setAttribute(RESOLUTION_TAG, resString);
                        }
                        else {
                            response.append("," + RESOLUTION_TAG + ": ");
                            response.append(resString);
                        }
                        String sizeString = String.valueOf(tileInfo.getProperty().getLong("Size [Bytes]", -1L));
                        if (isXML) {
                            photoElement.setAttribute(SIZE_TAG, sizeString);
                        }
                        else {
                            response.append("," + SIZE_TAG + ": ");
                            response.append(sizeString);
                        }
                    }
                    if (false == isXML) {
                        response.append("}");
                    }
                } // end of iteration through photos in album
            } // if album found
        } // end of iteration through albums
        // return the full XML
        if (isXML) {
            String xml = XmlDocuments.toXml(albumElement.getOwnerDocument());
            return new PhotoResponseHandler(3, xml);
        }
        else {
            response.append("]});");
            return new PhotoResponseHandler(4, response);
        }
    }

    /**
     * Return the photo object described in the request.
     * 
     * @param req the PhotoRequest
     * @return the photo, or null if not found.
     */
    private Photo findPhotoFromRequest(PhotoRequest req) {
        Photo photo = null;
        // if duid provided, try to use that
        String duid = null;
        duid = req.getPhotoId();
        if (null == duid) {
            duid = req.getPhotoIdParam();
        }
        if (null != duid) {
            photo = findPhotoByDuid(duid);
        }
        return photo;
    }

    /**
     * Find a photo by it's duid.
     * 
     * @param duidStr the stringified duid.
     * @return the photo, or null if not found
     */
    private Photo findPhotoByDuid(String duidStr) {
        long duidLong = Long.parseLong(duidStr);
        Duid duid = new Duid(duidLong);
        DebugLog.debug("Search for photo with duid: " + duid);
        Photo photo = (Photo) albums.findPhotoByTuid(duid);
        if (null == photo) {
            DebugLog.debug("Can't find photo with duid: " + duid);
        }
        return photo;
    }

    /**
     * Serve an image tile of the requested photo.
     */
    private PhotoResponseHandler servePhotoImage(PhotoRequest req) {
        // find the photo
        Photo photo = findPhotoFromRequest(req);
        if (null == photo) {
            return new PhotoResponseHandler(11, null);
        }
        Duid duid = photo.getDuid();
        // read the Rotation setting. If it's not there, use the default value.
        int rotation = photo.getInt("RotationDegree", 0);
        // fetch the image tile
        Sender sendNodeSet = service.getSendNodeSet();

        MultiTileTask tileRequest = new MultiTileTask(dataCache, sendNodeSet);
        // specify tile to return
        TileId tileId = req.getTile();
        if (null != tileId) {
            Collection pendTiles = new LinkedList();
            pendTiles.add(tileId);
            tileRequest.setPendingTiles(pendTiles);
        }
        Subscription subs = new Subscription(duid, tileRequest, true);
        dataCache.enqueue(sendNodeSet, subs);
        // wait (synchronized!) for node to wake up request
        synchronized (tileRequest) {
            while (false == tileRequest.isDone()) {
                try {
                    tileRequest.wait(20);
                }
                catch (InterruptedException e) {
                    DebugLog.log(e);
                }
            }
        }

        // get the result after the wait
        Object result = tileRequest.getResult();

        // check if the tile couldn't be loaded
        if (result instanceof Integer) {
            tileRequest.release(duid);
            tileRequest.destroy();
            return new PhotoResponseHandler(11, null);
        }

        // get the resulting tile:

        BinaryTile tile = (BinaryTile) result;
        byte[] data = tile.decodeImage().getBytes();
        if (0 != rotation) {
            data = ImageRotator.rotate(data, rotation);
        }
        // unsubscribe from the duid of a tile provided by a child task
        MultiTileTask childRequest = tileRequest.getChildTask();
        if (null != childRequest) {
            TileContainer possibleHit = childRequest.getTileSource();
            if (null != possibleHit) {
                childRequest.release(possibleHit.getDuid());
            }
        }
        tileRequest.release(duid);
        tileRequest.destroy();
        return new PhotoResponseHandler(102, data);
    }

    /**
     * Serve a reduced jpeg of the requested photo.
     */
    private PhotoResponseHandler serveReducedJpeg(PhotoRequest req) {
        // find the photo
        Photo photo = findPhotoFromRequest(req);
        if (null == photo) {
            return new PhotoResponseHandler(11, null);
        }
        Duid duid = photo.getDuid();

        // get the photo size from the config
        Integer sizeX = req.getSizeX();
        Integer sizeY = req.getSizeY();
        DrmSettings drmConfig = service.getDRMConfiguration();
        if (drmConfig.isResizable() || null == sizeX || null == sizeY) {
            Dimension dim = drmConfig.getSize();
            sizeX = dim.width;
            sizeY = dim.height;
        }

        // fetch the render image
        byte[] data = renderPhoto(duid, sizeX.intValue(), sizeY.intValue());
        return new PhotoResponseHandler(105, data);
    }

    /**
     * Get the jpeg for the photo with this duid and Height/Width at node.
     * 
     * @param duid the duid
     * @param sizeX width of image
     * @param sizeY height of image
     * @return the jpeg byte array
     */
    private byte[] renderPhoto(Duid duid, int sizeX, int sizeY) {
        return PhotoNodeResource.renderPhoto(service.getSendNodeSet(), dataCache, null, duid, sizeX, sizeY);
    }

    /**
     * Build the pyramid details of the requested photo.
     */
    private PhotoResponseHandler buildPhotoDetails(PhotoRequest req) {
        // check if we want XML or JSON response format
        boolean isXML = false == req.isJsonUrl();

        // find the photo
        Photo photo = findPhotoFromRequest(req);
        if (null == photo) {
            return new PhotoResponseHandler(11, null);
        }
        // fetch image tile or photo tile request
        ImageRectUniTile tile = fetchPhotoInfo(service.getSendNodeSet(), photo.getDuid());
        if (null == tile || 0 != tile.getErrorCode()) {
            return new PhotoResponseHandler(11, null);
        }

        PyramidParams param = tile.getTileInfo();
        PyramidParam params = param.getLayout();

        ImageGeometry geometry = new ImageGeometry();
        Properties photoProps = tile.getProperty();

        int rotation = photo.getInt("RotationDegree", 0);
        AffineTransform rotateAlongCenter = null;

        // initialize image geometry
        geometry.applyConfig(photoProps, false);

        // initialize rendering structures
        Element responseElement = null;
        StringBuffer response = null;
        if (isXML) {
            responseElement = XmlDocuments.createRoot(PYRAMID_TAG);
        }
        else {
            response = new StringBuffer();
            response.append(req.getCallback());
            response.append("({");
        }

        // determine top layer dimensions
        int nLayers = param.getLayerCount();
        byte topLayer = (byte) (nLayers - 1);
        int width = params.levelWidth(topLayer);
        int height = params.levelHeight(topLayer);
        if (0 != rotation) {
            rotateAlongCenter = AffineTransform.getRotateInstance(Math.toRadians(rotation));
            Rectangle rcBounding = ImageTransforms.boundingBox(rotateAlongCenter, width, height);
            width = rcBounding.width;
            height = rcBounding.height;
        }
        if (isXML) {
            Element dimensions = XmlDocuments.addChild(responseElement, PYRAMID_DIMENSIONS_TAG);
            dimensions.setAttribute(WIDTH_TAG, String.valueOf(width));
            dimensions.setAttribute(HEIGHT_TAG, String.valueOf(height));
        }
        else {
            response.append(PYRAMID_DIMENSIONS_TAG);
            response.append(": {" + WIDTH_TAG + ": ");
            response.append(width);
            response.append(", " + HEIGHT_TAG + ": ");
            response.append(height);
            response.append("}, ");
        }

        // determine original image dimensions
        width = photoProps.getInt("Width [Pixels]", 0);
        height = photoProps.getInt("Height [Pixels]", 0);
        if (0 != rotation) {
            rotateAlongCenter = AffineTransform.getRotateInstance(Math.toRadians(rotation));
            Rectangle rcBounding = ImageTransforms.boundingBox(rotateAlongCenter, width, height);
            width = rcBounding.width;
            height = rcBounding.height;
        }
        if (isXML) {
            Element dimensions = XmlDocuments.addChild(responseElement, ORIGINAL_DIMENSIONS_TAG);
            dimensions.setAttribute(WIDTH_TAG, String.valueOf(width));
            dimensions.setAttribute(HEIGHT_TAG, String.valueOf(height));
        }
        else {
            response.append(ORIGINAL_DIMENSIONS_TAG);
            response.append(": {" + WIDTH_TAG + ": ");
            response.append(width);
            response.append(", " + HEIGHT_TAG + ": ");
            response.append(height);
            response.append("}, ");
        }

        // determine tile dimensions
        width = params.getWidth();
        height = params.getHeight();
        if (0 != rotation) {
            Rectangle rcBounding = ImageTransforms.boundingBox(rotateAlongCenter, width, height);
            width = rcBounding.width;
            height = rcBounding.height;
        }
        if (isXML) {
            Element dimensions = XmlDocuments.addChild(responseElement, TILE_TAG);
            dimensions.setAttribute(WIDTH_TAG, String.valueOf(width));
            dimensions.setAttribute(HEIGHT_TAG, String.valueOf(height));
        }
        else {
            response.append("tileDimensions: {" + WIDTH_TAG + ": ");
            response.append(width);
            response.append(", " + HEIGHT_TAG + ": ");
            response.append(height);
            response.append("}, ");
        }

        // determine the number of layers
        if (isXML) {
            Element layerElement = XmlDocuments.addChild(responseElement, LAYER_TAG);
            layerElement.setAttribute(COUNT_TAG, String.valueOf(nLayers));
        }
        else {
            response.append("layerCount: ");
            response.append(nLayers);
        }

        // determine if a description is requested
        String wantDescription = req.getDefaultFalse();
        if (isXML && null != wantDescription && wantDescription.equals("true")) {
            Element descripElement = XmlDocuments.addChild(responseElement, DESCRIPTION_TAG);

            // name
            descripElement.setAttribute(NAME_TAG, Escaper.escapeXml(photoProps.getString("Name")));

            // file size in bytes
            descripElement.setAttribute(SIZE_TAG, photoProps.getString("Size [Bytes]"));

            // DUID
            descripElement.setAttribute(DUID_TAG, photo.getDuid().toString());

            // date modified
            long millis = photoProps.getLong("DateModified");
            String dateString = new Date(millis).toString();
            descripElement.setAttribute(DATE_MODIFIED_TAG, dateString);

            // bitdepth
            descripElement.setAttribute(BIT_DEPTH_TAG, photoProps.getString("BitDepth"));

            // meta data
            Iterator metaIt = photoProps.iterator();
            while (metaIt.hasNext()) {
                Map.Entry metaEntry = (Map.Entry) metaIt.next();
                String key = (String) metaEntry.getKey();
                String value = (String) metaEntry.getValue();
                if (null != value && null != key) {
                    // test if not to exclude
                    if (false == KPSPropertiesDialog.alExclude.contains(key)) {
                        Element metaElement = XmlDocuments.addChild(descripElement, META_TAG);
                        metaElement.setAttribute("key", key);
                        metaElement.setAttribute("value", value);
                    }
                }
            }
        } // END if want description

        // set rotation
        if (false == isXML) {
            response.append(", rotation: ");
            response.append(rotation);
            response.append("});");
        }

        // return the full XML
        if (isXML) {
            String xml = XmlDocuments.toXml(responseElement.getOwnerDocument());
            return new PhotoResponseHandler(106, xml);
        }
        else {
            return new PhotoResponseHandler(4, response);
        }
    }

    /**
     * This request is called by the Upload application. It returns an XML response similar to this:
     * <p>
     * <br>
     * &lt;upload status="success"/&gt; <br>
     * &lt;upload status="fail"/&gt; <br>
     * 
     * A validation request deletes the named uploaded files and returns their count.
     * 
     * @param req The request with all the HTTP data and actual upload.
     * 
     * @return a response to the upload request, or null if neither a validation nor an upload was posted
     */
    private PhotoResponseHandler handleUpload(PhotoRequest req) {
        // get validated param
        String validated = req.getUploadValidate();
        if (null != validated) {
            String[] fileNames = validated.split("\\|");
            int deleted = 0;
            File userDir = new File(uidDirectory);
            File photoDir = new File(userDir, "photos");

            for (int i = 0; i < fileNames.length; i++) {
                // only the plain file name is used
                File toDelete = new File(fileNames[i]);
                File file = new File(photoDir, toDelete.getName());
                if (file.delete()) {
                    ++deleted;
                }
            }
            // build response and return
            Element responseElement = XmlDocuments.createRoot(UPLOAD_TAG);
            responseElement.setAttribute(VALIDATED_TAG, Integer.toString(deleted));
            String xml = XmlDocuments.toXml(responseElement.getOwnerDocument());
            return new PhotoResponseHandler(130, xml);
        }
        // check that we've got a photo to upload
        else {
            Object uploadFile = req.getUploadFile();
            if (null != uploadFile) {
                // build response object
                Element responseElement = XmlDocuments.addChild(XmlDocuments.addChild(XmlDocuments.createRoot("html"), "body"), UPLOAD_TAG);
                Part uploadedPart = (Part) uploadFile;

                // if upload is an image
                boolean success = false;
                if (uploadedPart.getContentType().startsWith("image/")) {
                    // target in uid directory
                    File uploadDir = new File(uidDirectory);
                    File fnameToUse = new File(uploadDir, "photos");
                    if (false == fnameToUse.exists()) {
                        // create directory
                        fnameToUse.mkdirs();
                    }
                    File toUse = new File(fnameToUse, new File(uploadedPart.getFilename()).getName());
                    success = writeFile(toUse, req.getBody(), uploadedPart.getStart(), uploadedPart.getLength());
                }
                if (success) {
                    // is ok
                    responseElement.setAttribute(STATUS_TAG, SUCCESS_TAG);
                }
                else {
                    // fails
                    responseElement.setAttribute(STATUS_TAG, FAIL_TAG);
                }
                String xml = XmlDocuments.toXml(responseElement.getOwnerDocument());
                return new PhotoResponseHandler(130, xml);
            }
        }
        return null;
    }

    /**
     * Write out a byte array to a file.
     * 
     * @param fileName the fileName
     * @param bytes the bytes
     * @param offset offset in the buffer
     * @param length length of buffer to write
     * @return true if the file was written successfully
     */
    private static boolean writeFile(File fileName, byte[] bytes, int offset, int length) {
        if (fileName == null || bytes == null) {
            throw new IllegalArgumentException("File name or bytes is null - not allowed!");
        }
        boolean success = false;
        if (offset + length > bytes.length) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(bytes, offset, length);
            fos.flush();
            success = true;
        }
        catch (FileNotFoundException ex) {
            DebugLog.log(ex, DebugLog.LogLevel.WARNING);
        }
        catch (IOException ex) {
            DebugLog.log(ex, DebugLog.LogLevel.WARNING);
        }
        finally {
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (IOException ex2) {
                    DebugLog.log(ex2, DebugLog.LogLevel.WARNING);
                }
            }
        }
        return success;
    }

    /**
     * Download a single photo, either rendered in preview size or as the original file.
     */
    private PhotoResponseHandler downloadPhoto(PhotoRequest req) {
        PhotoResponseHandler response;
        boolean wantOriginal = req.isOriginals();
        // check download permission
        if (wantOriginal && allowDownload) {
            // forbid to download original images
            response = new PhotoResponseHandler(12, null);
        }
        else if (null == findPhotoFromRequest(req)) {
            response = new PhotoResponseHandler(11, null);
        }
        // OK, allowed to download!
        else {
            if (false == wantOriginal) {
                // get the node resource
                Photo photo = findPhotoFromRequest(req);
                Duid duid = photo.getDuid();
                // render photo with width and height of declared preview size
                Dimension dim = service.getDRMConfiguration().getPreviewSize();
                byte[] jpegByteArr = renderPhoto(duid, dim.width, dim.height);
                String downloadFileName = FileNames.withExtension(photo.getName(), ".jpg");
                Object[] data = { new Long(jpegByteArr.length), downloadFileName };
                response = new PhotoResponseHandler(110, data);
                // write the initiating response
                response.write(req.getConnection());
                try {
                    streamBytes(req, new ByteArrayInputStream(jpegByteArr), false);
                }
                catch (IOException e) {
                    DebugLog.log(e);
                }
                response = new PhotoResponseHandler(112, null);
            }
            else { // stream the original file
                String testName = findPhotoFromRequest(req).getUrl();
                response = streamFile(req, new File(testName));
            }
        }
        return response;
    }

    /**
     * Prepare a zip job for the requested photos.
     * 
     * @param req the request holding the comma separated duids
     * @return a response holding the query to download the zip
     */
    private PhotoResponseHandler requestZip(PhotoRequest req) {
        String duidsString = req.getPhotoIdParam();
        DebugLog.debug("-> Request Zip: " + duidsString);
        PhotoResponseHandler response;
        // check download permission
        boolean wantOriginal = req.isOriginals();
        if (wantOriginal && allowDownload) {
            // forbid to download original images if download is not allowed
            response = new PhotoResponseHandler(12, null);
        }
        // OK, allowed to download!
        else {
            // collect the files or duids of the requested photos
            String[] duidStringArr = (null == duidsString) ? new String[0] : duidsString.split(",");
            List items = new ArrayList(duidStringArr.length);
            for (int ii = 0; ii < duidStringArr.length; ++ii) {
                Photo found = findPhotoByDuid(duidStringArr[ii]);
                if (null == found) {
                    return new PhotoResponseHandler(11, null);
                }
                if (wantOriginal) {
                    items.add(new File(found.getUrl()));
                }
                else {
                    items.add(Duid.parse(duidStringArr[ii]));
                }
            }
            // create a unique id - date
            String zipName = String.valueOf(new Date().getTime());
            if (true == items.isEmpty()) {
                response = new PhotoResponseHandler(11, null);
            }
            else {
                ZipJob zipJob = new ZipJob(items, wantOriginal);
                zipJobs.put(zipName, zipJob);
                // remove excessive zipjobs
                if (MAX_ZIP_JOBS < zipJobs.size()) {
                    Object key = zipJobs.keySet().iterator().next();
                    zipJobs.remove(key);
                }
                DebugLog.debug("<- Response Zip: zipped " + items.size() + " items");
                response = new PhotoResponseHandler(18, "?downloadZip=true&uid=" + zipName);
            }
        }
        return response;
    }

    /**
     * Download a prepared zip job.
     */
    private PhotoResponseHandler downloadZip(PhotoRequest req) {
        String zipName = req.getParameter("uid");
        ZipJob zipJob = (ZipJob) zipJobs.get(zipName);
        return streamZip(req, zipName, zipJob);
    }

    /**
     * Zip the items of a zip job and stream the zip to the client.
     * 
     * @param req the request
     * @param uid the id of the zip job
     * @param zipJob the zip job, or null if not found
     * @return the response status
     */
    private PhotoResponseHandler streamZip(final PhotoRequest req, final String uid, final ZipJob zipJob) {
        // check that the zip job exists
        if (null == zipJob) {
            String message = "Could not find an entry for the zipped file: " + uid;
            DebugLog.log(message, DebugLog.LogLevel.ERROR, true);
            return new PhotoResponseHandler(116, message);
        }
        // create a pipe opener/closer
        InputStream pipeIn;
        final OutputStream pipeOut;
        try {
            pipeIn = new PipedInputStream();
            pipeOut = new PipedOutputStream((PipedInputStream) pipeIn);
        }
        catch (IOException ex) {
            DebugLog.log(ex, DebugLog.LogLevel.WARNING);
            return new PhotoResponseHandler(116, ex.getMessage());
        }
        // prepare to cancel the zipping in case the client stops reading
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // zip the file in a separate thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    // create a zip
                    ZipFile zipOut = null;
                    try {
                        zipOut = ZipFile.openForCompression(pipeOut);
                        int size = zipJob.items.size();
                        // process each of the items
                        for (int ii = 0; ii < size; ++ii) {
                            // stop without finishing the zip if the client cancelled
                            if (cancelled.get()) {
                                return;
                            }
                            // local file - add to zip
                            if (zipJob.isLocal()) {
                                zipOut.add((File) zipJob.items.get(ii));
                            }
                            // render from the nodes
                            else {
                                // get the node resource
                                Duid duid = (Duid) zipJob.items.get(ii);
                                Sender sendNodeSet = service.getSendNodeSet();
                                Properties props = fetchPhotoInfo(sendNodeSet, duid).getProperty();
                                String photoName = props.getString("Name");
                                Long photoSize = props.getLong("DateModified", System.currentTimeMillis());
                                // fetch the image
                                Dimension dim = service.getDRMConfiguration().getPreviewSize();
                                byte[] jpegByteArr = renderPhoto(duid, dim.width, dim.height);
                                InputStream stream = new ByteArrayInputStream(jpegByteArr);
                                photoName = FileNames.withExtension(photoName, ".jpg");
                                zipOut.addRedundant(photoName, stream, photoSize.longValue());
                            }
                        }
                        zipOut.finish();
                        DebugLog.debug("<- Response Donwload zipped file: " + uid + " finished zipping.");
                    }
                    catch (IOException ex) {
                        // log zip exception if it wasn't caused by user cancel
                        if (!cancelled.get()) DebugLog.log(ex, DebugLog.LogLevel.ERROR);
                    }
                }
                finally {
                    // this will close the pipe
                    try {
                        pipeOut.close();
                    }
                    catch (IOException ex) {
                        DebugLog.log(ex, DebugLog.LogLevel.WARNING);
                    }
                }
            }
        }, "Nimbus zipping zip- " + uid + " thread").start();

        // generate a response for the first time - holding the items needed for the client to continue
        Object[] data = { zipJob.getZipSize(), zipJob.getZipName() };
        PhotoResponseHandler response;
        response = new PhotoResponseHandler(113, data);
        // write out the first time response to the client
        response.write(req.getConnection());

        // stream the response to the client when ready
        try {
            boolean finished = streamBytes(req, pipeIn, true);
            DebugLog.debug("<- Response Donwload zipped file: " + uid + " finished sending.  isSuccess: " + finished);
            if (false == finished) {
                cancelled.set(true);
                response = new PhotoResponseHandler(112, null);
            }
            else {
                response = new PhotoResponseHandler(115, null);
            }
        }
        catch (IOException e) {
            DebugLog.log(e, DebugLog.LogLevel.WARNING);
            response = new PhotoResponseHandler(115, null);
        }
        finally {
            try {
                pipeIn.close();
            }
            catch (IOException ex) {
                DebugLog.log(ex, DebugLog.LogLevel.WARNING);
            }
        }
        return response;
    }

    /**
     * Stream a file.
     * 
     * @param req the RequestUtil making the request
     * @param file the file to send
     * @return the response status
     */
    private PhotoResponseHandler streamFile(RequestUtil req, File file) {
        InputStream stream;
        long length = file.length();
        try {
            stream = new FileInputStream(file);
        }
        catch (FileNotFoundException ex) {
            DebugLog.log(ex, DebugLog.LogLevel.WARNING);
            return new PhotoResponseHandler(116, ex.getMessage());
        }
        Object[] data = { length, file.getName() };
        PhotoResponseHandler response = new PhotoResponseHandler(110, data);
        // write initiate data - total length and name
        response.write(req.getConnection());
        try {
            // only send the file if not empty!
            if (length > 0) {
                streamBytes(req, stream, false);
            }
        }
        catch (IOException ex) {
            DebugLog.log(ex, DebugLog.LogLevel.WARNING);
        }
        finally {
            // close the input stream
            try {
                stream.close();
            }
            catch (IOException ignoredEx) {
            }
        }
        DebugLog.debug("<- Response Donwload: " + file + " total length=" + length);
        return new PhotoResponseHandler(112, null);
    }

    /**
     * Attempt to stream the contents of the inputstream to the client.
     * 
     * @param req the RequestUtil
     * @param input the is to stream from
     * @param zipped true if the data belongs to a zip download
     * @return true if the stream was sent completely, false if the client stopped accepting data
     * @exception IOException trouble reading/writing the data
     */
    private boolean streamBytes(RequestUtil req, InputStream input, boolean zipped) throws IOException {
        byte[] byteArr = new byte[8192];
        PhotoResponseHandler response;
        while (true) { // runs until cancelled or finished - or throws exception
            int bytesRead = input.read(byteArr);
            if (-1 == bytesRead) {
                return true;
            }
            byte[] ab;
            // only send the part of the response array that is required to fill
            // the data in the response:
            if (bytesRead < byteArr.length) {
                ab = new byte[bytesRead];
                System.arraycopy(byteArr, 0, ab, 0, ab.length);
            }
            else {
                ab = byteArr;
            }
            if (zipped) {
                response = new PhotoResponseHandler(114, ab);
            }
            else {
                response = new PhotoResponseHandler(111, ab);
            }
            if (false == response.write(req.getConnection())) {
                return false;
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected int classifyRequest(RequestUtil reqX) {
        PhotoRequest req = (PhotoRequest) reqX;
        if (null != req.getPyramid()) {
            return 106;
        }
        Integer sizeX = req.getSizeX();
        Integer sizeY = req.getSizeY();
        if (null != sizeX || null != sizeY) {
            return 105;
        }
        if (null != req.getPropertyUrl()) {
            return 0;
        }
        if (null != req.getImage()) {
            return 108;
        }
        if (null != req.getAlbum()) {
            return 101;
        }
        String captionVal = req.getAlbumList();
        if (null != captionVal && "true".equals(captionVal)) {
            return 100;
        }
        if (null != req.getZip()) {
            return 120;
        }
        if (null != req.getDownloadZip()) {
            return 121;
        }
        if (null != req.getDownload()) {
            return 110;
        }
        if (req.isUploadRequested()) {
            return 130;
        }
        if (null != req.getTile()) {
            return 102;
        }
        return 102;
    }

    /**
     * @inheritDoc
     */
    @Override
    public RequestUtil createRequest(HTTPConnect con, int flags) {
        return new PhotoRequest(con);
    }

    /**
     * @inheritDoc
     */
    @Override
    public ResponseHandler createResponse(int code, Object value) {
        return new PhotoResponseHandler(code, value);
    }

    /**
     * @inheritDoc
     */
    @Override
    public ResponseHandler dispatchRequest(RequestUtil reqX) {
        PhotoRequest req = (PhotoRequest) reqX;
        int action = classifyRequest(req);
        switch (action) {
            case 100:
                return buildAlbumList(req);

            case 101:
                return buildAlbumPhotos(req);

            case 102:
                return servePhotoImage(req);

            case 105:
                return serveReducedJpeg(req);

            case 106:
                return buildPhotoDetails(req);

            case 108:
                return serveResource(req);

            case 110:
                return downloadPhoto(req);

            case 120:
                return requestZip(req);

            case 121:
                return downloadZip(req);

            case 130:
                return handleUpload(req);

            default:
                ;
        }
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected ConstantsProvider getConfig() {
        return PhotoModule.getInstance();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected Class getServiceClass() {
        return KPSService.class;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected ResponseHandler handleRequest(RequestUtil reqX) {
        String url = reqX.getUrl();
        PhotoRequest req = (PhotoRequest) reqX;
        ResponseHandler resp = null;

        // photo requests look like "/duid/" + param, e.g. /234567/details, /12345/reduced.jpg
        if (PHOTO_PATH_PATTERN.matcher(url).find()) {
            // ignore case
            String testUrl = url.toUpperCase();
            if (testUrl.endsWith("DETAILS")) {
                resp = buildPhotoDetails(req);
            }
            else if (testUrl.endsWith("REDUCED.JPG")) {
                resp = serveReducedJpeg(req);
            }
            else {
                resp = servePhotoImage(req);
            }
            return resp;
        }

        // find out if it's about albums
        String testUrl = url.toUpperCase();
        if (testUrl.contains("/GETALBUMS")) {
            resp = buildAlbumList(req);
        }
        else if (testUrl.contains("/GETALBUM")) {
            resp = buildAlbumPhotos(req);
        }
        if (null == resp) {
            // all the rest to base class
            resp = super.handleRequest(reqX);
        }
        return resp;
    }

    /**
     * This class represents a zip job in progress.
     * 
     */
    private static class ZipJob {
        /** The default zip name. */
        private static final String DEFAULT_ZIP_NAME = "NimbusPhotoShare.zip";

        /** The objects to pull from - DUIDs or files. */
        private final List items;

        /** True if the items are local files. */
        private final boolean local;

        /**
         * Constructor.
         * 
         * @param items the objects to pull from - DUIDs or files.
         * @param local true if the items are local files.
         */
        public ZipJob(List items, boolean local) {
            this.items = items;
            this.local = local;
        }

        /**
         * Returns the zip size, or -1 if unknown.
         * 
         * @return the zip size in bytes, or -1 if unknown.
         */
        public Long getZipSize() {
            return new Long((long) -1);
        }

        /**
         * Returns the name of the zipped file.
         * 
         * @return the name of the zipped file
         */
        public String getZipName() {
            return DEFAULT_ZIP_NAME;
        }

        /**
         * Returns the local flag.
         * 
         * @return true if the items are local files.
         */
        public boolean isLocal() {
            return local;
        }
    }
}
