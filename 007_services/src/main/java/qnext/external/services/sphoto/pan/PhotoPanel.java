/*
 * Zooms and pans a tiled photo inside a Swing panel and paints it. Mouse, motion and wheel events
 * are filtered, then routed by the current interaction mode to the shared ZoomController, the
 * region tool or the pan tool. Tiles arrive through onDataReady and are published as a fresh
 * TreeMap under the object lock. renderImage copies that reference under the same lock, draws each
 * tile into an offscreen image and centres the image in the panel. onPaint keeps the frame for
 * reuse and then runs the registered painters on top. destroy unhooks the listeners before
 * disposing and clearing the shared state.
 */
package qnext.external.services.sphoto.pan;

import com.zalrelix.skin.InstancePanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import qnext.external.services.common.data.ref.CachedValue;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.photoview.Overlay;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.slideshow.AbstractPhotoView;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.LevelState;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.TileId;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.view2.RoiImageView.BooleanPair;
import qnext.external.services.sphoto.viewer2.ViewerSession;
import qnext.external.services.sphoto.viewer2.ViewerState;

/**
 * A Photoview implementation that implements zooming and panning.
 */

public class PhotoPanel extends PhotoView implements Overlay, Disposable {

    /**
     * Constructor.
     */

    public PhotoPanel(AbstractPhotoView model, Photo album) {
        super(model, album);
        // Field initializers have run by this point, so zoomTool, panTool and panState exist when
        // init() uses them.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Add a painter to the list.
     */

    public void addPainter(Overlay painter) {
        // The painters are held in a HashSet, so adding the same overlay twice keeps one entry,
        // and the order in which painters are called is not defined.
        painters.add(painter);
    }
    
    /**
     * Remove a painter from the list.
     */
    
    public void removePainter(Overlay painter) {
        painters.remove(painter);        
    }

    private void init() {
        // handleMouse and handleMouseDrag read the interaction mode from this object and apply
        // cursors through it.
        stateMachine = new CursorManager(this);
        // The zoom tool is painted by painters.paintAll at the end of every onPaint.
        addPainter(zoomTool);
    }

    /**
     * Setup the UI side of the view: installs the mouse handlers on the panel.
     */

    @Override
    protected void onPanelChanged(InstancePanel newPanel) {
        JComponent panel = getPanel();
        
        // The handler references are kept in fields because destroy can only remove the listener
        // instances stored there.
        mouseHandler = new MouseHandler();
        panel.addMouseListener(mouseHandler);
        
        motionHandler = new MouseMotionHandler();
        panel.addMouseMotionListener(motionHandler);
        
        wheelHandler = new MouseWheelHandler();
        panel.addMouseWheelListener(wheelHandler);
    }

    private MouseHandler mouseHandler;
    private MouseMotionHandler motionHandler;
    private MouseWheelHandler wheelHandler;
    
    public void setState(InteractionMode mode) {
        stateMachine.setMode(mode);
    }
    
    public InteractionMode getState() {
        return stateMachine.getMode();        
    }
    
    @Override
    protected void onResized(Dimension newSize) {
        // A zero or negative width or height is ignored, so a collapsed size such as 0x300 never
        // resets the view; any other size change resets it.
        if (0d >= newSize.getWidth() || 0d >= newSize.getHeight()) {
            return;
        }

        panState.resetView();
    }
    
    /**
     * As an Overlay this panel ignores chaining and enable changes and always reports itself
     * enabled.
     */
    @Override
    public void setNext(Overlay next) {
    }    
    
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean value) {
    }
    
    public void setInteractive(boolean state) {
        interactive = state;
    }
    
