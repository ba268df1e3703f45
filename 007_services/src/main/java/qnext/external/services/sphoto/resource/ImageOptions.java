/*
 * Defines the option keys that describe an image resource, with static helpers that write them
 * into a raw option map or read them back. PhotoNodeResource fills these maps when it advertises a
 * photo and reads them again from each data request, so the key names here are what both sides
 * agree on. Writers wrap every ResourceException in an IllegalStateException. Readers return null,
 * -1 or a default when a key is absent.
 */
package qnext.external.services.sphoto.resource;

import com.zalrelix.service.resource.ResourceException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Map;

import qnext.external.services.common.data.resource.BooleanProperty;
import qnext.external.services.common.data.resource.IntProperty;
import qnext.external.services.sphoto.core.PhotoSettings;

public final class ImageOptions {

  /**
   * Stored as a whole percentage; getQuality divides it by 100, so 85 becomes 0.85.
   */
  public static final IntProperty quality = new IntProperty("quality", 1, 100);
  public static final IntProperty interpolation = new IntProperty("image.interpolation", 0, 3);
  public static final BooleanProperty sizable = new BooleanProperty("image.sizable");

  public static final IntProperty widthMinimum = new IntProperty("image.width.minimum", 1, Integer.MAX_VALUE);
  public static final IntProperty heightMinimum = new IntProperty("image.height.minimum", 1, Integer.MAX_VALUE);

  public static final IntProperty widthMaximum = new IntProperty("image.width.maximum", 1, Integer.MAX_VALUE);
  public static final IntProperty heightMaximum = new IntProperty("image.height.maximum", 1, Integer.MAX_VALUE);

  public static final IntProperty widthNative = new IntProperty("image.width.native", 1, Integer.MAX_VALUE);
  public static final IntProperty heightNative = new IntProperty("image.height.native", 1, Integer.MAX_VALUE);

  /**
   * Region of interest in the same pixel units as the native width and height; PhotoNodeResource
   * later divides it by the longer native side.
   */
  public static final IntProperty roiX = new IntProperty("image.roi.x", 0, Integer.MAX_VALUE);
  public static final IntProperty roiY = new IntProperty("image.roi.y", 0, Integer.MAX_VALUE);
  public static final IntProperty roiWidth = new IntProperty("image.roi.width", 0, Integer.MAX_VALUE);
  public static final IntProperty roiHeight = new IntProperty("image.roi.height", 0, Integer.MAX_VALUE);

  /**
   * Lower size bound written for sizable images, letting a client ask for any size down to 1x1.
   */
  private static final Integer defaultMinimum = 1;

  /**
   * Native and maximum sizes are both set to the given size. The minimum is 1 for sizable images
   * and the full size otherwise, so a non-sizable 800x600 image can only be requested at exactly
   * 800x600.
   */
  public static final void setSizeOptions(
      Map options,
      boolean isSizable,
      int width,
      int height)
      throws IllegalStateException {
    Integer w = width;
    Integer h = height;
    try {
      sizable.set(options, isSizable);

      widthNative.set(options, w);
      heightNative.set(options, h);

      widthMaximum.set(options, w);
      heightMaximum.set(options, h);

      widthMinimum.set(options,
          isSizable ? defaultMinimum
              : w);
      heightMinimum.set(options,
          isSizable ? defaultMinimum
              : h);
    }
    catch(ResourceException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final void setNativeSize(
      Map options,
      int width,
      int height)
      throws IllegalStateException {
    Integer w = width;
    Integer h = height;
    try {
      widthNative.set(options, w);
      heightNative.set(options, h);
    }
    catch(ResourceException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reads the maximum keys, not the native ones, and returns null unless both are present.
   */
  public static Dimension getDimension(Map options)
      throws ResourceException {
    Integer width = (Integer) widthMaximum.get(options);
    Integer height = (Integer) heightMaximum.get(options);

    Dimension result = null;
    if (null != width && null != height) {
      result = new Dimension(width.intValue(),
          height.intValue());
    }
    return result;
  }

  /**
   * Returns null unless all four region keys are present; a partial region is ignored.
   */
  public static Rectangle getRoi(Map options)
      throws ResourceException {
    Integer x = (Integer) roiX.get(options);
    Integer y = (Integer) roiY.get(options);
    Integer w = (Integer) roiWidth.get(options);
    Integer h = (Integer) roiHeight.get(options);

    Rectangle result = null;
    if ((null != x) && (null != y) && (null != w) && (null != h)) {
      result = new Rectangle(x.intValue(),
          y.intValue(),
          w.intValue(),
          h.intValue());
    }
    return result;
  }

  /**
   * Returns -1 when quality is unset, which renderPhotoData reads as "use the encoder's default
   * quality".
   */
  public static float getQuality(Map options)
      throws ResourceException {
    Integer quality0 = (Integer) quality.get(options);
    float result = -1;
    if (null != quality0) {
      result = (quality0.intValue() / 100F);
    }
    return result;
  }

  /**
   * Falls back to PhotoSettings.DEFAULT_RESOURCE_INTERPOLATION when the request does not set it.
   */
  public static int getInterpolation(Map options)
      throws ResourceException {
    Integer interpolation0 = (Integer) interpolation.get(options);
    int result = PhotoSettings.DEFAULT_RESOURCE_INTERPOLATION;
    if (null != interpolation0) {
      result = interpolation0;
    }
    return result;
  }
}
