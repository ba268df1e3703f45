/*
 * Abstract photo panel that owns a ThumbnailView and builds the popup menu for its thumbnails.
 * onPopupBuild creates the menu items with one shared listener that acts on whichever item was
 * clicked, either in this panel or through the SlideshowController presenter. onPopupPrepare
 * enables them only while photos are selected. The overrides that add, remove or clear photos end
 * with updateVisibility, which shows the optional visibility component only while the photo list
 * is empty. addCopiedItems builds new photos from the given ones' names and URLs before adding
 * them.
 */
package qnext.external.services.sphoto.thumbnail.view;

import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.SkinMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.slideshow.SlideshowController;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.view.thumbnail.editor.rotate.PhotoRotateEditor;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.zone.PhotoZoneController;

public abstract class ThumbnailMenuComponent extends PhotoViewPanel
{
   /**
    * The item fields are set by onPopupBuild and compared by identity in its listener, so they
    * must hold the items of the menu being shown.
    */
   protected JMenuItem fullViewItem;
   protected JMenuItem removeItem;
   protected JMenuItem propertiesItem;
   protected JMenuItem rotateClockwiseItem;
   protected JMenuItem rotateCounterClockwiseItem;
   protected JMenuItem thumbnailDetailsItem;
   protected JMenuItem thumbnailsOnlyItem;
   /**
    * Shown only while the panel has no photos; when null, updateVisibility changes nothing.
    */
   private JComponent visibilityComponent;
   
   public ThumbnailMenuComponent(SkinPage skinContext, boolean selectable)
   {
      super(skinContext, selectable);
      initView();
      
      view.setLayoutMode(3);
   }

   @Override
   public ThumbnailView createView()
   {
      // Only a ViewComponents view supplies the scroll pane; any other view gets a null view.
      if( skinContext.getView() instanceof ViewComponents )
      {
         InstanceScrollPane scrollPane = ((ViewComponents)skinContext.getView()).getScrollPane();
         return new ThumbnailView(scrollPane, skinContext, true, false);
      }
      return null;
   }
   
   /**
    * Every selected item must be a Photo, or the cast throws; each gets the same rotation
    * value.
    */
   public void rotateSelected(int rotation)
   {
      List<?> li = getSelectedPhotos();
      
      for( Iterator<?> i = li.iterator() ; i.hasNext() ;)
      {
         Photo p = (Photo)i.next();
         p.rotate(rotation);
      }
   }
   
