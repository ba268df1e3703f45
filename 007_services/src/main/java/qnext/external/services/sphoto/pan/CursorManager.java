/*
 * Builds one cursor table per interaction mode from the viewer skin's cursor images and sets the
 * display panel's cursor from whichever table the current mode selects. The constructor fills all
 * five tables, setMode switches the current table, and applyCursor looks an id up in it, falling
 * back to that table's default id. applyDefaultCursor reads the unavailable table rather than the
 * current one. destroyCursors empties and drops the tables, so it is the last call on the manager.
 */
package qnext.external.services.sphoto.pan;

import com.zalrelix.skin.InstanceImage;

import java.awt.Cursor;
import java.awt.Image;

import javax.swing.ImageIcon;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.sphoto.core.gui.PhotoDisplay;
import qnext.external.services.sphoto.viewer.ViewerSkin;

class CursorManager
{

    private CursorTable panCursors;
    private CursorTable zoomInCursors;
    private CursorTable unavailableCursors;
    private CursorTable zoomOutCursors;
    private CursorTable zoomIntoCursors;
    private CursorTable currentCursors;
    private InteractionMode mode;
    private final PhotoDisplay view;

    /**
     * Assumes the skin image's icon is an ImageIcon; any other icon type fails the cast.
     */
    private static final Image iconToImage(InstanceImage instanceimage)
    {
        return ((ImageIcon)instanceimage.getIcon()).getImage();
    }

    private final void ignoreLabel(String s)
    {
    }

    /**
     * The skin must be a ViewerSkin. Every table takes 502 as its default id, so a lookup of an id
     * it lacks falls back to that entry; only the pan table also holds 501. The mode starts as PAN
     * while the current table starts as the zoom-in one, until setMode brings them in line.
     */
    public CursorManager(PhotoDisplay photodisplay)
    {
        mode = InteractionMode.PAN;
        view = photodisplay;
        ViewerSkin viewerskin = (ViewerSkin)photodisplay.getSkin();
        panCursors = new CursorTable("Pan");
        zoomInCursors = new CursorTable("ZoomIn");
        zoomOutCursors = new CursorTable("ZoomOut");
        zoomIntoCursors = new CursorTable("ZoomInto");
        unavailableCursors = new CursorTable("Unavailable");
        currentCursors = zoomInCursors;
        panCursors.setDefaultId(502);
        panCursors.putCursor(502, "PanReleased", iconToImage(viewerskin.getPanCursorImage()));
        panCursors.putCursor(501, "PanPressed", iconToImage(viewerskin.getPanPressedCursorImage()));
        zoomInCursors.setDefaultId(502);
        zoomInCursors.putCursor(502, "zoomin", iconToImage(viewerskin.getZoomInCursorImage()));
        unavailableCursors.setDefaultId(502);
        unavailableCursors.putCursor(502, "zoom_max", iconToImage(viewerskin.getZoomMaxCursorImage()));
        zoomOutCursors.setDefaultId(502);
        zoomOutCursors.putCursor(502, "zoomout", iconToImage(viewerskin.getZoomOutCursorImage()));
        zoomIntoCursors.setDefaultId(502);
        zoomIntoCursors.putCursor(502, "zoomin", iconToImage(viewerskin.getZoomIntoCursorImage()));
    }

    /**
     * An unrecognized value, null included, is still stored as the mode and logs an error, while
     * the previously current table stays in use.
     */
    public void setMode(InteractionMode interactionmode)
    {
        mode = interactionmode;
        if(InteractionMode.PAN == mode)
            currentCursors = panCursors;
        else
        if(InteractionMode.ZOOM_IN == mode)
            currentCursors = zoomInCursors;
        else
        if(InteractionMode.ZOOM_OUT == mode)
            currentCursors = zoomOutCursors;
        else
        if(InteractionMode.ZOOM_REGION == mode)
            currentCursors = zoomIntoCursors;
        else
            DebugLog.log("Unknown process action mode: ", DebugLog.LogLevel.ERROR, true);
    }

    public InteractionMode getMode()
    {
        return mode;
    }

    /**
     * Ignores the mode and looks up id 502 in the unavailable table; when no cursor is found the
     * panel cursor is left unchanged.
     */
    public void applyDefaultCursor()
    {
        Cursor cursor = unavailableCursors.getCursor(502);
        if(cursor != null)
            view.getPanel().setCursor(cursor);
    }

    /**
     * An unknown id falls back to the current table's default entry; a null result leaves the
     * panel cursor as it was.
     */
    public void applyCursor(int i)
    {
        Cursor cursor = currentCursors.getCursor(i);
        if(cursor != null)
            view.getPanel().setCursor(cursor);
    }

    public void destroyCursors()
    {
        panCursors.destroy();
        zoomInCursors.destroy();
        unavailableCursors.destroy();
        zoomOutCursors.destroy();
        zoomIntoCursors.destroy();
        panCursors = null;
        zoomInCursors = null;
        unavailableCursors = null;
        zoomOutCursors = null;
        zoomIntoCursors = null;
    }
}
