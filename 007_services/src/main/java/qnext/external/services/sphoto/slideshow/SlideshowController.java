/*
 * Carries out view actions for the skin by forwarding each request to the item model reached
 * through the PhotoActionHost. setHost must therefore be called before any method that touches the
 * view. The controller also owns at most one properties dialog: showProperties replaces it, and
 * destroy closes it. destroy runs its cleanup once, then clears the host so later view actions
 * fail.
 */
package qnext.external.services.sphoto.slideshow;

import qnext.external.services.common.gui.skin.SkinActionHandler;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.dialogs.KPSPropertiesDialog;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.photoview.PhotoActionHost;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.view3.ViewerPhotoImage;

/**
 * Executes the view actions requested through the skin.
 */
public class SlideshowController
implements SkinActionHandler , Disposable {
    private PhotoActionHost host;
    private KPSPropertiesDialog propertiesDialog;

    /**
     * 0 means live and 1 means destroyed. This lets destroy run its cleanup only once.
     */
    private int destroyState = 0;

    public void setHost( final PhotoActionHost host) {
        this.host = host;
    }

    protected PhotoActionHost getHost(){
        return this.host;
    }

    public void selectAll() {
        host.getItemModel().getCurrentView().setSelectionEnabled( true);
    }

    public void deselectAll() {
        host.getItemModel().getCurrentView().setSelectionEnabled( false);
    }

    /**
     * Acts on getView() rather than getCurrentView(). The steps run in this order: zoom the
     * selection model, rebuild the thumbs at the new size, then host.update().
     */
    public void increaseThumbnailSize() {
        ThumbnailView view = host.getItemModel().getView();

        view.getSelectionModel().zoomIn();
        view.refreshThumbs();

        host.update();
    }

    public void refreshView() {
        host.getItemModel().getCurrentView().repaintItems();
    }

    public void checkAll() {
        host.getItemModel().getCurrentView().setSelectionLocked(true);
    }

    public void uncheckAll() {
        host.getItemModel().getCurrentView().setSelectionLocked(false);
    }
    public void decreaseThumbnailSize() {
        ThumbnailView view = host.getItemModel().getView();
        view.getSelectionModel().zoomOut();
        view.refreshThumbs();
        host.update();
    }

    public void showThumbnailsView() {
        // Mode 0 is used for the thumbnails view, and showPreviewView uses mode 1.
        host.getItemModel().setMode( 0);
    }

    public void showPreviewView() {
        host.getItemModel().setMode( 1);
    }

    public void startSlideshow() {
        host.getItemModel().onSlideShowRequested();
    }

    /**
     * Calls startSlideShow directly, whereas startSlideshow goes through onSlideShowRequested
     * instead.
     */
    public void showFullView() {
        host.getItemModel().startSlideShow();
    }

    public void rotateClockwise() {
    }

    public void rotateCounterClockwise() {

    }

    /**
     * Show the properties dialog
     *
     * @param  photo  if non-null, show properties for this photo. If null,
     *  attempt to find the focused item in the current view, and show
     *  properties for this photo.
     */
    public void showProperties(Photo photo){
        // Closing first keeps at most one dialog open, even when the method returns early because
        // nothing is focused.
        closePropertiesDialog();

        if (null == photo) {
            final Object focusedItem = host.getItemModel().getCurrentView().getFocusedItem();

            if (null == focusedItem) {
                // No item focused, so don't show properties
                return;
            }

            // The focused item is either a ViewerPhotoImage carrying a photo or is cast straight
            // to Photo. Any other type throws ClassCastException.
            if (focusedItem instanceof ViewerPhotoImage) {
                // retrieve attached photo
                final ViewerPhotoImage image = (ViewerPhotoImage)focusedItem;
                photo = image.getProperties();
            } else {
                photo =  (Photo)focusedItem;
            }
        }

        // The skin context's view must be a ViewComponents. It serves both as the dialog's
        // ViewSkin parent and as its layout.
        final ViewComponents photoSkinLayout = (ViewComponents)host.getItemModel().getSkinContext().getView();

        // create the properties dialog and set the properties
        propertiesDialog = (KPSPropertiesDialog)KPSPropertiesDialog.create((ViewSkin)photoSkinLayout, false, KPSPropertiesDialog.class);
        propertiesDialog.setPhotoImage(photo);
        propertiesDialog.setPhotoSkinLayout(photoSkinLayout);
        // The photo and the layout are set before initComponents, and the dialog is shown only
        // after that.
        propertiesDialog.initComponents();

        // display the dialog
        propertiesDialog.showDialog();
    }

    /**
     * Close the properties dialog
     */
    public void closePropertiesDialog(){
        if (null!=propertiesDialog){
            // Nulling after destroy makes a second close a no-op.
            propertiesDialog.destroy();
            propertiesDialog=null;
        }
    }

    public void destroy() {
        // The unsynchronized test skips the lock once destroyed. The test repeated inside the lock
        // lets exactly one caller move the state from 0 to 1 and go on to the cleanup.
        if ( destroyState == 0) {
            synchronized (this) {
                if ( destroyState == 0) {
                    destroyState = 1;
                } else {
                    return;
                }
            }
        } else if ( destroyState == 1) {
            return;
        }

        closePropertiesDialog();

        // After this, every view action that uses host throws NullPointerException until setHost
        // is called again.
        this.host = null;
    }
}
