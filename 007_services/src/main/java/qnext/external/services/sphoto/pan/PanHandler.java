/*
 * Turns a press and drag inside the viewport into a zoom onto a selection rectangle shaped like
 * the viewport. onPress starts a drag only when the zoom controller allows it and the point lies
 * in the drag bounds. onDrag reshapes the inherited selection to the viewport's aspect, shifts it
 * back by the drag offset and zooms to it, and resetDrag then clears the selection and repaints.
 * The drag offset shifts both the hit-test bounds and the zoom rectangle, so the two stay in the
 * same coordinates, and the pointer methods synchronize on the handler.
 */
package qnext.external.services.sphoto.pan;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.core.gui.PhotoDisplay;
import qnext.external.services.sphoto.photoview.SpeedLimits;

class PanHandler extends InertialPanner
    implements PointerHandler
{

    private boolean dragging;
    private ZoomController zoomController;
    private PhotoDisplay view;
    private Point dragOffset;
    private Robot robot;
    private static final boolean logEnabled = false;

    public PanHandler(PhotoDisplay photodisplay, ZoomController zoomcontroller)
    {
        super(1);
        dragOffset = new Point();
        zoomController = zoomcontroller;
        view = photodisplay;
    }

    @Override
    public void destroy()
    {
        view = null;
        dragOffset = null;
        robot = null;
        super.destroy();
    }

    /**
     * Bounds are half-open: a point on the min edge is inside, one on the max edge is not.
     */
    private boolean isInsideImage(int i, int j)
    {
        SpeedLimits speedlimits = getDragBounds();
        double d = speedlimits.getMinX();
        double d1 = speedlimits.getMinY();
        double d2 = speedlimits.getMaxX();
        double d3 = speedlimits.getMaxY();
        return (double)i >= d && (double)i < d2 && (double)j >= d1 && (double)j < d3;
    }

    /**
     * Starts the selection at the press point with zero extent. Returns false, with dragging left
     * off, when either the zoom limit check or the hit test fails.
     */
    public synchronized boolean onPress(int i, int j)
    {
        boolean handled = false;
        if(true == zoomController.isWithinLimit(ZoomController.SQRT_2) && true == isInsideImage(i, j))
        {
            dragging = true;
            moveTo(i, j);
            setExtent(i, j);
            handled = true;
        }
        return handled;
    }

    /**
     * One drag event zooms and then calls resetDrag, so dragging turns off and later drag events
     * return false until the next successful press.
     */
    public synchronized boolean onDrag(int i, int j)
    {
        if(true == dragging)
        {
            Rectangle rectangle = zoomController.getViewport().getViewportRect();
            fitRectToAspect(i, j, rectangle);
            Rectangle rectangle1 = selectionRect.getBounds();
            rectangle1.x -= dragOffset.x;
            rectangle1.y -= dragOffset.y;
            zoomController.zoomToRect(rectangle1);
            resetDrag();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Always reports the cancel as handled, whether or not a drag was active.
     */
    public synchronized boolean onCancel(int i, int j)
    {
        if(true == isDragging())
            view.getPanel().repaint();
        resetDrag();
        return true;
    }

    /**
     * Also disables the inherited panner and collapses the selection to a zero rectangle at the
     * origin.
     */
    protected void resetDrag()
    {
        dragging = false;
        setEnabled(false);
        selectionRect.setOrigin(0.0D, 0.0D);
        selectionRect.setExtent(0.0D, 0.0D);
        view.getPanel().repaint();
    }

    /**
     * Example: a viewport rect at (0, 0) sized 400 by 300 with a drag offset of (20, 10) gives
     * bounds from (20, 10) up to (420, 310).
     */
    protected SpeedLimits getDragBounds()
    {
        SpeedLimits speedlimits = new SpeedLimits();
        Rectangle rectangle = zoomController.getViewport().getViewportRect();
        speedlimits.setOrigin(rectangle.x + dragOffset.x, rectangle.y + dragOffset.y);
        speedlimits.setWidth(rectangle.width);
        speedlimits.setHeight(rectangle.height);
        return speedlimits;
    }

    /**
     * Only a release inside the drag bounds extends the selection to the release point and enables
     * the panner. Dragging is not cleared here, so the result is true whenever a drag was in
     * progress, even for a release outside the bounds.
     */
    public synchronized boolean onRelease(int i, int j)
    {
        if(true == dragging && true == isInsideImage(i, j))
        {
            view.getAspectRatio();
            SpeedLimits speedlimits = getDragBounds();
            int k = (int)selectionRect.getX();
            int l = (int)selectionRect.getY();
            ZoomPanController zoompancontroller = zoomController.getViewport();
            speedlimits.translate(-zoompancontroller.toScreenX(k), -zoompancontroller.toScreenY(l));
            setExtent(i, j);
            setEnabled(true);
            view.getPanel().repaint();
        }
        return dragging;
    }

    public boolean isDragging()
    {
        return dragging;
    }

    /**
     * Both coordinates change under the handler's lock, so a synchronized pointer method never
     * sees half of a new offset.
     */
    public synchronized void setDragOffset(int i, int j)
    {
        dragOffset.x = i;
        dragOffset.y = j;
    }

    // Widens or heightens the selection so it matches the aspect ratio of the given rectangle.
    protected void fitRectToAspect(int i, int j, Rectangle rectangle)
    {
        double d = (double)rectangle.width / (double)rectangle.height;
        synchronized(selectionRect)
        {
            double d1 = selectionRect.getLeft();
            double d2 = selectionRect.getTop();
            double d3 = selectionRect.getWidth();
            double d4 = selectionRect.getHeight();
            double d5 = d3 / d4;
            // Logging runs only while PhotoSettings.SELECTED_ALBUM is set, and that setting is
            // passed as the log's first argument.
            if(null != PhotoSettings.SELECTED_ALBUM)
                DebugLog.log(PhotoSettings.SELECTED_ALBUM, (new StringBuilder("Rect In: (")).append(d1).append(", ").append(d2).append(", ").append(d3).append(", ").append(d4).append(")").toString());
            double d6 = d3;
            double d7 = d4;
            // Example: a 400 by 200 viewport gives ratio 2. A 100 by 100 selection at (10, 10) is
            // narrower, so its width becomes 200 and its left moves by 50 to -40, keeping the
            // center. A 300 by 100 selection is wider, so its height becomes 150 and its top moves
            // up by 25.
            if(d5 < d)
            {
                d6 = d4 * d;
                d1 -= (d6 - d3) / 2D;
            } else
            {
                d7 = d3 / d;
                d2 -= (d7 - d4) / 2D;
            }
            if(null != PhotoSettings.SELECTED_ALBUM)
                DebugLog.log(PhotoSettings.SELECTED_ALBUM, (new StringBuilder("Rect New: (")).append(d1).append(", ").append(d2).append(", ").append(d6).append(", ").append(d7).append(")").toString());
            // The extent is written as the far corner, left plus width and top plus height, not as
            // a size.
            setOrigin(d1, d2);
            setExtent(d1 + d6, d2 + d7);
        }
    }
}
