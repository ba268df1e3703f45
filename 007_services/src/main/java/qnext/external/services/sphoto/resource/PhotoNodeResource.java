/*
 * Exposes album photo nodes as downloadable image resources. createResource advertises each image
 * node's original type, plus a JPEG alternative when the original is not JPEG, each with size
 * options from ImageOptions. openSession picks the first request whose type it can serve and works
 * out the output size and region. It then either streams the photo's file unchanged or renders a
 * JPEG through renderPhotoData. That method queues a RotatedTileTask on the request queue and
 * polls until it finishes. Node lookups go through the inherited node cache.
 */
package qnext.external.services.sphoto.resource;

import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.DataResponse;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IResource;
import com.zalrelix.service.resource.IService;
import com.zalrelix.service.resource.ResourceException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.PropertyHolder;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.resource.DataSession;
import qnext.external.services.common.data.resource.MimeTypeResource;
import qnext.external.services.common.data.resource.ServiceNode;
import qnext.external.services.common.data.resource.ServiceException;
import qnext.external.services.common.data.resource.ServiceResource;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.jpeg.JpegUtils;
import qnext.external.services.sphoto.KPSService;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.pyramid.ImageBuffer;
import qnext.external.services.sphoto.pyramid.node.ImageRectBase;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;
import qnext.external.services.sphoto.tasks.MultiTileTask;
import qnext.external.services.sphoto.tasks.RotatedTileTask;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.Photo;

public class PhotoNodeResource extends ServiceResource {

  /**
   * Supplies the send group used for rendering and the zone name used in toString.
   */
  private final KPSService service;
  /**
   * Used to find the file path of a photo when it is served unchanged.
   */
  private final Album nodeStore;

  /**
   * Used both as the advertised JPEG type and to match requests with equals, so a request must
   * carry this exact string.
   */
  private static final String JPEG_MIME = "image/jpg";

  public PhotoNodeResource(
      KPSService service,
      Album nodeStore) {
    this.service = service;
    this.nodeStore = nodeStore;

    if (PhotoSettings.TEST_RESOURCE_ENUMERATOR) {
      registerWithTester(true);
    }
  }

  @Override
  public void markDestroyed() {
    super.markDestroyed();

    if (PhotoSettings.TEST_RESOURCE_ENUMERATOR) {
      registerWithTester(false);
    }
  }

  /**
   * Loads the tester class by name and calls its static registration(IService, boolean). Any
   * Throwable is ignored, so registration is skipped silently when the class cannot be loaded.
   */
  private void registerWithTester(boolean register) {
    if (PhotoSettings.TEST_RESOURCE_ENUMERATOR) {
      try {
        Class trLive = Class.forName("qnext.external.services.examples.resourcetester.TRLive");
        Method method = trLive.getMethod("registration",
            new Class[]{
                IService.class,
                boolean.class});
        method.invoke(null,
            new Object[]{this, register});
      }
      catch(Throwable t) {
      }
    }

  }

  @Override
  public Sender getSendGroup() {
    return service.getSendNodeSet();
  }

  @Override
  public String getNodeName(ServiceNode nr) throws ServiceException {
    // The name comes from the node's "Name" property. A node that is not a PropertyHolder, or has
    // no name, causes a ServiceException.
    AbstractNode n = getCachedNode(nr);

    String name = null;
    if (n instanceof PropertyHolder) {
      name = ((PropertyHolder) n).getProperty().getString("Name");
    }

    if (null == name) {
      throw new ServiceException("Cannot get name of node " + n);
    }
    return name;
  }

  @Override
  public INode[] getChildNodes(AbstractNode n) {
    // Image nodes are leaves and get an empty array; every other node gets null.
    INode[] result = null;
    if (n instanceof ImageRectBase) {
      result = new INode[0];
    }
    return result;
  }

  @Override
  public INode getChildNode(AbstractNode n,
      int duid) {
    INode result = null;
    if (n instanceof ImageRectBase) {
      result = createNode((Duid) null, (INode) null);
    }
    return result;
  }

