/*
 * Cursor label constants and the cursor size shared by the cursor tables; the zoom-in and
 * zoom-into labels hold the same text, so a label alone cannot tell those two cursors apart.
 */
package qnext.external.services.sphoto.view3;

public interface CursorNames
{

    public static final String EMPTY_CURSOR = "";
    public static final int CURSOR_SIZE = 32;
    public static final String PAN_PRESSED_CURSOR = "PanPressed";
    public static final String PAN_RELEASED_CURSOR = "PanReleased";
    public static final String ZOOM_OUT_CURSOR = "zoomout";
    public static final String ZOOM_IN_CURSOR = "zoomin";
    public static final String ZOOM_MAX_CURSOR = "zoom_max";
    public static final String ZOOM_INTO_CURSOR = "zoomin";
}
