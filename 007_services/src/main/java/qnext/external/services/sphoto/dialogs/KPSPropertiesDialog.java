/*
 * Shows one photo's properties as rows in an editable table and refreshes them whenever the photo
 * reports a data change. setPhotoImage and setPhotoSkinLayout must be called before onInit,
 * updateProperties or disposal, because those use both fields without null checks. onInit
 * subscribes updateListener to the photo, so each change reruns updateProperties, which rewrites
 * the fixed rows and then adds any remaining metadata keys. Hiding the panel destroys it, and
 * disposal unsubscribes the same listener instance and clears the references.
 */
package qnext.external.services.sphoto.dialogs;

import com.zalrelix.skin.SkinException;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import qnext.external.services.common.data.interf.DataListener;
import qnext.external.services.common.gui.dialog.EditableTablePanel;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;

public class KPSPropertiesDialog extends EditableTablePanel {

  /**
   * Source of every row value; used by onInit, updateProperties and disposal, so it must be set
   * before any of them runs.
   */
  private Photo photoImage;

  private HideDisposeListener componentListener;

  /**
   * Supplies the per-format window icons; only consulted when the photo has an Encoding value.
   */
  private ViewComponents photoSkinLayout;
 
  public KPSPropertiesDialog(SkinContainer dialogBuilder, boolean setCenterLocation) throws SkinException {
    super(dialogBuilder, setCenterLocation);
    init();
  }

  public KPSPropertiesDialog(SkinContainer dialogBuilder) throws SkinException {
    super(dialogBuilder);
    init();
  }

  /**
   * Both constructors call this after super, so hiding the panel destroys it no matter which
   * constructor built it.
   */
  protected void init() {
    componentListener = new HideDisposeListener();
    addComponentListener(componentListener);
  }

  /**
   * Held in a field so disposal can remove the exact instance that onInit added.
   */
  private DataListener updateListener = new DataListener(){

    @Override
    public void dataChanged(Object source) {
      updateProperties();
    }
  };

  @Override
  protected void doDisposeInSwingThread() {
    // Unsubscribing first stops the photo from calling updateProperties on a panel that is being
    // torn down.
    photoImage.removeListener(updateListener);
    photoImage = null;
    if (null != componentListener) {
      removeComponentListener(componentListener);
    }
    photoSkinLayout = null;
    super.doDisposeInSwingThread();
  }

  /**
   * Only the hide event matters here; a hidden panel is destroyed rather than kept for reuse.
   */
  private class HideDisposeListener implements ComponentListener {
    public void componentHidden(ComponentEvent e) {
      KPSPropertiesDialog.this.destroy();
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }
  }

  public void setPhotoImage(Photo photoImage) {
    this.photoImage = photoImage;
  }

  public void setPhotoSkinLayout(ViewComponents photoSkinLayout) {
    this.photoSkinLayout = photoSkinLayout;
  }

  /**
   * Keys the generic metadata loop skips: most are already shown under localized labels above, and
   * the rest are not shown as raw rows.
   */
  public static final List alExclude = Arrays.asList(new String[]{
    "Name", 
    "Type", 
    "Width [Pixels]", 
    "Height [Pixels]", 
    "DateModified",
    "Size [Bytes]",
    "BitDepth",
    "RotationDegree",
    "Encoding",
    "FrameRate",
    "Error",
    "MaxAllowedHorizontalResolution",
    "MaxAllowedVerticalResolution",
    "url"
  });

  /**
   * Rows for these free-text keys are highlighted; every other added key has its highlight
   * cleared.
   */
  private static final List textMetadataKeys = Arrays.asList(new String[]{
    "Image Description",
    "User Comment",
    "Artist",
    "Copyright",
  });

  @Override
  protected void onInit() {
    photoImage.addListener(updateListener);
  }

