/*
 * Hosts a slideshow's image view panel inside a skinned dialog, with key navigation over a
 * PhotoModel, placement when shown, and skin-driven maximize and restore. Window geometry lives in
 * a ResizeableGuiConfiguration: componentHidden writes size and location, and setVisible(true)
 * reads them back. setModel and setPhotoViewPanel must run before the dialog is shown, and jbInit
 * must run before removeNavigationControls or destroy, because those methods use the fields
 * without null checks. destroy runs its teardown at most once.
 */
package qnext.external.services.sphoto.dialogs;

import com.zalrelix.skin.ApplicationBridge;
import com.zalrelix.skin.ComponentBounds;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinException;
import com.zalrelix.skin.SkinWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.common.gui.skin.ResizeableGuiConfiguration;
import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinnedDialog;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.photoview.PhotoPanelConfig;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;
import qnext.external.services.sphoto.core.photoview.model.PhotoModel;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.slideshow.SlideshowPanel;

public class KPSSlideShowDialog extends SkinnedDialog implements ComponentListener, Disposable {

    public static final Dimension PRELOAD_THUMBNAIL_IMAGE_DIMENSION = new Dimension(200, 200);

    private PhotoModel model;
    
    private InstancePanel imageViewPanel;
    
    private InstancePanel contentPanel;
    
    /** Common disposable protocol supporting logic. */
    private int destroyState = 0;
        
    /**
     * Only stored and returned here; cleared on destroy.
     */
    private Context buildGraph;
    
    public void setModel(PhotoModel model) {
        this.model = model;
    }

    public KPSSlideShowDialog(SkinContainer dialogBuilder) throws SkinException {
        super(dialogBuilder);
    }
    
    /**
     * Geometry store read on show and written on hide and on maximize or restore; null until
     * setPhotoViewPanel runs.
     */
    private ResizeableGuiConfiguration windowConfig;
    
    public void setPhotoViewPanel(PhotoViewPanel photoViewPanel) {
        // The view panel's skin host must be a PhotoPanelConfig, or this cast throws.
        PhotoPanelConfig photoConfig = (PhotoPanelConfig)photoViewPanel.getSkinContext().getHost();
        this.windowConfig = photoConfig.getWidthConfig();      
    }