    public void handleMouse(MouseEvent evt) {
        // Every mouse path drops events while the panel is not interactive, not ready, or waiting
        // for a load.
        if (false == interactive) {
            return;
        }
        
        if (false == isReady()) {
            return;
        }

        if (true == isPendingLoad()) {
            return;
        }

        int id = evt.getID();
        int mx = evt.getX();
        int my = evt.getY();

        ZoomPanController model = panState.getViewport();
        InteractionMode state = stateMachine.getMode();
        
        int button = evt.getButton();
        switch (button) {
        case MouseEvent.BUTTON1:
            // A plain double click with button 1 zooms out at the pointer in every mode, and the
            // break skips the press and release handling. With Ctrl, Shift or Alt held, the event
            // falls into the inner switch, where a MOUSE_CLICKED id matches no case.
            if (2 == evt.getClickCount() && MouseEvent.MOUSE_CLICKED == id) {
                if (0 == (evt.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) &&
                        0 == (evt.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) &&
                        0 == (evt.getModifiersEx() & MouseEvent.ALT_DOWN_MASK)) {
                    panState.zoomOutAt(mx, my);
                    break;
                }
            }
            
            switch (id) {
            case MouseEvent.MOUSE_PRESSED:
                if (InteractionMode.ZOOM_IN == state) {
                    panState.zoomInAt(mx, my);
                } else if (InteractionMode.ZOOM_OUT == state) {
                    panState.zoomOutAt(mx, my);                   
                } else if (InteractionMode.PAN == state) {
                    // The press stores the anchor point that later drag offsets are measured from.
                    // The pair sent next reports that a pan has started.
                    panTool.onPress(mx, my);  
                    
                    BooleanPair result = new BooleanPair(true, false);
                    getOutSelectView().send(new AsyncResult(result));                                                                     
                } else if (InteractionMode.ZOOM_REGION == state) {
                    zoomTool.onPress(mx, my);
                } 
                break;
                
            case MouseEvent.MOUSE_RELEASED:
                if (InteractionMode.ZOOM_IN == state) {
                } else if (InteractionMode.ZOOM_OUT == state) {
                } else if (InteractionMode.PAN == state) {
                    // The release publishes the view and pushes history inside the pan tool. The
                    // pair sent next reports that the pan has ended.
                    panTool.onRelease(mx, my);
                    
                    BooleanPair result = new BooleanPair(false, true);
                    getOutSelectView().send(new AsyncResult(result));                                                                     
                } else if (InteractionMode.ZOOM_REGION == state) {
                    zoomTool.onDrag(mx, my);
                } 
                break;
                                
            default:
                break;
            }
            break;
            
        case MouseEvent.BUTTON3:
            switch (id) {
            case MouseEvent.MOUSE_PRESSED:
                // Swing raises the click count on each quick press, so a right-button triple click
                // arrives as counts 1, 2 and 3. It therefore cancels the region tool, steps
                // history by +1 and then steps it by -1.
                switch (evt.getClickCount()) {
                case 1:
                    zoomTool.onCancel(mx, my);
                    break;
                case 2:
                    panState.navigateHistory(1);
                    break;
                case 3:
                    panState.navigateHistory(-1);
                    break;
                default:
                    break;
                }
                break;
            }
            break;
        }

        // The mode is read again so the cursor reflects the state after this event was handled.
        state = stateMachine.getMode();
        double zoomFactor = model.getZoomLimit(); 
        // In PAN or ZOOM_OUT mode with a zoom limit of exactly 1.0 the default cursor is shown.
        // Otherwise, button-1 and enter events update the cursor unless a pan drag is under way,
        // and an enter event gets the same cursor as a release.
        if ((InteractionMode.PAN == state || InteractionMode.ZOOM_OUT == state) && 1.0d == zoomFactor) {
            stateMachine.applyDefaultCursor();
        } else if ((MouseEvent.BUTTON1 == button) || (MouseEvent.MOUSE_ENTERED == id)){
            if (false == panTool.isDragging()) {
                if (MouseEvent.MOUSE_ENTERED == id) {
                    id = MouseEvent.MOUSE_RELEASED;
                }
                stateMachine.applyCursor(id);
            }
        }        
    }    
    
    /**
     * This method receives both moved and dragged events, but only MOUSE_DRAGGED acts.
     * PhotoPanTool.onDrag pans by the offset from the previous point and then moves its anchor
     * there, so each event pans by an increment. A press at (100,100) followed by drags to
     * (110,95) and (115,95) pans by (10,-5) and then by (5,0).
     */
    public void handleMouseDrag(MouseEvent evt) {
        if (false == interactive) {
            return;
        }

        if (false == isReady()) {
            return;
        }
        
        if (true == isPendingLoad()) {
            return;
        }

        int mx = evt.getX();
        int my = evt.getY();
        int id = evt.getID();
        InteractionMode state = stateMachine.getMode();
        
        if (id == MouseEvent.MOUSE_DRAGGED) {
            if (InteractionMode.PAN == state) {
                if (true == panTool.isDragging()) {
                    stateMachine.applyCursor(MouseEvent.MOUSE_PRESSED);
                    panTool.onDrag(mx, my);
                }                
            } else if (InteractionMode.ZOOM_REGION == state) {
                if (true == zoomTool.isDragging()) {
                    zoomTool.onRelease(mx, my);
                }                
            }
        }        
    }    
    