  @Override
  protected void updateProperties() {
    String imageFileName = photoImage.getName();
    this.putValue(localize(PhotoSkinLocale.PROP_FILE_NAME_ID), imageFileName);

    String type = photoImage.getString("Type");
    String encoding = photoImage.getString("Encoding");
    // Normalizes the encoding into an icon key: "JPEG" becomes "jpeg" and then "jpg", "tiff"
    // becomes "tif", png, bmp, gif and tga are kept, and anything else, such as "mpeg", becomes
    // "movie".
    if(null != encoding){
      encoding = encoding.toLowerCase();
      if(encoding.equals("jpeg")){
        encoding = "jpg";
      }else if(encoding.equals("tiff")){
        encoding = "tif";
      }else if (false == encoding.equals("png") &&
            false == encoding.equals("bmp") &&
            false == encoding.equals("gif") &&
            false == encoding.equals("tga")){
        encoding = "movie";
      }    
      ImageIcon icon = null;
      if (encoding.equals("bmp")) {
        icon = photoSkinLayout.getBmpIcon(); 
      } else if (encoding.equals("gif")) {
        icon = photoSkinLayout.getGifIcon();
      } else if (encoding.equals("jpg")) {
        icon = photoSkinLayout.getJpgIcon();
      } else if (encoding.equals("png")) {
        icon = photoSkinLayout.getPngIcon();
      } else if (encoding.equals("tga")) {
        icon = photoSkinLayout.getTgaIcon();
      } else if (encoding.equals("tif")) {
        icon = photoSkinLayout.getTifIcon();
      } else if (encoding.equals("movie")) {
          icon = photoSkinLayout.getMovieIcon();
      }
      // After normalization the encoding always matches one branch, so icon is null only when the
      // layout has no icon for that format.
      if (null != icon) {
        dialogBuilder.getDialog().setIconImage(icon.getImage());
      }          
    }
    setMessage(imageFileName);
    String dims = "";
    int width = photoImage.getInt("Width [Pixels]");
    int height = photoImage.getInt("Height [Pixels]");
    // A zero in either dimension leaves the row empty. For example, 1600 x 1200 gives 1,920,000 /
    // 1,048,576 ≈ 1.83, which "#.#" shows as "1600 x 1200 (1.8 …)".
    if (0 != width && 0 != height) {
      dims = "" + width + " x " + height;
      double mpx = (width * height) / (1024d * 1024d);
      DecimalFormat df = new DecimalFormat("#.#");
      dims = dims + " (" + df.format(mpx) + " " + localize(PhotoSkinLocale.PROP_MPX_ID) +")";
    }
    this.putValue(localize(PhotoSkinLocale.PROP_IMAGE_SIZE_ID), dims);

    String dm = "";
    long dt = photoImage.getLong("DateModified");
    // Zero means no date is known, so the row stays empty instead of showing the epoch.
    if (0L != dt) {
    	dm = new Date(dt).toString();
    }
    this.putValue(localize(PhotoSkinLocale.PROP_DATE_MODIF_ID), dm);

    long size1 = photoImage.getLong("Size [Bytes]");
    
    this.putValue(localize(PhotoSkinLocale.PROP_FILE_SIZE_ID), formatSize(size1));
  
    int depth = photoImage.getInt("BitDepth");
    // Written unconditionally, so a photo with no depth shows "0" followed by the bits label.
    this.putValue(localize(PhotoSkinLocale.PROP_DEPTH_ID), "" + depth + " " + localize(PhotoSkinLocale.PROP_BITS_ID));

    int rotation = photoImage.getInt("RotationDegree");
    // The row is only created for a nonzero rotation, but once it exists it keeps being updated,
    // so turning the photo back to 0 shows 0 instead of leaving a stale angle.
    if (0 != rotation || -1 != findRow(localize(PhotoSkinLocale.PROP_ROTATION_ID))) {
      this.putValue(localize(PhotoSkinLocale.PROP_ROTATION_ID), "" + rotation + " " + localize(PhotoSkinLocale.PROP_ROTATION_UNIT_ID));
    }

    if (null != type) this.putValue(localize(PhotoSkinLocale.PROP_TYPE_ID), type);
    // Re-read because the local variable was normalized for icon lookup; the row shows the raw
    // value.
    encoding = photoImage.getString("Encoding");
    if (null != encoding) this.putValue(localize(PhotoSkinLocale.PROP_ENCODING_ID), encoding);

    // Entries are cast to String keys and values; null keys or values are skipped.
    for (Iterator iter = photoImage.iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry)iter.next();
      String key = (String)entry.getKey();
      String value = (String)entry.getValue();
      if (null != value && null != key) {
        if (false == alExclude.contains(key)) {
          // only rows that are not present yet are added
          int rowNumber = findRow(key);
          if (-1 == rowNumber) {
            this.putValue(key, value);
          }  
          // The highlight is set on every refresh, including rows that already existed and were
          // not re-added.
          setRowHighlighted(key, textMetadataKeys.contains(key));
        }
      }
    }
    // Relays out the skin after rows may have been added.
    this.getSkinContentPane().resizeComponents();

  }  

  public void showDialog() {
    setEnabled(false);
    setVisible(true);
  }

  /**
   * Left empty on purpose: the panel keeps the size its skin window gives it.
   */
  public void updateSize() {
  }
}
