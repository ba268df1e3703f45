/*
 * Mutable snapshot of orientation, zoom and position. Zoom stays at UNSET_VALUE until a subclass
 * or same-package code sets it.
 */
package qnext.external.services.sphoto.pan;

import qnext.external.services.lib.util.core.dispose.Disposable;

public class ViewState implements Disposable, Cloneable {

    public static final double UNSET_VALUE = -1.0f;

    protected int orientation;
    protected double zoom = UNSET_VALUE;
    public double posX = 0;
    public double posY = 0;

    public ViewState() {
        ;
    }

    public int getOrientation() {
        return orientation;
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Every field is a primitive, so Object.clone yields an independent copy.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void destroy() {
        ;
    }
}
