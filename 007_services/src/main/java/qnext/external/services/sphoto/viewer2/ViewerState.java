/*
 * Holds a viewer's source index range, target level state, an integer index and a raw property map
 * on top of the tile image holder. destroy releases the range and target before the holder's own
 * cleanup.
 */
package qnext.external.services.sphoto.viewer2;

import java.util.Map;

import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.LevelState;
import qnext.external.services.sphoto.pyramid.TileImageHolder;

public class ViewerState extends TileImageHolder implements Disposable {

    private IndexRange sourceRange;

    private LevelState target;

    private int index;

    /**
     * A raw Map stored as it is given; callers must know the key and value types.
     */
    private Map properties;

    public ViewerState() {
        super();
    }

    public IndexRange getSourceRange() {
        return this.sourceRange;
    }

    public void setSource(IndexRange area) {
        this.sourceRange = area;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public Map getProperties() {
        return this.properties;
    }

    public LevelState getTarget() {
        return this.target;
    }

    public void setTarget(LevelState region) {
        this.target = region;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Clears only sourceRange and target; index and properties keep their values after destroy.
     */
    @Override
    public void destroy() {
        this.sourceRange = null;
        this.target = null;
        super.destroy();
    }
}