    public void handleWheel(MouseEvent evt) {
        if (false == interactive) {
            return;
        }
        
        if (false == isReady()) {
            return;
        }

        if (true == isPendingLoad()) {
            return;
        }
        
        int mx = evt.getX();
        int my = evt.getY();
        int id = evt.getID();
        MouseWheelEvent wheelEvt = (MouseWheelEvent)evt;
        int amount = wheelEvt.getScrollAmount();
        int scrollType = wheelEvt.getScrollType();
        int lines = wheelEvt.getUnitsToScroll();
        
        // Only the sign of the rotation matters: positive zooms in one step at the pointer, and
        // zero or negative zooms out one step.
        if (0 < wheelEvt.getWheelRotation()) {
            panState.zoomInAt(mx, my);            
        } else {
            panState.zoomOutAt(mx, my);         
        }
    }    
    
    @Override
    public void onDataReady(TileImageHolder data) {
        // Only ViewerSession data updates the tiles, but a repaint is requested for any data.
        if (data instanceof ViewerSession) {
            ViewerSession session = (ViewerSession)data;
            
            PyramidParams params = session.getHandler();
            if (null != params) {
                // The first non-null PyramidParams becomes baseInfo and later ones are ignored.
                // paintTile depends on it being set.
                if (null == baseInfo) {
                    baseInfo = params;
                }
            }
            
            TileId id = session.getSession();
            CachedValue entry = new CachedValue(session);
            entry.setValid(true);
            Map working = session.getProperties();
            // The tile is stored under its TileId in the session's own property map. A TreeMap
            // copy of that map is then swapped in under the lock, and renderImage iterates the
            // copy it took under the same lock.
            working.put(id, entry);
            synchronized (this) {
                tiles = new TreeMap(working);
            }
        }
        
        requestRepaint();
    }
    
    private void saveDebugImage(ViewerSession session) {
        BufferedImage bitmap = session.getSource().getImage();
        try {            
            File file = new File("s:\\test\\pic" + debugImageIndex + ".jpg");
            ImageIO.write(bitmap, "jpeg", file);
        } catch (IOException e) {
            DebugLog.error(e);
        }
        debugImageIndex++;
    }
    
    /**
     * Self-destruction.
     */

    @Override
    public void destroy() {
        // The first caller sets disposeState to 1 inside the lock. Any later or concurrent caller
        // returns, so the teardown below runs once.
        if (0 == disposeState) {
            synchronized (this) {
                if (0 == disposeState) {
                    disposeState = 1;
                } else {
                    return;
                }
            } 
        } else if (1 == disposeState) {
            return;
        }
        
        JComponent panel = getPanel();
        // Listeners are removed before the fields are cleared, so no event reaches a handler that
        // would use the nulled tools.
        panel.removeMouseListener(mouseHandler);
        panel.removeMouseMotionListener(motionHandler);
        panel.removeMouseWheelListener(wheelHandler);

        super.destroy();
    
        // Each of these objects is passed to the Disposer before its reference is dropped.
        Disposer.disposeAll(new Object[] {stateMachine, painters, panTool, panState, zoomTool});
        stateMachine = null;
        painters = null;
        panTool = null;
        panState = null;
        zoomTool = null;
        
        panelSize = null;
        cachedImage = null;
    }

    @Override
    public void paintOverlay(Graphics g) {
        JComponent panel = getPanel();
        // Painting as an overlay paints the whole panel component into the given graphics.
        panel.paint(g);
    }

    /** Paint the surface.
     */
    