  @Override
  public int getCachedChildCount(AbstractNode n) {
    // 0 for image nodes, -1 for all others.
    return (n instanceof ImageRectBase) ? 0 : -1;
  }

  private String getMimeType(String format) {
    String type = null;
    // Lower-cased first, so "JPEG", "Jpg" and "jpeg" all map to the same type.
    format = format.toLowerCase();
    // jpeg, tiff, bmp, gif, png and tga are supported; anything else yields null.
    if (format.equals("jpeg") || format.equals("jpg")) {
      type = JPEG_MIME;
    }
    else if (format.equals("tiff") || format.equals("tif")) {
      type = "image/tiff";
    }
    else if (format.equals("bmp")) {
      type = "image/bmp";
    }
    else if (format.equals("gif")) {
      type = "image/gif";
    }
    else if (format.equals("png")) {
      type = "image/png";
    }
    else if (format.equals("tga")) {
      type = "image/tga";
    }
    else {
      DebugLog.warning("KPSResourceManager.getMimeType   unknown image format "
          + format);
    }

    return type;
  }

  /**
   * Copies only entries whose key and value are both non-null; both are cast to String.
   */
  public void copyProperties(Properties source,
      Map dest) {
    Iterator itr = source.iterator();
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      if (null != value && null != key) {
        dest.put(key, value);
      }
    }
  }

  @Override
  public IResource createResource(ServiceNode nr)
      throws ServiceException {
    AbstractNode n = getCachedNode(nr);

    if (n instanceof ImageRectBase) {
      Properties properties = ((ImageRectBase) n).getProperty();

      int width = properties.getInt("Width [Pixels]");
      int height = properties.getInt("Height [Pixels]");
      int sizeInBytes = properties.getInt("Size [Bytes]");
      String format = properties.getString("Encoding");

      // Any non-positive size or byte count, or an absent encoding, yields an empty
      // MimeTypeResource.
      boolean bad = (width <= 0) || (height <= 0)
          || (sizeInBytes <= 0) || (null == format);
      if (bad) {
        return new MimeTypeResource();
      }
      else {
        String originalMimeType = getMimeType(format);
        boolean isJpeg = originalMimeType.equals(JPEG_MIME);
        // A JPEG original is offered once; any other format is offered as itself and as JPEG.
        String[] mimeTypes = new String[isJpeg ? 1
            : 2];

        // Two option maps are always created, even when only one mime type is offered.
        int mapCount = 2;
        Map[] options = new Map[mapCount];
        for (int i = 0; i < mapCount; i++) {
          options[i] = new LinkedHashMap();
        }

        if (isJpeg) {
          mimeTypes[0] = JPEG_MIME;
          Map opt = options[0];
          // JPEG originals are sizable, so any size from 1x1 up to native can be requested.
          ImageOptions.setSizeOptions(opt,
              true,
              width,
              height);
          copyProperties(properties,
              opt);
        }
        else {
          mimeTypes[0] = originalMimeType;
          Map opt = options[0];
          // The original non-JPEG format is not sizable: it can only be requested at native size.
          ImageOptions.setSizeOptions(opt,
              false,
              width,
              height);
          copyProperties(properties,
              opt);

          // The JPEG alternative of a non-JPEG original is sizable and is rendered on request.
          mimeTypes[1] = JPEG_MIME;
          Map opt1 = options[1];
          ImageOptions.setSizeOptions(opt1,
              true,
              width,
              height);
          copyProperties(properties,
              opt1);
        }

        // The byte count reported is the original's, for every offered type.
        return new MimeTypeResource(mimeTypes,
            options,
            sizeInBytes);
      }
    }
    else {
      return super.createResource(nr);
    }
  }

  @Override
  protected IDataSession openSession(
      Duid duid,
      DataRequest[] drequests)
      throws ResourceException {
    if (null == drequests || 0 == drequests.length) {
      throw new IllegalArgumentException();
    }

    long start = 0;
    if (PhotoSettings.MEASURE_RESOURCE_API) {
      start = System.currentTimeMillis();
    }

    AbstractNode n = this.getNodeByDuid(duid);
    // Only ImageRectUniTile nodes can be opened; other nodes, including one not found, raise a
    // ServiceException.
    if (false == (n instanceof ImageRectUniTile)) {
      throw new ServiceException ("Invalid node " + n + " for DUID " + duid);
    }

    ImageRectUniTile photo = (ImageRectUniTile)n;
    Properties p = photo.getProperty();
    String encoding = p.getString ("Encoding");
    int width = p.getInt ("Width [Pixels]");
    int height = p.getInt ("Height [Pixels]");
    String originalMimeType = getMimeType (encoding);

    Map options = null;

    String mimeType = null;
    // Takes the first request whose preferred type is JPEG or the original type; options and
    // mimeType keep that request's values. If none matches, the error is thrown at the last index
    // and reports the last type tried.
    for (int i = 0; i < drequests.length; i++) {
      DataRequest dr = drequests[i];
      options = dr.getProperties();
      mimeType = dr.getPreferredType();

      if (mimeType.equals(JPEG_MIME) || mimeType.equals(originalMimeType)) {
        break;
      }
      else if ( i == (drequests.length-1)) {
        String errorDesc = "No matching mime type is found: " + mimeType + ", original=" + originalMimeType;
        throw new ServiceException (errorDesc);
      }
    }

    Dimension dimension = ImageOptions.getDimension(options);
    Rectangle roi = ImageOptions.getRoi(options);

    // Size falls back from the requested maximum to the region's size, then to the native size, so
    // dimension is never null after this block.
    if (null == dimension) {
      if (null != roi) {
        dimension = new Dimension(roi.width,
            roi.height);
      }
      else {
        dimension = new Dimension(width, height);
      }
    }

    // The file on disk is served as-is only when no region is requested and both the size and the
    // type equal the original's.
    boolean useOriginalResolution = (null != dimension) && (null == roi)
        && (width == (int) dimension.getWidth())
        && (height == (int) dimension.getHeight());

    // Served as a file only when the original type is asked for and useOriginalResolution also
    // holds; any other case is rendered.
    boolean useOriginalMimeType = mimeType.equals(originalMimeType);
    boolean useOriginalName = useOriginalResolution && useOriginalMimeType;

    Sender sender = getSendGroup();

    ImageId imageId = null;
    if (null != roi) {
      // Every region edge is divided by the longer side, so both axes share one scale. For a
      // 4000x3000 image, a region at x=1000 with width 2000 gives x0=0.25 and w0=0.5.
      int biggerVal = Math.max(width, height);
      double x0 = roi.x / (double) biggerVal;
      double y0 = roi.y / (double) biggerVal;
      double w0 = roi.width / (double) biggerVal;
      double h0 = roi.height / (double) biggerVal;

      int level = 0;
      // The level is the output length of the longer side for the whole image. For example, 500
      // pixels requested across w0=0.5 gives level round(500/0.5)=1000.
      if (height < width) { // If this is a landscape image.
        level = (int) Math.round(dimension.getWidth() / w0);
      }
      else { // If this is a portrait image.
        level = (int) Math.round(dimension.getHeight() / h0);
      }

      imageId = new ImageId(new Rectangle2D.Double(x0,
          y0,
          w0,
          h0),
          level);
    }

    byte[] buf = null;
    File file = null;
    if (useOriginalName) {
      // The file path comes from the album entry with the same id as the node.
      String filepath = ((Photo)nodeStore.findPhotoByTuid(duid)).getUrl();
      file = new File (filepath);
    }
    else {
      float quality = ImageOptions.getQuality(options);
      int interpolation = ImageOptions.getInterpolation(options);
      // renderPhotoData overwrites dimension with the rendered image's actual size, which the
      // metadata below then reports.
      buf = renderPhotoData(sender,
          nodeCache,
          duid,
          imageId,
          dimension,
          quality,
          interpolation);

      // A null buffer means the render task reported an error.
      if (null == buf) {
        throw new ResourceException();
      }
    }

    LinkedHashMap metadata = new LinkedHashMap();
    // Records the output size in the response metadata: the native size for a file, the rendered
    // size otherwise.
    ImageOptions.setNativeSize(metadata,
        dimension.width,
        dimension.height);

    DataResponse dr = new DataResponse (mimeType, metadata);
    DataSession ds = null;

    if (useOriginalName) {
      long sizeInBytes = file.length();

      // Streams the whole file, from offset 0 to its current length.
      ds = new DataSession(dr, file, 0, sizeInBytes);
    }
    else {
      int size = buf.length;
      ds = new DataSession(dr, buf, 0, size);
    }

    if (PhotoSettings.MEASURE_RESOURCE_API) {
      long end = System.currentTimeMillis();
      DebugLog.info("Photo RAPI: Prepare photo node data session for " + (end-start) + "ms" + "        dimensions: " + width + "x" + height);
    }

    return ds;
  }

  /**
   * Renders with the encoder's default JPEG quality and interpolation 1; imageId may be null to
   * render the whole image at width x height.
   */
  public static byte[] renderPhoto(
      Sender sender,
      RequestQueue rq,
      ImageId imageId,
      Duid duid,
      int width,
      int height) {
    return renderPhotoData(sender,
        rq,
        duid,
        imageId,
        new Dimension(width, height),
        -1,  /*default jpeg quality*/
        1);
  }

  private static byte[] renderPhotoData(
      Sender sender,
      RequestQueue rq,
      Duid duid,
      ImageId imageId,
      Dimension dimension,
      float quality,
      int interpolation) {
    RotatedTileTask task = new RotatedTileTask(rq, sender);
    task.setInterpolation(interpolation);

    // With an image id, the task renders that region at its level; without one, it renders the
    // whole image at the given size.
    if (null != imageId) {
      task.setImageSource(imageId);
    }
    else {
      task.setSize(dimension);
    }

    // Subscribing the task to the node starts the render; this thread then only waits for it.
    rq.enqueue(sender, new Subscription(duid, task, true));

    // Poll until the task has finished.
    while (!task.isDone()) {
      // The task's monitor is held for wait. The 20 ms timeout makes the loop recheck isDone even
      // if no notify arrives. An interrupt is logged and waiting continues.
      synchronized (task) {
        try {
          task.wait(20);
        }
        catch (InterruptedException e) {
          DebugLog.logException(e);
        }
      }
    }

    // On error, the child task's tile source and this task's hold on the node are released and the
    // task is destroyed before returning null.
    if (0 != task.getErrorCode()) {
      MultiTileTask errMtt = task.getChildTask();
      if (null != errMtt) {
        TileContainer errTc = errMtt.getTileSource();
        if (null != errTc) {
          errMtt.release(errTc.getDuid());
        }
      }
      task.release(duid);
      task.destroy();
      return null;
    }

    ImageBuffer ib = (ImageBuffer) task.getResult();
    BufferedImage image = ib.getImageBuffer().getImage();

    // Writes the real size back into the caller's Dimension, which openSession relies on for its
    // metadata.
    dimension.width = image.getWidth();
    dimension.height = image.getHeight();

    ByteArrayOutputStream bos = null;
    // A negative quality, such as the -1 from getQuality or renderPhoto, selects the encoder's
    // default.
    if (quality >= 0) {
      bos = JpegUtils.encodeWithQuality(image,
          quality);
    }
    else {
      bos = JpegUtils.encode(image);
    }

    // Same release and destroy steps as the error path, done only after the image has been
    // encoded.
    MultiTileTask mtt = task.getChildTask();
    if (null != mtt) {
      TileContainer tc = mtt.getTileSource();
      if (null != tc) {
        mtt.release(tc.getDuid());
      }
    }
    task.release(duid);
    task.destroy();

    return bos.toByteArray();
  }

  @Override
  public String toString() {
    return service + ": '" + service.getZoneName() + "' [" + DebugLog.describe(this);
  }
}
