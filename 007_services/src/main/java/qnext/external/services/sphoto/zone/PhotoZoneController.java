/*
 * Runs the photo zone page. setupPanel builds the skinned panel with a scroll pane and a help
 * label, then creates the PhotoZoneView and a ThumbnailPanel session and connects them.
 * refreshItems loads the first sub-album's photos from a peer binding. addPhotos lets the user
 * pick files and adds them as copied items. setupPanel must run before refreshItems, addPhotos,
 * getPanel or dispose, because zoneView and photoSession stay null until it runs. A static flag
 * carries the fixed-size setting from a disposed page to the next one that is set up.
 */
package qnext.external.services.sphoto.zone;

import com.zalrelix.common.dialog.util.PathUtils;
import com.zalrelix.skin.FrameBorder;
import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.SkinBorder;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinUtility;
import com.zalrelix.skin.SkinWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qnext.client.implement.PeerConfiguration;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinConfig;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.common.xml.PeerBinding;
import qnext.external.services.sphoto.photoview.GridLayoutManager;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.photoview.ThumbnailBase;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.imagecache.AlbumConfiguration;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.ImageLoaderHolder;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailMenuComponent;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailPanel;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailSettings;
import qnext.services.api.BaseAPI;
import qnext.services.api.ConfigurationAPI;
import qnext.services.api.SkinAPI;

public class PhotoZoneController implements SkinPage, ImageLoaderHolder
{
   
   // Pairs of filter name and filter pattern for the file chooser
   private static final String[] FILE_FILTERS =
   {
      "All image files", 
      "*.JPG;*.JPEG;*.PNG;*.BMP;*.DIB;*.GIF",
      "PNG (*.PNG)", 
      "*.PNG",
      "JPEG (*.JPG;*.JPEG)", 
      "*.JPG;*.JPEG",
      "GIF (*.GIF)", 
      "*.GIF",
      "BMP (*.BMP;*.DIB)", 
      "*.BMP;*.DIB",
   }; 

   private final BaseAPI baseApi;
   private final SkinAPI skinApi;
   /**
    * Returned as the page host, and used to remember the file chooser's last directory.
    */
   private final ThumbnailSettings fileStore;
   private PhotoZoneView zoneView;
   private ThumbnailPanel photoSession;
   /**
    * Static, so every controller shares it: dispose writes it and setupPanel reads it. It is false
    * until the first dispose.
    */
   private static boolean keepSelection;
   private ImageLoader imageInfo;

   /**
    * Only baseAPI is checked for null. The skin API is read from it once, here.
    */
   public PhotoZoneController(ConfigurationAPI baseAPI, ThumbnailSettings fileStore)
   {
      if (null == baseAPI)
         throw new NullPointerException("baseAPI");
      this.baseApi = baseAPI;
      this.skinApi = baseAPI.skin;
      this.fileStore = fileStore;
   }
   
   public void setupPanel(InstancePanel panel)
   {
      // With no layout manager, the children are sized later by the skin content pane's
      // resizeComponents call.
      panel.setLayout(null);
      SkinHelper.makeQueryable((InstanceQuery) panel);
      FrameBorder border = SkinHelper.getBorder(skinApi.getSkin(), "Border.Inset");
      panel.setBorder(new SkinBorder(border));
      SkinFrame skinFrame = SkinWindow.getSkinFrame(panel);
      InstanceScrollPane pane = skinApi.getUtility().createTemplateScrollPane("Default.Table.ScrollPane");
      pane.setOpaque(false);
      pane.getViewport().setOpaque(false);
      SkinHelper.makeQueryable((InstanceQuery) pane);
      panel.add(pane);
      InstanceLabel label = skinApi.getUtility().createTemplateLabel();
      ((FrameLabel) (Object) label.getFrameComponent()).setJustification(2);
      label.getFrameComponent().getBounds().setAdjustZeroHeight(true);
      // The help text key depends on Facebook share mode, and the text itself comes from the skin
      // string table.
      String s = (baseApi.isFacebookShare() ? "live.zone.option.shares.edit.facebook" : "IDS_PH_IZONE_TEXT_LABEL_DND");
      label.setText(skinApi.getSkin().findStringTableEntry(s));
      SkinHelper.setContentInset(label, PeerConfiguration.CONTENT_HELP_INSET);
      panel.add(label);
      // Runs after both the pane and the label are added, so both get sized.
      skinFrame.getSkinContentPane().resizeComponents();
      ThumbnailBase.setTextColor(SkinHelper.getColor(skinApi.getSkin(), "FRIENDS.TEXT.COLOR"));
      zoneView = new PhotoZoneView(skinApi, skinFrame, panel, pane);                          
      // The session is created after the view and handed to it; setSession also makes the session
      // the host of the view's rotate presenter.
      photoSession = new ThumbnailPanel(this);
      zoneView.setSession(photoSession);
      photoSession.getMenu().setVisibilityComponent(label);
      ThumbnailView thumbnailPanel = photoSession.getMenu().getView();
      // Applies the fixed-size setting saved by the most recent dispose.
      thumbnailPanel.setFixedSize(PhotoZoneController.keepSelection);
      GridLayoutManager layout = thumbnailPanel.getGridLayout();
      layout.setGap(0);
      layout.setSpacing(3, 3);
   }
      