    protected BufferedImage renderImage(Graphics graphics) {
        // A null graphics means buffered mode: the frame is only rendered offscreen and returned
        // at offset (0,0). Otherwise the frame is also drawn centred on the caller's graphics.
        BufferedImage result = null;
        
        TileImageHolder holder = super.getCachedData();
        
        JComponent panel = getPanel();
        int width = panel.getWidth();
        int height = panel.getHeight();
        
        if (null == holder) {
            // Without cached data the controller is asked to publish its view, and nothing is
            // drawn.
            panState.publishView();
            return null;
        } 
        
        if (null == holder.getSource()) {
            return null;            
        }
        
        ImageId working = holder.getImage();       
        ImageId previewScaled = panState.getCurrentImage();
        
        Rectangle2D.Double viewable = panState.getViewState().getNormalizedBounds();        
        ImageId imageRegion = new ImageId();        
        // The normalized visible bounds are mapped from the current preview image onto the working
        // image, and the result goes into imageRegion.
        ImageUtils.mapRegion(previewScaled, viewable, working, imageRegion);
        setCachedImage(imageRegion);
        
        applyOverlays(holder, imageRegion);
        
        Rectangle2D.Double region = imageRegion.getBounds();
        int zoomSteps = panState.getViewport().getZoomSteps(); 
        // The output size is the region size times the zoom steps. For example, a 0.5 by 0.25
        // region at 800 steps gives 400 by 200 pixels.
        int displayWidth = (int)Math.round(region.getWidth() * zoomSteps);
        int displayHeight = (int)Math.round(region.getHeight() * zoomSteps);
      
        int centerX = 0;
        int centerY = 0;
        
        Graphics panelGraphics = graphics;

        boolean buffered = false;
        
        if (null == graphics) {
            buffered = true;
        }

        boolean recreate = true;
        
        // The previous frame is reused when its size matches. It is not cleared, so tiles paint
        // over its old contents.
        if (null != lastImage) {
            if (displayWidth == lastImage.getWidth() && displayHeight == lastImage.getHeight()) {
                recreate = false;
                result = lastImage;
            }
        }
        
        if (true == recreate) {
            result = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_RGB);          
        }
        
        try {
            graphics = result.getGraphics();

            if (false == buffered) {
                // This offset centres the image in the panel. A 1000-wide panel with a 400-wide
                // image gives 300. An image wider than the panel gives a negative offset, such as
                // (400 - 1001) >> 1 = -301.
                centerX = (width - displayWidth) >> 1;            
                centerY = (height - displayHeight) >> 1;
            }

            Map tiles;
            synchronized (this) {
                tiles = this.tiles;
            }
            for (Iterator it = tiles.entrySet().iterator(); it.hasNext();) {
                Map.Entry pair = (Map.Entry)it.next();
                CachedValue entry = (CachedValue)pair.getValue(); 
                if (null != entry) {
                    ViewerSession tile = (ViewerSession)entry.get();
                    if (null != tile) {
                        paintTile(graphics, tile, entry);
                    }
                }
            }
        } finally {
            // Only the offscreen image's graphics are disposed; the caller's graphics stay in
            // panelGraphics.
            graphics.dispose();     
        }

        // The region tool is told the same offset at which the frame is drawn, which is (0,0) in
        // buffered mode.
        zoomTool.setDragOffset(centerX, centerY);

        if (false == buffered) {
            panelGraphics.drawImage(result, centerX, centerY, null);
        }