   @Override
   public void onPopupBuild(JPopupMenu menu) 
   {
      SkinMenu subMenu = skinContext.getSkinApi().getUtility().getSkinMenu();
      // One listener serves all five items by comparing the event source against the item fields;
      // the last three branches require the view's presenter to be a SlideshowController.
      ActionListener menuListener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            Object source = e.getSource();
            if (source == removeItem)
            {
               removeSelected();
            }
            else if (source == fullViewItem)
            {
               ((ViewComponents)skinContext.getView()).showFullView();
            }            
            else if (source == propertiesItem)
            {
               ((SlideshowController)((SkinnedView)skinContext.getView()).getPresenter()).showProperties(null);
            }
            else if (source == rotateClockwiseItem)
            {
               ((SlideshowController)((SkinnedView)skinContext.getView()).getPresenter()).rotateClockwise();
            }
            else if (source == rotateCounterClockwiseItem)
            {
               ((SlideshowController)((SkinnedView)skinContext.getView()).getPresenter()).rotateCounterClockwise();
            }
         }
      };

      // Menu order: remove, separator, full view, separator, selection items, separator, both
      // rotate items, separator, size items, then the thumbnail items and a separator when in a
      // PhotoZoneController, and properties last.
      removeItem = subMenu.constructMenuItem( "Photo.MenuItem.RemoveFromQCast", null, menuListener, menu, 0);
      subMenu.addSeparator(menu);
      fullViewItem = subMenu.constructMenuItem( "Photo.MenuItem.FullView", null, menuListener, menu, 0);
      subMenu.addSeparator(menu);
      addSelectionMenuItems(menu);
      subMenu.addSeparator(menu);
      rotateClockwiseItem    = subMenu.constructMenuItem("Photo.MenuItem.RotateClockwise",        null, menuListener, menu, 0);
      rotateCounterClockwiseItem = subMenu.constructMenuItem("Photo.MenuItem.RotateCounterClockwise", null, menuListener, menu, 0);
      subMenu.addSeparator(menu);
      
      addSizeMenuItems(menu);
      
      if(skinContext instanceof PhotoZoneController 
      )
      {
         addThumbnailMenuItems(menu);
         
         subMenu.addSeparator(menu);
      }
      propertiesItem = subMenu.constructMenuItem( "Photo.MenuItem.Properties", null, menuListener, menu, 0);
    }
   
   public void addThumbnailMenuItems(JPopupMenu menu)
   {
      SkinMenu subMenu = skinContext.getSkinApi().getUtility().getSkinMenu();
      ActionListener menuListener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // b starts false, so any source other than the details item disables rotation, just as
            // the thumbnails-only item does.
            boolean b = false;
            Object source = e.getSource();
            if (source == thumbnailDetailsItem)
               b = true;
            else if (source == thumbnailsOnlyItem)
               b = false;
            
            // The view's presenter must be a PhotoRotateEditor, or this cast throws.
            PhotoRotateEditor controller = ((PhotoRotateEditor)((SkinnedView)skinContext.getView()).getPresenter());
            controller.setRotationEnabled(b);
         }
      };
      
      // Each build creates only one of the two items: details when the view is not fixed size,
      // thumbnails-only when it is; the other field keeps whatever it held before.
      if (!getView().isFixedSize())
         thumbnailDetailsItem = subMenu.constructMenuItem( "Photo.MenuItem.ThumbnailDetails", null, menuListener, menu, 0);
      else
         thumbnailsOnlyItem = subMenu.constructMenuItem( "Photo.MenuItem.ThumbnailsOnly", null, menuListener, menu, 0);
   }

   @Override
   public void onPopupPrepare()
   {
      List<?> photos = getSelectedPhotos();
      // A null or empty selection disables every item below.
      boolean enable = ((null != photos) && (0 < photos.size()));
      
      // Only removeItem is checked for null; the other items are used directly, so onPopupBuild
      // must have created them before this runs.
      if (null != removeItem)
         removeItem.setEnabled(enable);
      
      propertiesItem.setEnabled(enable);
      
      fullViewItem.setEnabled(enable);
      rotateClockwiseItem.setEnabled(enable);
      rotateCounterClockwiseItem.setEnabled(enable);
   }
   
   @Override
   public boolean accepts(Object c)
   {
      return true;
   }

   public void setVisibilityComponent(JComponent vc)
   {
      this.visibilityComponent = vc;
   }
   
   public void updateVisibility()
   {
      // True only for an empty list, so after clearPhotos the component is shown, and it is hidden
      // again once a photo is added.
      boolean vis = (0 == getPhotos().size());
      if (null != visibilityComponent)
         visibilityComponent.setVisible(vis);
   }
      
   @Override
   public void addPhotos(List photos, int startPage)
   {
      super.addPhotos(photos, startPage);
      updateVisibility();
   }
   
   public void addCopiedItems(List<?> src, int startPage)
   {
      // Each element of src must be a Photo; each copy is built from only its name and URL.
      List<Photo> copies = new LinkedList();
      for (Iterator<?> i = src.iterator() ; true == i.hasNext() ;)
      {
         Photo elem = (Photo)i.next();
         String name = elem.getName();
         String url = elem.getUrl();
         copies.add(new Photo(name, url));
      }
      addPhotos(copies, startPage);
   }   
   
   @Override
   public void removePhotoAt(int page)
   {
      super.removePhotoAt(page);
      updateVisibility();
   }
   
   @Override
   public void removeSelected()
   {
      super.removeSelected();
      updateVisibility();
   }
   
   @Override
   public void clearPhotos()
   {
      super.clearPhotos();
      updateVisibility();
   }
   
   @Override
   public void setFocused( boolean b )
   {
      super.setFocused(b); 
   }
}