   /**
    * The binding's service value must be an AlbumConfiguration. Only the photos of the first
    * sub-album are added, and nothing happens if the sub-album list is null or empty.
    */
   public void refreshItems(PeerBinding binding)
   {
      AlbumConfiguration albumConfig = (AlbumConfiguration)binding.getServiceValue();
      List albums = albumConfig.getAlbumSettings().getSubAlbums();
      if ((null!=albums) && (0<albums.size()))
      {
         Album album = (Album)albums.get(0);
         List photos = album.getPhotos();
         photoSession.getMenu().addPhotos(photos,-1);
      }
   }

   public ThumbnailPanel getSession()
   {
      return photoSession;
   }
   
   public SkinAPI getSkinApi()
   {
      return skinApi;
   }

   public ViewSkin getView()
   {
      return zoneView;
   }

   public String getTitle(Integer tabIndex)
   {
      return null;
   }

   /**
    * The file store acts as the host; setHost below ignores its argument, so the host cannot be
    * replaced.
    */
   public SkinConfig getHost()
   {
      return fileStore;
   }

   public void setHost(SkinConfig host)
   {
   }

   public SkinContainer getPanel()
   {
      return zoneView.getFrameHelper();
   }

   public void onIdle()
   {
   }

   public void updateSize()
   {
   }

   /**
    * Returns whatever setImageInfo last stored, or null before it is called.
    */
   public ImageLoader getLoader()
   {
      return imageInfo;
   }

   public void setImageInfo(ImageLoader imageInfo)
   {
      this.imageInfo = imageInfo;
   }

   /**
    * Returns null when the dialog returns null; otherwise it returns one File per chosen name, in
    * the dialog's order. The dialog opens in the stored last directory, or in the default
    * directory if none is stored.
    */
   private final List chooseFiles()
   {
      SkinUtility utility = skinApi.getUtility();
      SkinFrame frame = zoneView.getSkinFrame();
      int windowReference = skinApi.getWindowReference(frame);
      String s = skinApi.getSkin().findStringTableEntry("IDS_PH_CFG_TITLE_BROWSE");
      File file = this.fileStore.getLastPath();
      if (null == file)
         file = PathUtils.getDefaultDirectory();
      // Filter index 0 selects the first pair in FILE_FILTERS, "All image files".
      String[] openFileName = utility.getOpenFileName(windowReference, frame.getFrame(), s, file.getPath(),
                                 "", FILE_FILTERS, 0, true, true);
      if (null == openFileName)
         return null;
      List list = new ArrayList(openFileName.length);
      for (int i = 0; i < openFileName.length; i++)
      {
         File file1 = new File(openFileName[i]);
         list.add(file1);
         // Only the first file's parent is saved. For example, if a/x.jpg and b/y.jpg are chosen,
         // the next browse opens in a.
         if (i == 0)
            this.fileStore.setLastPath(file1.getParentFile());
      }

      return list;
   }

   /**
    * Returns false and changes nothing when collectImages yields null or an empty list. On success,
    * selection is turned off on the thumbnail view.
    */
   private final boolean addFiles(List list)
   {
      ThumbnailMenuComponent menu = photoSession.getMenu();
      ThumbnailView thumbnailPanel = menu.getView();
      // Turns the chosen files into copied items; the second argument is null here.
      List copiedItems = menu.collectImages(list, null);
      if ((null != copiedItems) && (copiedItems.size() > 0))
      {
         menu.addCopiedItems(copiedItems, -1);
         thumbnailPanel.setSelectionEnabled(false);
         return true;
      } 
      return false;
   }
   
   /**
    * Does nothing when the chooser returns null or an empty list. The boolean result of addFiles
    * is ignored.
    */
   public void addPhotos()
   {
      List files = chooseFiles();
      if (null!=files)
      {
         if (files.size()>0)
         {
            addFiles(files);
         }
      }
   } 

   /**
    * The fixed-size state is read before destroy, because the view is reached through the
    * session's menu.
    */
   public void dispose()
   {
      keepSelection = photoSession.getMenu().getView().isFixedSize();
      photoSession.destroy();
   }
}