        return result;
    }

	private void paintTile(Graphics graphics, ViewerSession viewerState, CachedValue entry) {
		TileImageHolder holder = viewerState;
		if (null == holder) {
		    return;
		}

		DecodedImage image = holder.getSource();
		ImageId sourceArea = holder.getImage();
		Rectangle2D sourceRegion = sourceArea.getBounds();

		ImageId working = panState.getCurrentImage();
		Rectangle2D.Double viewable = working.getBounds();
		int devLevel = working.getResolution();
		
		TileId tileId = viewerState.getSession();
		
		// The layer to show is derived from the current image's resolution using the first pyramid
		// parameters received.
		currentLayer = baseInfo.layerForSize(devLevel);
		
		// A tile that does not intersect the visible bounds is marked invalid and not drawn.
		if (false == working.getBounds().intersects(sourceArea.getBounds())) {
		    entry.setValid(false);
		    return;
		}

		// tiles of another layer are still drawn, but marked invalid
		byte layer = tileId.getLayer();
		// Layer 0 tiles are always valid. Tiles of any other layer are valid only on the current
		// layer.
		if (0 != layer && layer != currentLayer) {
		    entry.setValid(false);
		} else {
		    entry.setValid(true);
		}

		double displayWidth = panState.getViewport().getZoomSteps();
		int tileLevel = sourceArea.getResolution();

		int orientation = cropModel.getRotation();

		int boundaryWidth = baseInfo.getLayout().getWidth();
		int boundaryHeight = baseInfo.getLayout().getHeight();
		
		// At 90 or 270 degrees the tile's width and height swap on screen.
		if (270 == orientation || 90 == orientation) {
			int temp = boundaryWidth;
			boundaryWidth = boundaryHeight;
			boundaryHeight = temp;
		}

		byte columns = baseInfo.getLayout().getColumns(tileId.getLayer());
		byte rows = baseInfo.getLayout().getRows(tileId.getLayer());
		
		int renderSize;
		// The render size is the longer tile side times the tile count along it. Tiles of 256x192
		// in 4 columns give 1024, so 2048 zoom steps give a scale of 2 and a 512x384 drawn tile.
		if (boundaryHeight < boundaryWidth) {
		    renderSize = boundaryWidth * columns;
		} else {
		    renderSize = boundaryHeight * rows;
		}
 
		double scale = displayWidth / renderSize;
		double tileRenderSizeX = boundaryWidth * scale;
		double tileRenderSizeY = boundaryHeight * scale;

		// The whole tile grid is shifted left and up by the visible origin, scaled to display
		// pixels.
		int imageOffsetX = -(int)Math.round(viewable.getX() * tileLevel * scale);
		int imageOffsetY = -(int)Math.round(viewable.getY() * tileLevel * scale);        
		
		int col = tileId.getColumn();
		int row = tileId.getRow();
		
		double offsetX = 0;
		double offsetY = 0;
		
		// Each rotation maps grid positions differently. At 90 degrees the rows run right to left
		// along x and the columns run along y, and at 180 degrees both are reversed. Any other
		// angle leaves the tile at the origin.
		switch (orientation) {
		case 0:
			
			offsetX = tileRenderSizeX * col;
			offsetY = tileRenderSizeY * row;
			break;
			
		case 90:
			offsetX = tileRenderSizeX * (rows - row - 1);
			offsetY = tileRenderSizeY * col;
			break;
			
		case 180:
			offsetX = tileRenderSizeX * (columns - col - 1);
			offsetY = tileRenderSizeY * (rows - row - 1);
			
			break;
			
		case 270:
			offsetX = tileRenderSizeX * row; 
			offsetY = tileRenderSizeY * (columns - col - 1);
			
			
			break;
		}

		// Both edges of a tile are rounded from the same unrounded positions, so neighbours share
		// an edge with no gap or overlap. A boundary at 512.4 rounds to 512 for both tiles.
		int tx1 = imageOffsetX + ((int)Math.round(offsetX));
		int ty1 = imageOffsetY + ((int)Math.round(offsetY));
		
		int tx2 = imageOffsetX + ((int)Math.round(offsetX + tileRenderSizeX));
		int ty2 = imageOffsetY + ((int)Math.round(offsetY + tileRenderSizeY));
		

		// The whole decoded image is scaled into the computed rectangle.
		image.drawImage(graphics, 
		        0, 0, 
		        image.getImage().getWidth(), image.getImage().getHeight(), 
		        tx1, ty1, 
		        tx2 - tx1, ty2 - ty1, 
		        null);
	}
	
    private void applyOverlays(TileImageHolder holder, ImageId previewScaled) {
        // Only ViewerState holders feed the status view and controller. The level's lower bound is
        // set to the region's resolution, and its base to the crop model's largest dimension.
        if (holder instanceof ViewerState) {
            ViewerState viewer = (ViewerState)holder;
            
            LevelState level = viewer.getTarget();
            level.setLowerBound(previewScaled.getResolution());
            int base = cropModel.getMaxDimension();
            level.setBase(base);
            
            IndexRange range = viewer.getSourceRange();
            if (null != statusView) {
                statusView.handle(level);
            }
            if (null != controller) {
                controller.attach(range);
            }
        }        
    }

    /**
     * Render the image at the current dimensions. This may be smaller than the view.
     * @return the image
     */

    public BufferedImage getRenderedImage() {
        // The buffered render returns a new or resized frame without storing it in lastImage.
        return renderImage(null);
    }
        
    private long frameCount;
    private long lastFpsTime;
    
    private void updateFps() {
        // A report fires only when the clock is within the first 10 ms of a second and more than
        // one whole second has passed. The first report only sets the start time. For example, 120
        // frames over a diffSec of 2 logs 60.
        frameCount++;
        long now = System.currentTimeMillis();
        long diffSec = (now - lastFpsTime) / 1000L;
        
        if (10 > (now % 1000) && 1 < diffSec) {
            if (0 != lastFpsTime) {
                DebugLog.debug("diffSec: " + diffSec + "   fps: " + frameCount / diffSec);
            }
            lastFpsTime = now;
            frameCount = 0;
        }
    }

    /**
     * Paint the view.
     */

    @Override
    public void onPaint(Graphics g) {
        // Painting is skipped while the zoom limit is -1.0 or the crop model has no size.
        if (-1.0d == panState.getViewport().getZoomLimit()) {
            return;
        }
        if (false == cropModel.hasSize()) {
            return;
        }
        
        // The rendered frame is kept so the next render can reuse it if its size is unchanged.
        lastImage = renderImage(g);
        JComponent panel = getPanel();

        int width = panel.getWidth();
        int height = panel.getHeight();
        
        panelSize.setSize(width, height);
        
        // Painters run after the photo is drawn, so they appear above it.
        painters.paintAll(g);
    }
    
    private void setCachedImage(ImageId value) {
        boolean update = true;
        
        // The stored reference is replaced only when the new region differs by equals, so an equal
        // value keeps the existing instance.
        if (null != cachedImage) {
            update = (false == value.equals(cachedImage));            
        }
        
        if (true == update) {
            cachedImage = value;
        }
    }
    
    protected double getScale() {
        // The aspect ratio is divided by the crop scale. For example, 1.5 / 0.5 gives 3.
        double baseScale = cropModel.getScale();
        return getAspectRatio() / baseScale;
    }
    
    public ZoomController getPanState() {
        return panState;
    }
    
    public PhotoPanTool getPanTool() {
        return panTool;
    }
    
    private class MouseHandler implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent evt) {
            handleMouse(evt);
        }

        @Override
        public void mousePressed(MouseEvent evt) {
            handleMouse(evt);
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            handleMouse(evt);
        }

        @Override
        public void mouseEntered(MouseEvent evt) {
            handleMouse(evt);
        }

        @Override
        public void mouseExited(MouseEvent evt) {
            handleMouse(evt);
        }
    }
    
    private class MouseMotionHandler implements MouseMotionListener {
        @Override
        public void mouseDragged(MouseEvent evt) {
            handleMouseDrag(evt);
        }

        @Override
        public void mouseMoved(MouseEvent evt) {
            handleMouseDrag(evt);
        }
    }
    
    private class MouseWheelHandler implements MouseWheelListener {
        @Override
        public void mouseWheelMoved(MouseWheelEvent evt) {
            handleWheel(evt);
        }
    }
    
    /**
     * Every access locks the set, so adding or removing painters on another thread cannot
     * interrupt paintAll's iteration. paintOverlay is called while that lock is held.
     */
    protected class PainterList {
        private HashSet overlays = new HashSet();
                
        public void add(Overlay overlay) {
            synchronized (overlays) {
                overlays.add(overlay);   
            }
        }
        
        public void remove(Overlay overlay) {
            synchronized (overlays) {
                overlays.remove(overlay); 
            }
        }
        
        public void clear() {
            synchronized (overlays) {
                overlays.clear();                
            }
            // After clear the list holds no set at all.
            overlays = null;
        }
        
        public void paintAll(Graphics g) {
            synchronized (overlays) {
                Iterator iter = overlays.iterator();
                
                while (true == iter.hasNext()) {
                    Overlay painter = (Overlay)iter.next();
                    painter.paintOverlay(g);
                }
            }
        }
    }
    
    private Dimension panelSize = new Dimension(0, 0);
    private PainterList painters = new PainterList(); 
    private boolean interactive = true;
    
    private CursorManager stateMachine;
    /**
     * Field order matters here. panState must be built before the two tools below so that both
     * share the same controller.
     */
    private ZoomController panState = new ZoomController(this);
    private PanHandler zoomTool = new PanHandler(this, panState);
    private PhotoPanTool panTool = new PhotoPanTool(this, panState);
    
    /**
     * This map is replaced wholesale under the object lock and never edited in place by this
     * class.
     */
    private Map tiles = new TreeMap();
    
    private ImageId cachedImage;
    private BufferedImage lastImage;
    private PyramidParams baseInfo;
    private byte currentLayer;

	// 0 while alive, 1 once destroy() has started
	private int disposeState;
	
	private final static boolean DEBUG_SAVE = false;
	private final static boolean DEBUG_TRACE = false;
	private static int debugImageIndex;
	    
}
