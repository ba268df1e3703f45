/*
 * Maps integer ids to AWT cursors, either building a custom cursor from an image and label or
 * using a predefined one. Lookups fall back to a default id when the requested id is missing.
 */
package qnext.external.services.sphoto.pan;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Hashtable;

import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.view3.CursorNames;

final class CursorTable
    implements CursorNames, Disposable
{

    static final boolean traceEnabled = false;
    private Hashtable cursors;
    private final String name;
    /**
     * Starts at Integer.MIN_VALUE, so unless an entry was stored under that value, a miss finds no
     * fallback until setDefaultId is called.
     */
    private int defaultId;

    public CursorTable(String s)
    {
        cursors = new Hashtable();
        defaultId = 0x80000000;
        name = s;
    }

    public void setDefaultId(int i)
    {
        defaultId = i;
    }

    public int getDefaultId()
    {
        return defaultId;
    }

    /**
     * A non-null label yields a custom cursor whose hotspot is at (8, 8) in the image; a null
     * label ignores the image and stores the predefined cursor of type 0. A second put with the
     * same id replaces the earlier cursor.
     */
    public void putCursor(int i, String s, Image image)
    {
        Cursor cursor = null;
        if(null != s)
        {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Point point = new Point();
            toolkit.getBestCursorSize(32, 32);
            point.setLocation(8, 8);
            cursor = toolkit.createCustomCursor(image, point, s);
        } else
        {
            cursor = Cursor.getPredefinedCursor(0);
        }
        cursors.put(String.valueOf(i), cursor);
    }

    public void removeCursor(int i)
    {
        // Entries are keyed by the id's string form.
        cursors.remove(String.valueOf(i));
    }

    /**
     * A miss on the id retries with the default id; null comes back when neither key holds a
     * Cursor.
     */
    public Cursor getCursor(int i)
    {
        Object obj = cursors.get(String.valueOf(i));
        if(obj == null)
            obj = cursors.get(String.valueOf(defaultId));
        java.awt.Cursor cursor = null;
        if(obj instanceof Cursor)
            cursor = (Cursor)obj;
        return cursor;
    }

    public void destroy()
    {
        cursors.clear();
        cursors = null;
    }

    @Override
    public String toString()
    {
        // Reports -1 as the count once destroy has dropped the map.
        return (new StringBuilder(String.valueOf(name))).append(" (@").append(hashCode()).append(") cursors=").append(null != cursors ? ((Object) (new Integer(cursors.size()))) : ((Object) (new Integer(-1)))).toString();
    }
}
