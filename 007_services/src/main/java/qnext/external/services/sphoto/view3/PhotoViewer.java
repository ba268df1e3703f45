package qnext.external.services.sphoto.view3;

import com.zalrelix.skin.ComponentBounds;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceSlider;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.external.services.common.data.interf.DataListener;
import qnext.external.services.common.data.interf.PropertyListener;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.RectRotation;
import qnext.external.services.lib.command.core.BaseCommand;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.command.core.TaskHost;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.lib.util.swing.dnd.TransferFlavors;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.photoview.ProgressOverlay;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.pan.InteractionMode;
import qnext.external.services.sphoto.pan.PhotoPanel;
import qnext.external.services.sphoto.pan.ViewState;
import qnext.external.services.sphoto.pan.ViewStateListener;
import qnext.external.services.sphoto.pan.ZoomController;
import qnext.external.services.sphoto.viewer.ViewerActions;
import qnext.external.services.sphoto.viewer.ViewerSkin;
import qnext.services.api.SkinAPI;

/**
 * This class displays a single photo within the photo viewer.
 * It supports pan/zoom of the image and image rotation.
 * It also handles dropping thumbnails onto the viewer.
 */
public class PhotoViewer
    extends Event
    implements CursorNames
{
    /** Maximum zoom slider value (percent) */
    private static final int MAX_SLIDER_VALUE = 200;
    
    /** The application context */
    private PhotoAlbumPanel appContext;
    
    /** The container for the photo */
    private JPanel imagePanel;
    
    /** Whether or not the photo has been opened successfully */
    private boolean initialized;
    
    /** Selected photo item */
    private DataRecord currentItem;
    
    /** Selected photo item currently loading */
    private DataRecord pendingItem;
    
    /** Pan mode button */
    private AbstractButton bestFitButton;

    /** Zoom-in mode button */
    private AbstractButton actualSizeButton;
    
    /** Zoom-out mode button */
    private AbstractButton fullSizeButton;
    
    /** Zoom region mode button */
    private AbstractButton fitWidthButton;
    
    /** Reset to best fit menu item */
    private InstanceMenuItem bestFitItem;

    /** Zoom 50% menu item */
    private InstanceMenuItem zoom50Item;

    /** zoom 100% menu item */
    private InstanceMenuItem zoom100Item;

    /** Zoom 200% menu item */
    private InstanceMenuItem zoom200Item;

    /** Zoom in menu item */
    private InstanceMenuItem zoomInItem;

    /** Zoom out menu item */
    private InstanceMenuItem zoomOutItem;

    /** Rotate clockwise menu item */
    private JMenuItem rotateClockwiseItem;

    /** Rotate counterclockwise menu item */
    private JMenuItem rotateCounterClockwiseItem;

    /** Save view as menu item */
    private InstanceMenuItem saveViewItem;

    /** Save original menu item */
    private InstanceMenuItem downloadOriginalItem;

    /** Save (reduced) image as menu item */
    private InstanceMenuItem saveReducedItem;

    /** Properties menu item */
    private InstanceMenuItem propertiesItem;

    /** Next item menu item */
    private InstanceMenuItem nextPhotoItem;

    /** Previous menu item */
    private InstanceMenuItem previousPhotoItem;

    /** Rotate clockwise button */
    private AbstractButton rotateClockwiseButton;

    /** Rotate counterclockwise button */
    private AbstractButton rotateCounterClockwiseButton;

    /** Previous item button */
    private AbstractButton previousButton;

    /** Next item button */
    private AbstractButton nextButton;
    
    /** The photo properties */
    private ViewerPhotoImage photoProperties;
    
    /** The photo view */
    private PhotoPanel photoView;
    
    /** The progress bar used for progressive loading */
    private ProgressOverlay progressBar;
    
    /** The current zoom mode */
    private InteractionMode zoomMode = InteractionMode.PAN;
    
    /** The class for managing actions when a photo is dropped onto the viewer */
    private DropHandler dropHandler;
    
    /** The SkinAPI instance used */
    private SkinAPI skinAPI;
    
    /** Whether or not the viewer UI is enabled */
    private boolean enabled = true;

    /** Loading state flag */
    private boolean loading = false;
    
    /** The viewer skin */
    private ViewerSkin viewerSkin;
    
    /** The zoom slider listener */
    private ZoomSliderListener sliderListener;

    /** Mouse button bitmask (buttons 1-3 held down) */
    private static final int MOUSE_BUTTONS_MASK =
        InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;

    /** Shared action listener used for all buttons */
    private ActionListener actionListener;
    
    /** Popup listener used during popup menu display */
    private MouseListener popupMouseListener;
    
    /** The component the popup menu is displayed against */
    private JComponent popupTarget;
    
    /** Whether the listeners have been installed */
    private boolean hooked;
    
    /** Debug flag */
    private static final boolean DEBUG_ENABLED = false;
    
    /** Handles the ready state of the photo properties */
    private PropertyListener resultCallback;

    // Handle keyboard shortcuts
    public KeyListener keyListener = new KeyAdapter()
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            // While any of mouse buttons 1 to 3 is held, the mode is not switched, so a drag in
            // progress keeps its tool.
            if (0 != (e.getModifiersEx() & MOUSE_BUTTONS_MASK))
            {
                return;
            }
        
            // Other keys leave mode null, and setZoomMode ignores null. force=true leaves the
            // stored zoomMode untouched, so releasing Shift or Ctrl returns to it.
            InteractionMode mode = null;
            if (KeyEvent.VK_SHIFT == e.getKeyCode())
            {
                mode = InteractionMode.ZOOM_OUT;
            }
            else if (KeyEvent.VK_CONTROL == e.getKeyCode())
            {
                mode = InteractionMode.ZOOM_IN;
            }
            setZoomMode(mode, true);
        }
        
        @Override
        public void keyReleased(KeyEvent e)
        {
            // Releasing either modifier ends the temporary override started in keyPressed.
            if (KeyEvent.VK_SHIFT == e.getKeyCode() || KeyEvent.VK_CONTROL == e.getKeyCode())
            {
                restoreZoomMode();
            }
        }
    };
    
    /** Photo list associated with the current item */
    private List photoList;
    
    /** Monitors for changes to the photo view */
    private ViewStateListener photoViewListener = new ViewStateListener() 
    {
        public void onViewChanged(ViewState state)
        {
            // The synthetic MOUSE_ENTERED makes the view update its cursor after every zoom or pan
            // change.
            double scale = photoView.getPanState().getZoomLevel();
            updateZoomDisplay(scale);
            photoView.handleMouse(
                    new MouseEvent(imagePanel, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0, false));
        }
    };
    
    /** True when the zoom slider is being auto-adjusted (flag prevents recursion) */
    private boolean updatingSlider;

    /**  Current shutdown state for the item  */
    private int destroyState = 0;

    /**
     * Create a new view for a single photo
     */
    public PhotoViewer(ViewerSkin viewerSkin)
    {
        this.viewerSkin = viewerSkin;
    }

    /**
     * Initialize the button group.
     */
    private void initButtons()
    {
        bestFitButton = viewerSkin.getPanButton();
        actualSizeButton = viewerSkin.getZoomInButton();
        fullSizeButton = viewerSkin.getZoomOutButton();
        fitWidthButton = viewerSkin.getZoomIntoButton();
        rotateClockwiseButton = viewerSkin.getRotateButton();
        rotateCounterClockwiseButton = viewerSkin.getRotateCounterButton();
        previousButton = viewerSkin.getPreviousButton();
        nextButton = viewerSkin.getNextButton();
        
        // Only the four mode buttons join the group, which keeps exactly one zoom mode selected.
        // The other buttons are plain action buttons.
        ButtonGroup group =  new ButtonGroup();
        
        //Only add the four zoom options to the groups.  The other four
        //buttons are merely action buttons (not toggle buttons)
        if (null != bestFitButton)
        {
            group.add(bestFitButton);
        }
        if (null != actualSizeButton)
        {
            group.add(actualSizeButton);
        }
        if (null != fitWidthButton)
        {
            group.add(fitWidthButton);
        }
        if (null != fullSizeButton)
        {
            group.add(fullSizeButton);
        }
        
        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (e.getSource() == rotateClockwiseButton)
                {
                    rotate(90);
                }
                else if (e.getSource() == rotateCounterClockwiseButton)
                {
                    rotate(-90);
                }
                else if (e.getSource() == previousButton)
                {
                    ((ViewerActions)viewerSkin.getActions()).previousPhoto();
                }
                else if (e.getSource() == nextButton)
                {
                    ((ViewerActions)viewerSkin.getActions()).nextPhoto();
                }
                else
                {
                    InteractionMode mode = null;
                    if (e.getSource() == bestFitButton)
                    {
                        mode = InteractionMode.PAN;
                    }
                    else if (e.getSource() == actualSizeButton)
                    {
                        mode = InteractionMode.ZOOM_IN;
                    }
                    else if (e.getSource() == fullSizeButton)
                    {
                        mode = InteractionMode.ZOOM_OUT;
                    }
                    else if (e.getSource() == fitWidthButton)
                    {
                        mode = InteractionMode.ZOOM_REGION;
                    }
                    // force=false stores the clicked mode. This is the mode restoreZoomMode
                    // returns to after a Shift or Ctrl override.
                    setZoomMode(mode, false);
                }
            }
        };
        
        if (null != bestFitButton)
        {
            bestFitButton.addActionListener(actionListener);
        }
        if (null != actualSizeButton)
        {
            actualSizeButton.addActionListener(actionListener);
        }
        if (null != fullSizeButton)
        {
            fullSizeButton.addActionListener(actionListener);
        }
        if (null != fitWidthButton)
        {
            fitWidthButton.addActionListener(actionListener);
        }
        // The rotate and navigation buttons are not null-checked like the mode buttons. The skin
        // has to supply all four.
        rotateClockwiseButton.addActionListener(actionListener);
        rotateCounterClockwiseButton.addActionListener(actionListener);
        previousButton.addActionListener(actionListener);
        nextButton.addActionListener(actionListener);
        
        return;
    }
    
    /**
     * Add a listener for the popup mouse event used to display the popup menu.
     */
    private void addPopupListener()
    {
        // The listener is created once and reused. It is added to whatever popupTarget holds, so
        // popupTarget must be set before this call.
        if (null == popupMouseListener)
        {
            popupMouseListener = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // The popup trigger comes on press on some platforms and on release on others,
                    // so both events are checked.
                    if (true == e.isPopupTrigger())
                    {
                        showPopupMenu(e, popupTarget);
                    }
                }
                @Override
                public void mouseReleased(MouseEvent e)
                {
                    if (true == e.isPopupTrigger())
                    {
                        showPopupMenu(e, popupTarget);
                    }
                }
            };
        }
        
        popupTarget.addMouseListener(popupMouseListener);
        
        return;
    }
    
    /**
     * Display the popup menu at the specified mouse coordinates.
     * 
     * @param e The mouse event describing the popup position
     * @param component The component to displayed popup menu against
     */
    private void showPopupMenu(MouseEvent e, JComponent component)
    {
        // No menu is shown while the viewer is inactive.
        if (!enabled)
        {
            return;
        }
        
        //Create the menu
        SkinPopupMenu popupMenu = new SkinPopupMenu();
        appContext.getSkinApi().getUtility().getSkinMenu().initializePopup(popupMenu);
        
        // The click position is passed on so the zoom in and zoom out items act at the point where
        // the menu was opened.
        buildPopupMenu(popupMenu, e.getX(), e.getY());
        
        //Display the menu
        popupMenu.show(component, e.getX(), e.getY());

        return;
    }

    /**
     * Rotate the photo by the specified amount.
     * 
     * @param degree The rotation in degrees
     */
    public void rotate(int degree)
    {
        rotateImage(degree, false);
    }
    
    /**
     * Rotate the photo by the specified amount.
     * 
     * @param degree The rotation in degrees
     * @param refreshImage If true, the current album group is notified instead of updating
     *      the grid item
     */
    public void rotateImage(int degree, boolean refreshImage)
    {
        // The properties are read back after setPageIndex, so newRotation is whatever
        // RotationDegree now holds, or -1 when it is absent.
        photoProperties.setPageIndex(degree);
        
        int newRotation = -1;
        Photo properties = photoProperties.getProperties();
        newRotation = properties.getInt("RotationDegree", -1);
        // Without refresh, the matching grid item gets the new rotation. With refresh, the album
        // group is notified after the rotation is applied instead.
        if (!refreshImage)
        {
            /*
             * Set the rotation option in the actual single thumbnail item
             */
            saveRotation(newRotation);
        }
        
        /*
         * Set the rotation options of the actual image
         */
        applyRotation(newRotation);
        
        if (refreshImage)
        {
            /*
             * Notify the current album group
             */
            ViewerPhotoGroup panel = appContext.getCurrentAlbumTask();
            if (null != panel)
            {
                panel.onDataChanged(currentItem);
            }
        }
        /* Rotate the view of the image as well */
        rotateView(degree);
    }

    /**
     * Save the rotation to the actual thumbnail item
     * @param newRotation The new rotation in degrees
     */
    private void saveRotation(int newRotation)
    {
        // Items are matched by DUID, and only the first match is updated. Every entry in the grid
        // model is cast to ViewerPhotoImage. When nothing matches, nothing is stored.
        List items = appContext.view.getPhotos();
        
        for (Object obj : items)
        {
            ViewerPhotoImage treeProperties = (ViewerPhotoImage)obj;
            if (treeProperties.getProperties().getDuid().equals(currentItem.getDuid()))
            {
                treeProperties.getProperties().setInt("RotationDegree", newRotation);
                break;
            }
        }
    }

    /**
     * Apply the rotation to the received thumbnail
     * @param newRotation The rotation to wait for
     */
    private void applyRotation(int newRotation)
    {
        // apply the rotation
        int rotationDegree;
        // Blocks the calling thread until a fresh read of the same item reports the rotation
        // passed in. Each pass builds a new ViewerPhotoImage, wires it into the task host,
        // refreshes it and waits for a rotation other than -1. If the reported value still differs
        // from newRotation, the whole read is repeated. On the event thread (the rotate buttons, a
        // synchronized rotation) one read is taken as it comes: the node tree answers it at once
        // while it holds the node, with the rotation setPageIndex has just stored, and a node it
        // has to ask the sharer for again comes later, on another thread, with the sharer's
        // rotation, so waiting or reading again would stop the event thread for good.
        do
        {
            ViewerPhotoImage managedProperties = new ViewerPhotoImage(1, currentItem);
            managedProperties.setBinder(getBinder());

            // Initiate read of the image
            managedProperties.setSink(getSink());
            
            // Register a notification when thumbnail results are ready
            RotationWaiter resultWaiter = new RotationWaiter();
            managedProperties.getProperties().addListener(resultWaiter);

            TaskHost taskHost = getHost();
            taskHost.connect(managedProperties, "getInUpdateProperty", "setOutSelectProperty");
            taskHost.register(managedProperties);
            
            managedProperties.refresh();

            // Off the event thread awaitRotation never returns -1; it keeps waiting until a real
            // rotation value has been delivered to the waiter.
            rotationDegree = resultWaiter.awaitRotation(); // wait for thumbnail

            // The listener and the registration are removed on every pass, so repeated passes do
            // not pile up listeners or registered tasks on the host.
            managedProperties.getProperties().removeListener(resultWaiter);
            taskHost.unregister(managedProperties);
        }

        while (rotationDegree != newRotation && false == SwingUtilities.isEventDispatchThread());
    }

    /**
     * Build the popup menu.
     * 
     * @param popupMenu - popup menu
     * @param x The x position of the popup
     * @param y The y position of the popup
     */
    private void buildPopupMenu(JComponent popupMenu, int x, int y)
    {
        SkinMenu skinMenu = appContext.getSkinApi().getUtility().getSkinMenu();
        final int tagId = 0;
        
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object source = e.getSource();
                if (source == bestFitItem)
                {
                    ((ViewerActions)viewerSkin.getActions()).fitToWindow();
                }
                else if (source == zoom50Item)
                {
                    ((ViewerActions)viewerSkin.getActions()).zoomToScale(0.5);
                }
                else if (source == zoom100Item)
                {
                    ((ViewerActions)viewerSkin.getActions()).zoomToScale(1.0);
                }
                else if (source == zoom200Item)
                {
                    ((ViewerActions)viewerSkin.getActions()).zoomToScale(2.0);
                }
                else if (source == zoomInItem)
                {
                    ((ViewerActions)viewerSkin.getActions()).zoomInAt(x, y);
                }
                else if (source == zoomOutItem)
                {
                    ((ViewerActions)viewerSkin.getActions()).zoomOutAt(x, y);
                }
                else if (source == saveViewItem)
                {
                    ((ViewerActions)viewerSkin.getActions()).saveView();
                }
                else if (source == saveReducedItem)
                {
                    List list = new LinkedList();
                    list.add(photoProperties);
                    ((ViewerActions)viewerSkin.getActions()).downloadPhotos(list, false);
                }
                else if (source == downloadOriginalItem)
                {
                    List list = new LinkedList();
                    list.add(photoProperties);
                    ((ViewerActions)viewerSkin.getActions()).downloadPhotos(list, true);
                }
                else if (source == propertiesItem)
                {
                    ((ViewerActions)viewerSkin.getActions()).showProperties(photoProperties.getProperties());
                }
                else if (source == nextPhotoItem)
                {
                    showNextPhoto();
                }
                else if (source == previousPhotoItem)
                {
                    showPreviousPhoto();
                }
                else if (source == rotateClockwiseItem)
                {
                    rotate(90);
                }
                else if (source == rotateCounterClockwiseItem)
                {
                    rotate(-90);
                }
            }
        };
        
        
        // Create the menu items
        bestFitItem = skinMenu.constructMenuItem
            ("Photo.MenuItem.BestFit", null, listener, popupMenu, tagId);
        zoom50Item = skinMenu.constructMenuItem
            ("Photo.MenuItem.Zoom50", null, listener, popupMenu, tagId);
        zoom100Item = skinMenu.constructMenuItem
            ("Photo.MenuItem.Zoom100", null, listener, popupMenu, tagId);
        zoom200Item = skinMenu.constructMenuItem
            ("Photo.MenuItem.Zoom200", null, listener, popupMenu, tagId);
        zoomInItem = skinMenu.constructMenuItem
            ("Photo.MenuItem.ZoomIn", null, listener, popupMenu, tagId);
        zoomOutItem = skinMenu.constructMenuItem
            ("Photo.MenuItem.ZoomOut", null, listener, popupMenu, tagId);
        skinMenu.addSeparator(popupMenu);
        // Each build reassigns the item fields the listener compares against. The rotate items are
        // built only while the rotate buttons are enabled.
        if (rotateClockwiseButton.isEnabled())
        {
            rotateClockwiseItem = skinMenu.constructMenuItem
                ("Photo.MenuItem.RotateClockwise", null, listener, popupMenu, tagId);
        }
        if (rotateCounterClockwiseButton.isEnabled())
        {
            rotateCounterClockwiseItem = skinMenu.constructMenuItem
                ("Photo.MenuItem.RotateCounterClockwise", 
                    null, listener, popupMenu, tagId);
        }
        skinMenu.addSeparator(popupMenu);
        
        // Display the next/previous photo menu items if there is more than one item
        if (true == ((null != photoList) && (1 < photoList.size())))
        {
            nextPhotoItem = skinMenu.constructMenuItem
                ("Photo.MenuItem.NextPhoto", null, listener, popupMenu, tagId);
            previousPhotoItem = skinMenu.constructMenuItem
                ("Photo.MenuItem.PreviousPhoto", null, listener, popupMenu, tagId);
            skinMenu.addSeparator(popupMenu);
        }
        
        saveViewItem = skinMenu.constructMenuItem
            ("Photo.MenuItem.SaveView", null, listener, popupMenu, tagId);
        // Save view is disabled while no photo view is open.
        saveViewItem.setEnabled(hasPhoto());
        
        // Hide the save/download menu items if DRM is active
        Class drmSettingsKey = (new DrmSettings()).getClass();
        DrmSettings drmSettings = 
            (DrmSettings)getAppContext().getService(drmSettingsKey);
        // The save and download items are left out entirely, not just disabled, while DRM is
        // active.
        if (!(drmSettings.isDrmActive()))
        {
            saveReducedItem = skinMenu.constructMenuItem
                ("Photo.MenuItem.SaveReducedImage", null, listener, popupMenu, tagId);

            downloadOriginalItem = skinMenu.constructMenuItem
                ("Photo.MenuItem.DownloadOriginal", null, listener, popupMenu, tagId);
        }
        
        skinMenu.addSeparator(popupMenu);
        propertiesItem = skinMenu.constructMenuItem
            ("Photo.MenuItem.Properties", null, listener, popupMenu, tagId);
        
        return;
    }
    
    /**
     * Set the specified mode.
     * 
     * @param mode The interaction mode to activate
     * @param force If false, the zoom mode is stored so if the mode is temporarily overridden,
     *      it can be restored later
     */
    public void setZoomMode(InteractionMode mode, boolean force)
    {
        if (null != photoView)
        {
            // Nothing happens with a null mode or with a mode that is already active. In that case
            // zoomMode is not stored even when force is false.
            if ((null != mode) && (photoView.getState() != mode))
            {
                if (false == force)
                {
                    // Store the zoom mode so it can be restored later
                    zoomMode = mode;
                }
                photoView.setState(mode);
                selectModeButton(mode);
                // fire a mouse entered event to update the cursor
                photoView.handleMouse
                    (new MouseEvent(imagePanel, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0, false));
            }
        }
        
        return;
    }

    /**
     * Restore the stored zoom mode.
     */
    public void restoreZoomMode()
    {
    	if (null == photoView)
    	{
    		return;
    	}
    	
        // forceUpdate must be computed before setState; afterwards the two values always match.
        boolean forceUpdate = (zoomMode != photoView.getState());
        boolean panning = photoView.getPanTool().isDragging();
        // A synthetic button-1 release ends an active pan drag, so the pan tool does not stay
        // engaged after the mode changes.
        if (panning)
        {
            // If we're dragging/panning the image, we're no longer dragging
            photoView.handleMouse(new MouseEvent(
                imagePanel, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 0, false, MouseEvent.BUTTON1));
        }
        // The stored mode is applied even when it is already active. The cursor is refreshed only
        // when the mode actually changed.
        photoView.setState(zoomMode);
        selectModeButton(zoomMode);
        if (forceUpdate)
        {
            photoView.handleMouse(
                new MouseEvent(imagePanel, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0, false));
        }

        return;
    }
    
    protected boolean openPhoto()
    {
        // Create the photo properties
        photoProperties = new ViewerPhotoImage(1, currentItem);
        photoProperties.setBinder(getBinder());
        
        // Initiate read of the image
        photoProperties.setSink(getSink());
        photoView = (PhotoPanel)photoProperties.getViewImage();
        photoView.setInteractive(enabled);
        photoView.getPanState().setImageSink(appContext.getPhotoStatus());
        
        photoView.setProgressView(progressBar);
        photoView.setStatusView(progressBar);
        photoView.getPanState().getViewport().setController(photoViewListener);
        TaskHost taskHost = getHost();
        // The view is registered before the properties are. Properties are refreshed before the
        // view so the rotation data is requested first.
        taskHost.connect(photoView, "getInUpdateView", "setOutSelectView");
        taskHost.register(photoView);
        
        taskHost.connect(photoProperties, "getInUpdateProperty", "setOutSelectProperty");
        taskHost.register(photoProperties);

        // Load the properties, then the view
        photoProperties.refresh();
        
        photoView.refresh();
        
        // Disable rotation until the properties are retrieved
        rotateClockwiseButton.setEnabled(false);
        rotateCounterClockwiseButton.setEnabled(false);
        
        // Register a notification when full properties are actually ready
        resultCallback = new DataListener()
        {
            @Override
            public void handleData(Object data)
            {
                // Ignore callbacks after destroy or close
                if ((1 == destroyState) || (null == photoProperties))
                {
                    return;
                }
                // openPhoto assigns a new callback for each photo and closePhoto clears the field.
                // Any older listener that still fires therefore sees a different field value and
                // does nothing.
                if (resultCallback != this)
                {
                    // A new callback has been assigned
                    return;
                }
                ViewerPhotoImage photoPropertiesTemp = photoProperties;
                Photo photo = photoPropertiesTemp.getProperties();
                if (false == photo.isRotated())
                {
                    return;
                }
                String rotationDegree = photo.getString("RotationDegree");
                
                // Ensure the rotation status has been read before enabling the buttons
                if (null == rotationDegree)
                {
                    return;    // Try again when the status arrives
                }
                
                // Ensure the image size is known before enabling buttons
                if (photoView.getCropModel().hasSize())
                {
                    if ("NOT AVAILABLE".equals(photo.getName()))
                    {
                        return;    // Try again when the status arrives
                    }
                    if (true == enabled)
                    {
                        // Enable rotation once the properties are loaded
                        rotateClockwiseButton.setEnabled(true);
                        rotateCounterClockwiseButton.setEnabled(true);
                        
                        viewerSkin.getZoomSlider().setMaximum(MAX_SLIDER_VALUE);
                    }
                    
                    // closePhoto resets initialized, so syncStatusAndPending runs once per opened
                    // photo, on the first notification that passes every check.
                    if (false == initialized)
                    {
                        initialized = true;
                        appContext.syncStatusAndPending();
                    }
                }
                return;
            }
        };
    	photoProperties.getProperties().addListener(resultCallback);
    	// The listener is also invoked once on the event thread, so the check does not rely only
    	// on a later property change. The null test covers a close that happens before this
    	// runnable runs.
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
        		if (null != resultCallback)
        		{
                	resultCallback.onChanged(null);
        		}
    		}
    	});
        
        // Allow external components to handle drops as well
        dropHandler.setInstance(photoView);
        
        if (true == enabled)
        {
            // Set the zoom view to draggable if appropriate
            viewerSkin.setZoomViewEnabled(true);
        }
        
        return(true);
    }
    
    /**
     * The panel is detached from the drop container first. Then the image sink is cleared before
     * the view is unregistered, and the listener is removed before the properties are dropped.
     * Clearing resultCallback makes the deferred first check in openPhoto skip.
     */
    protected void closePhoto()
    {
        initialized = false;
        
        if (null != dropHandler)
        {
            dropHandler.setInstance(null);
        }
        TaskHost taskHost = getHost();

        if (null != photoView)
        {
            photoView.getPanState().setImageSink(null);
            taskHost.unregister(photoView);
            photoView = null;
        }
        if (null != photoProperties)
        {
            photoProperties.getProperties().removeListener(resultCallback);
            taskHost.unregister(photoProperties);
            photoProperties = null;
        }
        resultCallback = null;
    }
    
    /**
     * Determine if the photo viewer has been initialized and a photo thumbnail is ready to view.
     * 
     * @return True if the photo viewer is initialized
     */
    public boolean isInitialized()
    {
        return(initialized);
    }
    
    /**
     * @return True if a photo view is open
     */
    public boolean hasPhoto()
    {
        return(null != photoView);
    }
    
    /**
     * Initialize the viewer.
     */
    private void initialize()
    {
        // Called off the event thread, this re-runs itself there through invokeAndWait and blocks
        // until done. Exceptions are passed on to the caller as runtime exceptions.
        if (false == SwingUtilities.isEventDispatchThread())
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            initialize();
                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            
            return;
        }
        
        // Marks that the listeners below are being installed, so destroy knows it has to remove
        // them.
        hooked = true;
        
        // Install support for dropping a thumbnail onto the image panel
        dropHandler = new DropHandler(viewerSkin.getImagePanel());
        
        // Construct the image progress bar
        progressBar = createProgressBar(viewerSkin.getStatusPanel());
        
        // Initialize the zoom mode buttons
        initButtons();
        
        // Disable the top bar components until we actually have a photo preview
        setControlsEnabled(false);
        
        // Connect the zoom slider listener
        InstanceSlider slider = viewerSkin.getZoomSlider();
        if (null != slider)
        {
            sliderListener = new ZoomSliderListener();
            slider.addChangeListener(sliderListener);
            // The initial range is 0 to MAX_SLIDER_VALUE with value 0. updateZoomDisplay later
            // raises the minimum to the fit percentage.
            slider.setMinimum(0);
            slider.setMaximum(MAX_SLIDER_VALUE);
            slider.setValue(0);
        }
        
        // Install the keyboard shortcut handler
        ThumbnailView thumbnailPanel = appContext.viewController.getSlideShow().getView();
        thumbnailPanel.thumbnailContainer.addKeyListener(keyListener);
        thumbnailPanel.getScrollPane().addKeyListener(keyListener);
        return;
    }

    /**
     * Enable/disable the top bar controls to match the specified state.
     * 
     * @param enable The state to match
     */
    private void setControlsEnabled(boolean enable)
    {
        // The whole group is toggled only when the clockwise rotate button is not already in the
        // requested state. If only that button differs, all controls are still set together.
        if (enable != rotateClockwiseButton.isEnabled())
        {
            if (null != bestFitButton)
            {
                bestFitButton.setEnabled(enable);
            }
            if (null != actualSizeButton)
            {
                actualSizeButton.setEnabled(enable);
            }
            if (null != fullSizeButton)
            {
                fullSizeButton.setEnabled(enable);
            }
            if (null != fitWidthButton)
            {
                fitWidthButton.setEnabled(enable);
            }
            rotateClockwiseButton.setEnabled(enable);
            rotateCounterClockwiseButton.setEnabled(enable);
            InstanceSlider slider = viewerSkin.getZoomSlider();
            if (null != slider)
            {
                slider.setEnabled(enable);
            }
        }
    }

    /**
     * Select the appropriate button according to the specified zoom mode.
     * 
     * @param mode The zoom mode to select
     */
    private void selectModeButton(InteractionMode mode)
    {
        if (InteractionMode.PAN == mode)
        {
            if (null != bestFitButton)
            {
                bestFitButton.setSelected(true);
            }
        }
        else if (InteractionMode.ZOOM_IN == mode)
        {
            if (null != actualSizeButton)
            {
                actualSizeButton.setSelected(true);
            }
        }
        else if (InteractionMode.ZOOM_OUT == mode)
        {
            if (null != fullSizeButton)
            {
                fullSizeButton.setSelected(true);
            }
        }
        else if (InteractionMode.ZOOM_REGION == mode)
        {
            if (null != fitWidthButton)
            {
                fitWidthButton.setSelected(true);
            }
        }
        
        return;
    }
    
    /**
     * Get the PhotoView for this photo viewer.
     * 
     * @return The PhotoView associated with this photo viewer
     */
    public PhotoPanel getPhotoView()
    {
        return(photoView);
    }

    /**
     * Get the PhotoProperties for this photo viewer.
     * 
     * @return The Properties data associated with this photo viewer
     */
    public ViewerPhotoImage getPhotoProperties()
    {
        return(photoProperties);
    }
    
    /**
     * Set the photo list that will allow forward stepping through the photos in the list.
     * 
     * @param photoList The list of photos
     */
    public synchronized void setPhotoList(final List photoList)
    {
        // The button update runs later on the event thread using the list passed in. It happens
        // only while the viewer is enabled, and previousButton always follows nextButton's state.
        this.photoList = photoList;
        
        // Toggle the prev/next buttons as appropriate
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                boolean enable = ((null != photoList) && (1 < photoList.size()));
                if ((true == enabled) && (enable != nextButton.isEnabled()))
                {
                    nextButton.setEnabled(enable);
                    previousButton.setEnabled(enable);
                }
            }
        });
        
        return;
    }
    
    /**
     * Get the photo list that will allow forward stepping through the photos in the list.
     * 
     * @return The list of photos
     */
    public List getPhotoList()
    {
        return(photoList);
    }

    /**
     * Step to the next item in the photo list.
     */
    public synchronized void showNextPhoto()
    {
        // The index wraps from the end back to 0. For example, with 3 photos, index 2 becomes 3
        // and wraps to 0. If currentItem is not in the list, indexOf gives -1, so the first photo
        // is shown.
        int position = photoList.indexOf(currentItem);
        position++;
        if (photoList.size() <= position)
        {
            position = 0;
        }
        setCurrentItem((DataRecord)photoList.get(position));
        
        return;
    }

    /**
     * Step back to the previous item in the photo list.
     */
    public synchronized void showPreviousPhoto()
    {
        // The index wraps from 0 to the last entry. For example, with 3 photos, index 0 becomes -1
        // and wraps to 2. If the item is missing from the list, -1 becomes -2 and also lands on
        // the last photo.
        int position = photoList.indexOf(currentItem);
        position--;
        if (position < 0)
        {
            position = (photoList.size() - 1);
        }
        setCurrentItem((DataRecord)photoList.get(position));
        
        return;
    }
    
    /**
     * Get the selected photo item.
     * 
     * @return The selected photo item
     */
    public DataRecord getCurrentItem()
    {
        return(currentItem);
    }
    
    /**
     * Set the selected photo item.  If the new item and old item are the same, the item is not
     * reloaded (unless the previous item was still loading).
     * 
     * @param item The thumbnail item
     */
    public synchronized void setCurrentItem(DataRecord item)
    {
        // Only change photos if the item is one we haven't loaded yet or the last one didn't finish
        toping:
            {
                // A repeat of the current item is skipped only while nothing is pending. When a
                // load is pending, only a repeat of that pending item is skipped. Every other case
                // reloads.
                if (null == pendingItem)
                {
                    if ((null != currentItem) && (item.equals(currentItem)))
                    {
                        break toping;
                    }
                }
                else if (item.equals(pendingItem))
                {
                    // The new item is already loading
                    break toping;
                }

                loadItem(item);
            }
    }

    /**
     * Load the specified item.
     * 
     * @param item The item to load
     */
    protected void loadItem(DataRecord item)
    {
        // An item that comes before the viewer is initialized waits for it (see the start command).
        if (null == appContext)
        {
            pendingItem = item;
            return;
        }
        // currentItem must be assigned before openPhoto, which builds the new ViewerPhotoImage
        // from it. closePhoto runs first so the old view and listener are unregistered before new
        // ones are created.
        currentItem = item;
        closePhoto();
        openPhoto();
        pendingItem = null;
    }
    
    /**
     * Rotate the current view to match the image rotation and reload the item.
     * 
     * @param degree The amount to rotate so that the same view of the image will appear
     */
    public void rotateView(int degree)
    {
        // With no current item there is nothing to reload, so the view is left unchanged.
        if (null == currentItem)
        {
            return;
        }
        ((ViewerActions)(viewerSkin.getActions())).restoreDivider();
        // The viewport state is read from the view before loadItem replaces photoView. After the
        // reload it is applied to the new view, so the same area of the image stays in view after
        // rotating.
        ViewState state = getPhotoView().getPanState().getViewport().copyState();
        Rectangle2D.Double currentImageBounds = getPhotoView().getPanState().getCurrentImage().getBounds();
        ImageGeometry currentImageGeometry = getPhotoView().getCropModel();
        Point2D.Double oldPoint = new Point2D.Double(state.posX, state.posY);
        // The rotation transform is built from the crop model's normalized size and pixel size.
        // The old viewport position is then mapped through it.
        AffineTransform rotationTransform = RectRotation.createTransform(degree, true, (float)(currentImageGeometry.getNormalizedBounds().width), (float)(currentImageGeometry.getNormalizedBounds().height), currentImageGeometry.getPixelWidth(), currentImageGeometry.getPixelHeight());
        Point2D.Double newPoint = new Point2D.Double(); 
        rotationTransform.transform(oldPoint, newPoint);
        state.posX = newPoint.x;
        state.posY = newPoint.y;
        // Compensate for the rotated image origin
        if (90 == degree)
        {
            state.posX -= currentImageBounds.getWidth();
        }
        else if (-90 == degree)
        {
            state.posY -= currentImageBounds.getHeight();
        }
        loadItem(currentItem);
        getPhotoView().getPanState().getViewport().setState(state);
        return;
    }
    
    /**
     * Create a progress bar for the bottom status panel.
     * 
     * @param parent The parent of the progress bar component
     * @return The component containing the progress bar
     */
    private ProgressOverlay createProgressBar(JPanel parent)
    {
    	ProgressOverlay progressOverlay = new ProgressOverlay(skinAPI, parent);
    	progressOverlay.getProgressBar().setStringPainted(false);
    	
        return progressOverlay;
    }
    
    /**
     * Determine if the view is currently handling a loading request.
     * 
     * @return True if the viewer is busy loading a thumbnail
     */
    public boolean isLoading()
    {
        return (loading);
    }
    
    /**
     * Update the zoom label, progress target and zoom slider to the specified scale.
     * 
     * @param scale The new scale value
     */
    private void updateZoomDisplay(final double scale)
    {
        // Called off the event thread, this re-runs itself there with invokeAndWait and blocks the
        // caller until the update is done. Exceptions are printed and not passed to the caller.
        if (false == SwingUtilities.isEventDispatchThread())
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            updateZoomDisplay(scale);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            return;
        }
        
        // For example, a scale of 1.25 gives 125, which is shown as "125%" and used as the
        // progress target.
        int percentage = (int)Math.round(scale * 100.0);
        String text = percentage + "%";
        viewerSkin.getZoomSliderLabel().setText(text);
        progressBar.setTargetPercent(percentage);
        
        // Set the zoom slider to the current scale (bounded below by the fit scale)
        InstanceSlider slider = viewerSkin.getZoomSlider();
        if (null != slider)
        {
        	// Compute the fit scale
            Dimension size = photoView.getPanel().getSize();
            // This is the fit scale as a percentage. It becomes the slider minimum, capped at 100
            // so it stays below MAX_SLIDER_VALUE. For example, a fit scale of 0.437 gives 44, and
            // 1.5 gives 150, which is capped to 100.
            int fitToWidthValue = (int)Math.round(photoView.getPanState().computeFitScale(
                (int)size.getWidth(), (int)size.getHeight()) * 100);
            if (100 <= fitToWidthValue)
            {
            	// Cap the minimum at 100%
            	fitToWidthValue = 100;
            }

            // updatingSlider makes ZoomSliderListener ignore these programmatic changes, including
            // any value clamping caused by setMinimum. Without it, the zoom would be set again
            // from the slider.
            updatingSlider = true;
            slider.setMinimum(fitToWidthValue);
            slider.setMaximum(MAX_SLIDER_VALUE);
            int sliderValue = slider.getValue();
            if (sliderValue != percentage)
            {
            	slider.setValue(percentage);
            }
            updatingSlider = false;
        }
        
        viewerSkin.getSkinFrame().getSkinContentPane()
            .resizeComponents(viewerSkin.getZoomSliderLabel().getParent());
        
        return;
    }
    
    @Override
    protected CommandFactory createHandler()
    {
        return(new InitState(this));
    }
    
    @Override
    public void destroy()
    {
        // The first call moves destroyState from 0 to 1 under the lock. A call made once the state
        // is 1 returns at once. The resultCallback listener also checks for state 1.
        if (0 == destroyState)
        {
            synchronized (this)
            {
                if (0 == destroyState)
                {
                    destroyState = 1;        // Pending destroy
                }
                else
                {
                    return;
                }
            }
        }
        else if (1 == destroyState)
        {
            return;                // Destroy has already been started
        }
        
        super.destroy();
        
        // hooked is set only by initialize. Without it, the key, action and slider listeners were
        // never added, so there is nothing to remove.
        if (false == hooked)
        {
            // Referenced hooks have not been installed
            return;
        }
        
        // Remove the keyboard shortcut handler
        ThumbnailView thumbnailPanel = appContext.viewController.getSlideShow().getView();
        thumbnailPanel.thumbnailContainer.removeKeyListener(keyListener);
        thumbnailPanel.getScrollPane().removeKeyListener(keyListener);

        if (null != bestFitButton)
        {
            bestFitButton.removeActionListener(actionListener);
        }
        if (null != actualSizeButton)
        {
            actualSizeButton.removeActionListener(actionListener);
        }
        if (null != fullSizeButton)
        {
            fullSizeButton.removeActionListener(actionListener);
        }
        if (null != fitWidthButton)
        {
            fitWidthButton.removeActionListener(actionListener);
        }
        rotateClockwiseButton.removeActionListener(actionListener);
        rotateCounterClockwiseButton.removeActionListener(actionListener);
        previousButton.removeActionListener(actionListener);
        nextButton.removeActionListener(actionListener);
        viewerSkin.getZoomSlider().removeChangeListener(sliderListener);
        
        // Disposal happens before the references are cleared, while the objects are still
        // reachable.
        Disposer.disposeAll(new Object[] { imagePanel, progressBar, dropHandler });
        imagePanel = null;
        photoProperties = null;
        progressBar = null;
        dropHandler = null;
        currentItem = null;
        bestFitButton = null;
        photoView = null;
        skinAPI = null;
        viewerSkin = null;
        progressBar = null;
        appContext = null;
        actualSizeButton = null;
        fitWidthButton = null;
        fullSizeButton = null;
    }
    
    public void setActive(boolean active)
    {
        // Nothing happens unless the active state actually changes.
        if (active != enabled)
        {
            // Store the active state
            enabled = active;
            // Enable/disable the buttons
            setControlsEnabled(active);
            // Is Prev/Next enabled?
            boolean hasList = ((active) && (null != photoList) && (1 < photoList.size()));
            nextButton.setEnabled(hasList);
            previousButton.setEnabled(hasList);
            
            // Enabling the zoom view will set the view to be draggable
            viewerSkin.setZoomViewEnabled(active);
            if (photoView != null)
            {
            	photoView.setInteractive(active);
            }
            // Activate the current selected zoom mode
            if (active)
            {
            	// The change listeners of the first selected mode button are fired again, so
            	// anything listening to it re-applies the selected mode after reactivation.
            	AbstractButton[] buttons = {
            			bestFitButton, actualSizeButton, fullSizeButton, fitWidthButton
            	};
            	for (int b = 0; b < buttons.length; b++)
            	{
            		if ((null != buttons[b]) && buttons[b].isSelected())
            		{
            			ChangeEvent event = new ChangeEvent(buttons[b]);
            			ChangeListener[] listeners = buttons[b].getChangeListeners();
            			for (int l = 0; l < listeners.length; l++)
            			{
            				listeners[l].stateChanged(event);
            			}
                        break;
            		}
            	}
            }
        }
        return;
    }
    
    /**
     * Drop handler used for all photo item thumbnails dragged onto this view.
     */
    public class DropHandler implements Disposable
    {
        /*
         * List of drop targets we will listen for. Useful for destruction.
         */
        private Vector dropTargets = new Vector();
        
        private DropTargetListener dropListener = new DropListener();
        private int acceptedActions = DnDConstants.ACTION_COPY_OR_MOVE;
        private JPanel container;
        
        /** Mouse click listener */
        private MouseListener clickListener = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent mouseEvent)
            {
                // A click on the photo panel tells the grid that its items changed.
                appContext.view.getView().onItemsChanged();
            }
        };
        
        /**
         * Constructor. Creates a DropTarget for the image viewer.
         */
        public DropHandler(JPanel container)
        {
            this.container = container;
            // The drop target is active as soon as it is created and accepts copy or move on the
            // viewer container.
            DropTarget dropTarget = new DropTarget(this.container, acceptedActions, dropListener, true);
            dropTargets.add(dropTarget);
        }
        
        /**
         * Set the target for attached drop handlers
         * 
         * @param photoView The photo view that is the drop target of the image
         */
        public void setInstance(final PhotoPanel photoView)
        {
            // Instance must be changed on event-dispatch thread
            if (false == SwingUtilities.isEventDispatchThread())
            {
                // Off the event thread, the swap is queued with invokeLater, so this call returns
                // before the panel has been replaced.
                try
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                setInstance(photoView);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                return;
            }


            // With a null view, the listeners are removed from the current panel, which is the
            // container's only child, and the container is emptied.
            if (null == photoView)
            {
                
                if (0 < container.getComponentCount())
                {
                    Component child = container.getComponent(0);
                    if (null != child)
                    {
                        // Remove the listeners from the previous photo view component
                        child.removeMouseListener(clickListener);
                        child.removeMouseListener(popupMouseListener);
                    }
                    container.removeAll();
                }

                return;
            }

            // Get the skin component and swap it in place of what's currently there
            InstancePanel skinPanel = (InstancePanel)photoView.getPanel();
            
            // The panel is hidden while it is being swapped in
            skinPanel.setVisible(false);

            // Ensure the panel is resized to fill the viewer container
            ComponentBounds bounds = skinPanel.getComponentBounds();
            // The bounds are skin expressions that pin the panel at the origin and size it to its
            // parent container.
            bounds.setX("0");
            bounds.setY("0");
            bounds.setWidth("Parent.Width");
            bounds.setHeight("Parent.Height");
            skinPanel.getFrameComponent().setSkinBounded(true);
            
            container.removeAll();
            container.add(skinPanel);
            
            skinPanel.setVisible(true);

            /* add popup listener */
            popupTarget = skinPanel;
            addPopupListener();
            
            /*
             * add click listener
             */
            skinPanel.addMouseListener(clickListener);
            if (true == enabled)
            {
                setControlsEnabled(true);
            }
            
            // The new view starts in the stored zoom mode rather than the view's default.
            restoreZoomMode();
            
            // Resize the viewer container to lay out the new panel
            viewerSkin.getSkinFrame().getSkinContentPane()
                .resizeComponents(viewerSkin.getViewerContainer());
        }
        
        public void destroy()
        {
            container.setDropTarget(null);
            Disposer.disposeAll(new Object[] { dropListener, dropTargets });
        }
        
        /**
         * Event handler for drop events
         */
        class DropListener
            implements DropTargetListener
        {
            private boolean isFlavorSupported(DropTargetDragEvent evt)
            {
                return evt.isDataFlavorSupported(TransferFlavors.INDEX_FLAVOR);
            }
            
            private DataFlavor getDropFlavor(DropTargetDropEvent evt)
            {
                DataFlavor supportedFlavor = null;
                // Dragging only checks the index flavor, but a drop also requires a local
                // transfer. An index only has meaning within this application.
                if ((true == evt.isLocalTransfer())
                        && (evt.isDataFlavorSupported(TransferFlavors.INDEX_FLAVOR)))
                {
                    // Only local transfers are supported
                    supportedFlavor = TransferFlavors.INDEX_FLAVOR;
                }

                return supportedFlavor;
            }
            
            private boolean isDragAcceptable(DropTargetDragEvent evt)
            {
                // Check data flavor
                if ( !isFlavorSupported(evt))
                {
                    if (null != PhotoSettings.DEFAULT_ALBUM)
                    {
                        DebugLog.log
                            (PhotoSettings.DEFAULT_ALBUM, "isDragOk data flavor is not supported");
                    }
                    return false;
                }
                
                // Check drop action
                int dropAction = evt.getDropAction();
                if ((dropAction & acceptedActions) == 0)
                {
                    if (null != PhotoSettings.DEFAULT_ALBUM)
                    {
                        DebugLog.log(PhotoSettings.DEFAULT_ALBUM, 
                            "isDragOk: Unsupported action" + DebugLog.describeAction(dropAction));
                    }
                    return false;
                }
                
                return true;
            }
            
            public void dragEnter(DropTargetDragEvent evt)
            {
                if ( !isDragAcceptable(evt))
                {
                    evt.rejectDrag();
                }
                else
                {
                    evt.acceptDrag(evt.getDropAction());
                }
            }
            
            public void dragOver(DropTargetDragEvent evt)
            {
                if ( !isDragAcceptable(evt))
                {
                    evt.rejectDrag();
                }
                else
                {
                    evt.acceptDrag(evt.getDropAction());
                }
            }
            
            public void dropActionChanged(DropTargetDragEvent evt)
            {
                if ( !isDragAcceptable(evt))
                {
                    evt.rejectDrag();
                }
                else
                {
                    evt.acceptDrag(evt.getDropAction());
                }
            }
            
            public void dragExit(DropTargetEvent evt)
            {
            	// Framework requires presence
            }
            
            public void drop(DropTargetDropEvent evt)
            {
                // Check the drop flavor
                DataFlavor dropFlavor = getDropFlavor(evt);
                if (dropFlavor == null)
                {
                    evt.rejectDrop();
                    return;
                }
                
                // Check the drop action
                int sourceActions = evt.getSourceActions();
                // The drop is refused unless the source offers copy or move.
                if ((sourceActions & acceptedActions) == 0)
                {
                    evt.rejectDrop();
                    return;
                }
                
                // Attempt to read the transfer data
                Object dropData = null;
                try
                {
                    // Accept the drop
                    evt.acceptDrop(acceptedActions);
                    
                    Transferable transfer = evt.getTransferable();
                    
                    // Get the transfer data
                    dropData = transfer.getTransferData(dropFlavor);
                    // Null transfer data is turned into an exception so it takes the same failure
                    // path as a failed read.
                    if (dropData == null)
                    {
                        throw new NullPointerException();
                    }
                }
                catch (Throwable t)
                {
                    System.err.println("Couldn't get transfer data: " + t.getMessage());
                    t.printStackTrace();
                    evt.dropComplete(false);
                    return;
                }
                
                if (dropData instanceof List)
                {
                    // Only the first element of the list is used. An index outside the slideshow's
                    // item range is ignored, but the drop is still reported as complete.
                    dropData = ((List)dropData).get(0);
                    if (dropData instanceof Integer)
                    {
                        // The object is a thumbnail index.
                        // Set the selected photo item to the dragged photo item
                        List list = appContext.viewController.getSlideShow().getPhotos();
                        int index = (Integer)dropData;
                        if ((-1 < index) && (index < list.size()))
                        {
                            ViewerPhotoImage treeProperties = (ViewerPhotoImage)list.get(index);
                            setCurrentItem(treeProperties.getProperties().getInfo());
                        }
                        evt.dropComplete(true);
                    }
                    else
                    {
                        // Cannot handle object
                        evt.dropComplete(false);
                    }
                }
                else
                {
                    // Unsupported data
                    evt.dropComplete(false);
                }
            }
        }
    }
    
    /**
     * Command for initializing the viewer on a background thread.
     */
    private class InitState
        extends BaseCommand
    {
        public InitState(CommandHost taskHost)
        {
            super(taskHost);
        }
    
        @Override
        public CommandResult execute()
        {
            try
            {
                // Wait until the viewer skin is loaded and ready, and its panel is in the context
                if (false == viewerSkin.isReady() ||
                    null == getAppContext().getService(PhotoAlbumPanel.class))
                {
                    // Poll again if the viewer skin or its panel isn't ready
                    return(super.execute());
                }
                
                // The image panel and both services are fetched before initialize, which relies on
                // skinAPI for the progress bar and on appContext for the thumbnail panel.
                imagePanel = (JPanel)viewerSkin.getLeftSplitter().getLeftComponent();
                skinAPI = (SkinAPI)getAppContext().getService(SkinAPI.class);
                appContext = (PhotoAlbumPanel)getAppContext().getService
                    (new PhotoAlbumPanel().getClass());
                // Initialize the viewer on the event-dispatch thread
                initialize();
                final DataRecord waiting = pendingItem;
                if (null != waiting)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            loadItem(waiting);
                        }
                    });
                }
                
                // Disable initially until image is loaded
                viewerSkin.setZoomViewEnabled(false);
            }
            catch (Exception e)
            {
                // Any exception during setup ends the command with FAILED.
                e.printStackTrace();
                
                // Internal error
                return(CommandResult.FAILED);
            }
            
            return(super.execute());
        }
    }
    
    /**
     * Slider change listener for zoom changes.  Handles the conversion between slider values
     * and actual image zoom values.
     */
    private class ZoomSliderListener
        implements ChangeListener
    {
        public void stateChanged(ChangeEvent evt)
        {
            // Ignore value changes that the system makes on the slider
            // and while the photo view is not ready
            if ((true == updatingSlider) || (null == photoView))
            {
                return;
            }
            
            // Convert the zoom slider percentage to decimal value
            InstanceSlider slider = viewerSkin.getZoomSlider();
            int sliderValue = slider.getValue();
            ViewerActions actions = (ViewerActions)viewerSkin.getActions();
            ZoomController panState = photoView.getPanState();
            double currentScale = panState.getZoomLevel();
            double scale;
            
            // Handle the minimum slider value
            if (sliderValue == slider.getMinimum())
            {
                // Set the scaling to fit the image in the view
                Dimension size = photoView.getPanel().getSize();
                scale = panState.computeFitScale((int)size.getWidth(), (int)size.getHeight());
            }
            else
            {
            	// Set the scale to match the slider value
            	scale = (double)sliderValue / 100.0;
            }
            
            // Ensure that the scale has changed significantly
            final double threshold = 0.009;
            if (threshold < Math.abs(scale - currentScale))
            {
            	// Set the zoom scale
            	actions.zoomToScale(scale);
            }
        }
    }
    
    /**
     * Rotation notification handler.
     */
    private static class RotationWaiter
        implements PropertyListener
    {
        /** The rotation value */
        private int rotationDegree = -1;
        
        /**
         * Store the rotation of the received properties and wake up the waiting thread.
         */
        public synchronized void onChanged(qnext.external.services.common.data.Properties data)
        {
            // Ensure the data class type is valid
            if (false == (data instanceof Photo))
            {
                // Notifications that do not carry a Photo leave the stored rotation unchanged.
                return;    // Wrong data class type
            }
            
            Photo properties = (Photo)data;
            rotationDegree = properties.getInt("RotationDegree", -1);
            // -1 means no rotation yet. Only a real value wakes the waiting thread, and a single
            // waiter is expected, so notify is enough.
            if (-1 != rotationDegree)
            {
                // Loading is done
                this.notify();    // Wake up the action thread
            }
        }
        
        /**
         * Wait until the rotation has been received; on the event thread, which must not wait,
         * return the rotation received so far.
         * 
         * @return The received rotation in degrees, -1 on the event thread while none has come
         */
        public synchronized int awaitRotation()
        {
            // Off the event thread an interrupt is printed and the wait continues, so the method
            // returns only once a rotation has arrived.
            while (rotationDegree == -1 && false == SwingUtilities.isEventDispatchThread())
            {
                try
                {
                    this.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            return rotationDegree;
        }
    }
}
