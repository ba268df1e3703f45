/*
 * Pointer callbacks given screen coordinates, each returning whether the handler consumed the
 * event, plus a query for an active drag.
 */
package qnext.external.services.sphoto.pan;

interface PointerHandler
{

    public abstract boolean onPress(int i, int j);

    public abstract boolean onDrag(int i, int j);

    public abstract boolean onCancel(int i, int j);

    public abstract boolean onRelease(int i, int j);

    public abstract boolean isDragging();
}