    public void jbInit() throws Exception {
        // The owner panel must be a SlideshowPanel; its image viewer pane becomes the parent of
        // contentPanel.
        imageViewPanel = ((SlideshowPanel)getOwnerPanel()).getImageViewerPane();
        
        contentPanel = new SkinnedPanel(getOwnerPanel());
        
        // content panel fills the image view panel
        ComponentBounds bounds = contentPanel.getComponentBounds();
        bounds.setX("0");
        bounds.setY("0");
        bounds.setWidth("Parent.Width");
        bounds.setHeight("Parent.Height");
        contentPanel.getFrameComponent().setSkinBounded(true);
        contentPanel.getFrameComponent().realizeParent(imageViewPanel, contentPanel);
        
        contentPanel.getFrameComponent().realizeComponent(getOwnerPanel().getSkinApi().getSkin(), contentPanel, contentPanel.getComponentTemplate());
        // The dialog listens to itself so that componentHidden can save its geometry.
        this.addComponentListener(this);

        // A null query means the skin has no minimize control, so there is nothing to hide.
        InstanceQuery q = getSkinContentPane().findTaggedComponent("Title.Minimize");
        if(null != q){
          q.getBaseComponent().setVisible(false);
        }
        this.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_BACK_SPACE:
                        model.showPrevious();
                        break;
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_SPACE:
                        model.showNext();
                        break;
                    // Hiding goes through the overridden setVisible and triggers componentHidden,
                    // which saves geometry; the fall-through into the empty default has no effect.
                    case KeyEvent.VK_ESCAPE:
                        setVisible(false);
                    default:
                }           
            }
        });
        // Lays out again now that contentPanel has been realized inside the image view.
        this.getSkinContentPane().resizeComponents();
    }

    /**
     * Removes every sibling of the image view panel and stretches it over the parent with a
     * 2-pixel margin on each side; for example, a parent 800 wide gives x = 2 and width = 796.
     */
    public void removeNavigationControls() {
        Container p = imageViewPanel.getParent();
        p.removeAll();
        p.add(imageViewPanel);

        ComponentBounds b = imageViewPanel.getComponentBounds();
        b.setX("2");
        b.setY("0");
        b.setWidth("Parent.Width -2*tag{this}.x");
        b.setHeight("Parent.Height");
        imageViewPanel.getFrameComponent().setSkinBounded(true);
        // Hides the bottom-right resize grip when the skin has one.
        InstanceQuery rsr = getSkinContentPane().findTaggedComponent("Resize.BottomRight.Background");
        if(null != rsr){
          rsr.getBaseComponent().setVisible(false);
        }
    	getSkinContentPane().setTitle(localize(PhotoSkinLocale.SLIDE_SHOW_DLG_TITLE_ID));
    }

    /**
     * A non-empty path gives the full-view title prefix plus the path; null or "" falls back to
     * the slideshow title.
     */
    public void setFileNameInTitle(String path) {
        String title = null;
        if (path != null && path.length()>0) {
            title = localize(PhotoSkinLocale.FULLVIEW_DLG_TITLE_ID) + path;
        } else {
            title = localize(PhotoSkinLocale.SLIDE_SHOW_DLG_TITLE_ID);
        }
        setTitle(title);
    }

    @Override
    public void setVisible(boolean visible) {
      // Placement only happens on show. With no saved size the dialog is centred over the parent
      // window: a parent at (100, 100) sized 800x600 and a 400x300 dialog give (300, 250). The
      // result is then clamped, first at 0 and then against the right and bottom screen edges.
      if(true == visible){
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if(null == windowConfig.getSize()){
          Component parent = ((SkinnedView)model.getView()).getFrameHelper().getParentWindow();
          Dimension loc = parent.getSize();
          Point parentLoc = parent.getLocationOnScreen();
          int newX = parentLoc.x + (loc.width - this.getWidth()) / 2;
          int newY = parentLoc.y + (loc.height - this.getHeight()) / 2;

          if(newX < 0) newX = 0;
          if(newY < 0) newY = 0;

          if(newX + this.getWidth() > screenSize.getWidth())
            newX = (int) screenSize.getWidth() - this.getWidth();
          if(newY + this.getHeight() > screenSize.getHeight())
            newY = (int) screenSize.getHeight() - this.getHeight();

          setLocation(newX, newY);
        }else{
          // A saved non-maximized geometry is restored as is; a maximized one is reapplied through
          // setWindowState(2) instead.
          if(false == windowConfig.isMaximized()){
            this.setSize(windowConfig.getSize());
            this.setLocation(windowConfig.getLocation());
          }else{
            this.setWindowState(2);
          }
        }
      }
      super.setVisible(visible);
    }

    @Override
    public void destroy(){
      // Double-checked guard: only the first caller moves the state from 0 to 1 and continues, and
      // any later call returns at once.
      if (destroyState == 0) {
        synchronized (this) {
          if (destroyState == 0) {
            destroyState = 1;
          } else {
            return;
          }
        }
      } else if (destroyState == 1) {
          return;
      }
      this.removeComponentListener(this);
      // Requires jbInit to have run, since contentPanel is dereferenced here.
      contentPanel.setUI(null);
      imageViewPanel = null;
      buildGraph = null;
      contentPanel = null;
      super.destroy();
    }

    public Context getBuildGraph() {
        return buildGraph;
    }

    public void setBuildGraph(Context buildGraph) {
        this.buildGraph = buildGraph;
    }

    public InstancePanel getImageViewPanel() {
        return imageViewPanel;
    }
    
    /**
     * Bounds saved just before maximizing and reapplied by mode 3; null until the first maximize
     * from non-maximized bounds.
     */
    public Rectangle lastFrameBounds;
    
    @Override
    public void setWindowState(int mode) {
        super.setWindowState(mode);
      
        // Mode 2 maximizes and mode 3 restores, using the same codes as getWindowState(); any
        // other mode is only passed to super.
        switch(mode){
          case 2:
              windowConfig.setMaximized(true);
              applyWindowState(2);
              // Bounds are saved and replaced only if the window is not already at the exact
              // maximize rectangle, so maximizing twice does not overwrite the saved restore
              // bounds.
              if (getWindowState() != 2) {
                lastFrameBounds = getWindow().getBounds();
                Rectangle newBounds = getMaximizedBounds();
                getWindow().setBounds(newBounds);
                getSkinContentPane().resizeComponents();
                SkinWindow.updateSizedWindow(this, true, true);
              }
              getSkinContentPane().resizeComponents();
              break;
          case 3:
              windowConfig.setMaximized(false);
              applyWindowState(3);
              // Without earlier saved bounds a restore only updates the flag and the skin state
              // and leaves the bounds alone.
              if (null != lastFrameBounds) {
                getWindow().setBounds(lastFrameBounds);
                getSkinContentPane().resizeComponents();
                SkinWindow.updateSizedWindow(this, true, true);
              }
              break;
        }
    }

    private Rectangle getMaximizedBounds() {
        Rectangle newBounds = new Rectangle();
        Skin skin = Skin.getCurrent().getSkin();
        ApplicationBridge bridge = skin.getBridge();
        if (bridge != null) {
            // The skin bridge fills in the maximize rectangle.
            bridge.getMaximizeRect(newBounds);
        } else {
            // no bridge: fall back to the whole screen
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            newBounds.x = 0;
            newBounds.y = 0;
            newBounds.width = screenSize.width;
            newBounds.height = screenSize.height;
        }
        return newBounds;
    }

    private void applyWindowState(int mode) {
        getSkin().performStateAction(this, getWindowState(mode));
    }

    /**
     * Maps a mode to the skin state action name; any mode other than 1 or 2 maps to restore.
     */
    public static String getWindowState(int mode) {
        switch (mode) {
            case 1:
                return "window.minimize";
            case 2:
                return "window.maximize";
            default:
                return "window.restore";
        }
    }
    /**
     * Returns 1 when there is no window or it is hidden, 2 when its bounds exactly equal the
     * maximize rectangle, and 3 otherwise.
     */
    public int getWindowState() {
        if (getWindow() == null)
            return 1;

        if (!getWindow().isVisible()) {
            return 1;
        }

        Rectangle maximizedBounds = getMaximizedBounds();

        return !getWindow().getBounds().equals(maximizedBounds) ?
                    3 : 2;
    }

    public void componentResized(ComponentEvent e) {}

    public void componentMoved(ComponentEvent e) {}

    public void componentShown(ComponentEvent e) {}

    public void componentHidden(ComponentEvent e) {
        // Saved on every hide, so the next setVisible(true) with the same config puts the dialog
        // back at this size and position.
        this.windowConfig.setSize(this.getSize());
        this.windowConfig.setLocation(this.getLocation());
    }
}
