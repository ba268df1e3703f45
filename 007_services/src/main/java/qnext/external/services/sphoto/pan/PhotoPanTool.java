package qnext.external.services.sphoto.pan;

import java.awt.Point;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.photoview.PhotoView;

public class PhotoPanTool implements PointerHandler, Disposable {
    /**
     * Read once, when the class loads, with 0 as the default.
     */
    public static final double SAFETY_BORDER_X = DebugLog.getDouble("PhotoPanSafetyBorderX", 0);
    public static final double SAFETY_BORDER_Y = DebugLog.getDouble("PhotoPanSafetyBorderY", 0);
    
    /**
     * Pan an image.
     * Drag start gives the target coordinate that moves with the drag.
     */
    
    public PhotoPanTool(PhotoView panelRef, ZoomController panState) {
        this.panState = panState;
        this.panelRef = panelRef;
    }
    
    /**
     * Start the drag process.
     * @return true
     */
    
    public synchronized boolean onPress(int x, int y) {
        // The press point becomes the anchor, so the first drag step is measured from it.
        dragging = true;
        anchor.x = x;
        anchor.y = y;
        return true;
    }
    
    /**
     * End the drag process. This publishes the view and then pushes history.
     * @return true
     */
    
    public synchronized boolean onRelease(int x, int y) {
        dragging = false;
        panState.publishView();
        panState.pushHistory();
        return true;
    }
    
    /**
     * A cancel ends the drag the same way as a release.
     * @return true
     */

    public synchronized boolean onCancel(int x, int y) {
        return onRelease(x, y);
    }
    
    public synchronized boolean onDrag(int x, int y) {
        // Each step pans by the delta since the last anchor, and then moves the anchor to this
        // point. For example, an anchor at (100, 50) and a drag to (110, 45) pans by (10, -5). The
        // next step is then measured from (110, 45).
        ImageId pan = computeTile(x, y);
        panelRef.updateImageIfNeeded(pan);
        anchor.x = x;
        anchor.y = y;
        panState.emitImage(pan);
        return true;
    }        
    
    /**
     * Offset of the given point from the drag anchor.
     * @return the offset
     */
    
    protected Point computeOffset(int x, int y) {
        Point pt = new Point(); 

        // The offset is positive when the pointer moves right or down.
        pt.x = (x - anchor.x);
        pt.y = (y - anchor.y);
        return pt;
    }
    
    protected ImageId computeTile(int x, int y) {
        Point delta = computeOffset(x, y);
        return panState.panBy(delta.x, delta.y);
    }
    
    public boolean isDragging() {
        return dragging;
    }
    
    public void destroy() {
        Disposer.dispose(anchor);
        anchor = null;
        panelRef = null;
        panState = null;
    }
    
    protected Point anchor = new Point();
    private boolean dragging;
    private PhotoView panelRef;
    private ZoomController panState;
}
