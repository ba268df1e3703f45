/*
 * Supplies the photo zone's thumbnail grid with its skinned parts. These are the controller's
 * panel and scroll pane, spacing and margin read as skin integers, one file icon per image format,
 * and a PhotoRotateEditor as presenter. The constructor loads the zone frame skin extension only
 * when no frame named "PLPHTIZoneDummy" exists yet, and it throws if that load returns null.
 * setSession must be called before showFullView, and it also makes the session the presenter's
 * host. Most button, table, label, image and overlay accessors return null here.
 */
package qnext.external.services.sphoto.zone;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import qnext.external.services.common.gui.skin.SkinActionHandler;
import qnext.external.services.common.gui.skin.SkinBinding;
import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.common.gui.skin.SkinLayout;
import qnext.external.services.sphoto.slideshow.SlideshowController;
import qnext.external.services.sphoto.slideshow.ThumbnailBorders;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailBorderConfig;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailPanel;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.view.thumbnail.editor.rotate.PhotoRotateEditor;
import qnext.services.api.SkinAPI;

/** Thumbnail view of the photo zone panel. It is also passed as parent when the zone frame skin extension is
 * loaded. */
public class PhotoZoneView extends SkinnedView implements ViewComponents
{
   private InstanceScrollPane thumbnailScrollPane;
   private SkinAPI skinApi;
   private SkinFrame skinFrame;
   /**
    * The spacing and border values are read with 0 passed as the fallback.
    */
   private int thumbnailSpacingX;
   private int thumbnailSpacingY;
   private int panelBorderTop;
   private SkinLayout layoutHelper;
   private ThumbnailPanel session;
   private InstancePanel panel;
   private SlideshowController presenter;
   private ImageIcon bmpIcon;
   private ImageIcon gifIcon;
   private ImageIcon jpgIcon;
   private ImageIcon pngIcon;
   private ImageIcon tgaIcon;
   private ImageIcon tifIcon;
   /**
    * Nothing in this class assigns it; getMovieIcon returns it.
    */
   private ImageIcon defaultIcon;
   
   public PhotoZoneView(SkinAPI skinApi, SkinFrame skinFrame, InstancePanel panel, 
                        InstanceScrollPane thumbnailScrollPane)
   {
      this.skinApi = skinApi;
      this.skinFrame = skinFrame;
      this.panel = panel;
      this.thumbnailScrollPane = thumbnailScrollPane;
      // The frame helper gets the frame before the extension is loaded with this view as its
      // parent.
      getFrameHelper().setFrame(skinFrame.getFrame());
      // Skip loading the zone frame definitions when they are already registered
      if (!skinApi.getUtility().frameExists("PLPHTIZoneDummy"))
      {
         // A null result is turned into a NullPointerException with a message, so the constructor
         // fails.
         if (null == skinApi.loadSkinExtension(this, "qnext/external/services/sphoto/PLPHTIZoneFrame.xml",
                  "qnext/external/services/sphoto"))
            throw new NullPointerException("Unable to load default skinApi extension!");         
      } 
      Skin skin = skinApi.getSkin();
      thumbnailSpacingX = SkinHelper.getInt(skin, "Photo.Thumbnail.Spacing.X",0);
      thumbnailSpacingY = SkinHelper.getInt(skin, "Photo.Thumbnail.Spacing.Y",0);
      panelBorderTop = SkinHelper.getInt(skin, "Photo.Thumbnail.Panel.Border.Top",0);
      layoutHelper = new SkinLayout(this);
      // The editor is created without a host; setSession supplies one.
      presenter = new PhotoRotateEditor();
      bmpIcon = Skin.findImage("Photo.FileIcon.Bmp");
      gifIcon = Skin.findImage("Photo.FileIcon.Gif");
      jpgIcon = Skin.findImage("Photo.FileIcon.Jpg");
      pngIcon = Skin.findImage("Photo.FileIcon.Png");
      tgaIcon = Skin.findImage("Photo.FileIcon.Tga");
      tifIcon = Skin.findImage("Photo.FileIcon.Tif");
   }

   /**
    * Sets the presenter's host as well, so the rotate commands and setRotationEnabled act on this
    * session.
    */
   public void setSession(ThumbnailPanel session)
   {
      this.session = session;
      presenter.setHost(this.session);
   }
   
   public AbstractButton getPreviousButton()
   {
      return null;
   }

   public AbstractButton getNextButton()
   {
      return null;
   }

   public AbstractButton getDeleteButton()
   {
      return null;
   }

   public AbstractButton getAddButton()
   {
      return null;
   }

   public AbstractButton getSelectAllButton()
   {
      return null;
   }

   public AbstractButton getRotateButton()
   {
      return null;
   }
   
   /**
    * Creates a new ThumbnailBorderConfig on every call; nothing is cached.
    */
   public ThumbnailBorders getBorderFactory()
   {
      return new ThumbnailBorderConfig(skinApi.getSkin());
   }

   public InstanceScrollPane getScrollPane()
   {
      return thumbnailScrollPane;
   }

   public InstanceTable getTable()
   {
      return null;
   }

   public Icon getCursorIcon()
   {
      return null;
   }

   public Icon getDisabledIcon()
   {
      return null;
   }

   public ImageIcon getBmpIcon()
   {
      return bmpIcon;
   }

   public ImageIcon getGifIcon()
   {
      return gifIcon;
   }

   public ImageIcon getJpgIcon()
   {
      return jpgIcon;
   }

   public ImageIcon getPngIcon()
   {
      return pngIcon;
   }

   public ImageIcon getTgaIcon()
   {
      return tgaIcon;
   }

   public ImageIcon getTifIcon()
   {
      return tifIcon;
   }

   public ImageIcon getMovieIcon()
   {
      return defaultIcon;
   }

   
   public InstanceLabel getLabel()
   {
      return null;
   }

   /**
    * Throws NullPointerException if setSession has not been called.
    */
   public void showFullView()
   {
      session.getItemModel().startSlideShow();
   }

   public void clearCache()
   {
   }
   
   public InstanceImage getImage()
   {
      return null;
   }
   
   public InstanceImage getPlaceholderImage()
   {
      return null;
   }

   public ImageIcon getOverlay()
   {
      return null;
   }

   public ImageIcon getHighlightedOverlay()
   {
      return null;
   }

   public int getHorizontalGap()
   {
      return thumbnailSpacingX;
   }
   
   public int getVerticalGap()
   {
      return thumbnailSpacingY;
   }

   /**
    * The margin is the panel's top border value read from the skin.
    */
   public int getMargin()
   {
      return panelBorderTop;
   }

   @Override
   protected void onInit()
   {
   }

   @Override
   public SkinBinding getSkinBinding()
   {
      return null;
   }

   public String getTitle()
   {
      return null;
   }

   public String getLabelText()
   {
      return null;
   }

   public String getTooltip()
   {
      return null;
   }

   @Override
   public SkinAPI getSkinApi()
   {
      return skinApi;
   }

   @Override
   public SkinFrame getSkinFrame()
   {
      return skinFrame;
   }

   @Override
   public SkinLayout getLayoutHelper()
   {
      return layoutHelper;
   }

   @Override
   public JComponent getPanel()
   {
      return panel;
   }

   /**
    * The PhotoRotateEditor created in the constructor serves as the action handler.
    */
   @Override
   public SkinActionHandler getPresenter()
   {
      return presenter;
   }
}
