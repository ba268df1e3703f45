package qnext.external.services.sphoto.pyramid.node;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeFactory;
import qnext.external.services.lib.io.stream.Streamable;
import qnext.external.services.sphoto.core.PhotoModule;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.TileId;

/**
 * Last child of an image node with more than ImageRectUniTile.IMMEDIATE_CHILD_LIMIT tiles: its
 * children are the tiles after the first IMMEDIATE_CHILD_LIMIT, in the order of
 * PyramidParams.getAllTiles.
 */
public class TileContainer extends NodeContainer implements Streamable {
    /**
     * Must stay above TUID: static fields initialize in text order.
     */
    private static final TileContainer PROTOTYPE = new TileContainer(new NodeContext(null, null, null, null));

    public static final Tuid TUID = NodeFactory.createTuid(PROTOTYPE, new Tuid.TuidSequence(0L), PhotoModule.getInstance());

    public static final Tuid NODE_TYPE = TUID;

    static {
        NodeCache.addNodeTuid(TUID);
    }

    // [TileId -> Duid] and [Duid -> TileId], built on first use.
    private transient HashMap itemToDuid;
    private transient HashMap duidToItem;
    private transient boolean mapped;

    public TileContainer(NodeContext context) {
        super(context);
    }

    @Override
    public Object getPayload() {
        return "TileContainer";
    }

    @Override
    public Tuid getTuid() {
        return TUID;
    }

    /**
     * The image node holding this container, or null when it isn't loaded.
     */
    public ImageRectUniTile findParentFolder() {
        try {
            return (ImageRectUniTile) getSingleParent();
        } catch (LoadException e) {
            return null;
        }
    }

    private synchronized void mapChildren() {
        if (mapped && null != itemToDuid)
            return;
        itemToDuid = new HashMap();
        duidToItem = new HashMap();
        ImageRectUniTile parent = findParentFolder();
        PyramidParams info = (null == parent) ? null : parent.getTileInfo();
        if (null == info)
            return;
        mapped = true;
        ChildList clist = getChildList();
        int idx = -ImageRectUniTile.IMMEDIATE_CHILD_LIMIT;
        for (Iterator iter = info.getAllTiles().iterator(); iter.hasNext() && idx < clist.getCount(); ++idx) {
            TileId tile = (TileId) iter.next();
            if (idx < 0)
                continue;
            Duid duid = clist.getDuid(idx);
            itemToDuid.put(tile, duid);
            duidToItem.put(duid, tile);
        }
    }

    /**
     * The duids of the children holding the given tiles; tiles not held here are left out.
     */
    public Collection tilesFor(Collection tileIds) {
        mapChildren();
        return ImageRectUniTile.mapItems(itemToDuid, tileIds);
    }

    public TileId getItemByDuid(Duid aDuid) {
        mapChildren();
        return (TileId) duidToItem.get(aDuid);
    }

    @Override
    public void destroy() {
        super.destroy();
        itemToDuid = null;
        duidToItem = null;
    }
}
