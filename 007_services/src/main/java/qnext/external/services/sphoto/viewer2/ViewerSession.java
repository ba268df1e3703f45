/*
 * Extends the viewer state with a tile id fixed at construction and a pyramid params handler. The
 * handler stays null until setHandler is called.
 */
package qnext.external.services.sphoto.viewer2;

import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.TileId;

public class ViewerSession extends ViewerState {

    private TileId session;

    private PyramidParams handler;

    public ViewerSession(TileId session) {
        super();
        this.session = session;
    }

    public TileId getSession() {
        return this.session;
    }

    public PyramidParams getHandler() {
        return this.handler;
    }

    public void setHandler(PyramidParams handler) {
        this.handler = handler;
    }
}
