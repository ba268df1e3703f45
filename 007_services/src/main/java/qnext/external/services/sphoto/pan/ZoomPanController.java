/*
 * Holds the view state of a zoomable photo, meaning its pan position in normalized image units and
 * a pixels-per-unit factor kept in the orientation field, and converts between panel pixels and
 * those units. setZoom recomputes the factor from the panel size and the image's pixel size, then
 * passes the live state object to the listener if one is set. The normalized bounds come from the
 * display's crop model. Whole states can be swapped in or copied out through clones.
 */
package qnext.external.services.sphoto.pan;

import java.awt.Rectangle;

import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.core.gui.PhotoDisplay;
import qnext.external.services.sphoto.view3.ImageGeometry;

public class ZoomPanController
    implements Disposable
{

    private ViewState state;
    private PhotoDisplay view;
    private ViewStateListener controller;
    private ImageGeometry geometry;

    public void setZoom(double d)
    {
        state.zoom = d;
        updateScale();
        if(null != controller)
            controller.onViewChanged(state);
    }

    public void setController(ViewStateListener viewstatelistener)
    {
        controller = viewstatelistener;
    }

    /**
     * The factor is the region index from ImageUtils times the zoom, rounded; for example, index
     * 800 and zoom 1.5 give 1200 pixels per unit.
     */
    protected void updateScale()
    {
        int i = ImageUtils.computeRegionIndex(view.getPanel().getWidth(), view.getPanel().getHeight(), geometry.getPixelWidth(), geometry.getPixelHeight());
        state.orientation = (int)Math.round((double)i * state.zoom);
    }

    public ZoomPanController(PhotoDisplay photodisplay)
    {
        state = new ViewState();
        view = photodisplay;
        geometry = photodisplay.getCropModel();
    }

    protected int scaleToPixels(double d)
    {
        return (int)Math.round(d * (double)state.orientation);
    }

    /**
     * Capped at the image's normalized width, so a panel wider than the scaled image reports no
     * more than the whole image. While the factor is still 0, the division yields infinity and the
     * cap wins.
     */
    public double getVisibleWidth()
    {
        return Math.min((double)view.getPanel().getWidth() / (double)state.orientation, geometry.getNormalizedBounds().width);
    }

    public double getVisibleHeight()
    {
        return Math.min((double)view.getPanel().getHeight() / (double)state.orientation, geometry.getNormalizedBounds().height);
    }

    /**
     * Maps a panel x linearly across the visible width, starting from the pan offset; a zero-width
     * panel returns the offset alone. Example: with a panel 800 wide, factor 1000 and image width
     * 1, the visible width is 0.8, so x 400 gives the offset plus 0.4.
     */
    public double toImageX(int i)
    {
        int j = view.getPanel().getWidth();
        double d = state.posX;
        if(0 < j)
            d += getVisibleWidth() * ((double)i / (double)j);
        return d;
    }

    public double toImageY(int i)
    {
        int j = view.getPanel().getHeight();
        double d = state.posY;
        if(0 < j)
            d += getVisibleHeight() * ((double)i / (double)j);
        return d;
    }

    public double toImageUnits(double d)
    {
        return d / (double)state.orientation;
    }

    /**
     * Pixel rectangle of the whole image at the current factor, with each edge rounded on its own.
     */
    public Rectangle getViewportRect()
    {
        Rectangle rectangle = new Rectangle();
        java.awt.geom.Rectangle2D.Double double1 = geometry.getNormalizedBounds();
        rectangle.x = scaleToPixels(double1.x);
        rectangle.y = scaleToPixels(double1.y);
        rectangle.width = scaleToPixels(double1.width);
        rectangle.height = scaleToPixels(double1.height);
        return rectangle;
    }

    /**
     * Adds the pan offset to a pixel distance; for example, factor 1000, offset 0.1 and input 50
     * give 0.05 plus 0.1, which scales back to 150.
     */
    public int toScreenX(int i)
    {
        return scaleToPixels(toImageUnits(i) + state.posX);
    }

    public int toScreenY(int i)
    {
        return scaleToPixels(toImageUnits(i) + state.posY);
    }

    public double getOffsetX()
    {
        return state.posX;
    }

    public double getOffsetY()
    {
        return state.posY;
    }

    public void setOffsetX(double d)
    {
        state.posX = d;
    }

    public void setOffsetY(double d)
    {
        state.posY = d;
    }

    public double getZoomLimit()
    {
        return state.getZoom();
    }

    /**
     * Computes the factor on demand while it has not yet been positive, as before the first
     * setZoom.
     */
    public int getZoomSteps()
    {
        int i = state.getOrientation();
        if(i <= 0)
        {
            updateScale();
            i = state.getOrientation();
        }
        return i;
    }

    /**
     * Keeps a clone rather than the caller's object; if cloning throws, the trace is printed and
     * the state becomes null.
     */
    public void setState(ViewState viewstate)
    {
        Object obj = null;
        try
        {
            obj = viewstate.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
            clonenotsupportedexception.printStackTrace();
        }
        state = (ViewState)obj;
    }

    /**
     * The same clone rule applies, so a failed clone returns null.
     */
    public ViewState copyState()
    {
        Object obj = null;
        try
        {
            obj = state.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
            clonenotsupportedexception.printStackTrace();
        }
        return (ViewState)obj;
    }

    public void destroy()
    {
        Disposer.dispose(state);
        state = null;
        view = null;
        geometry = null;
    }
}
