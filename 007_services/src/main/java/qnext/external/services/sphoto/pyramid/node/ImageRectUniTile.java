/*
 * Node for one image's tile pyramid: when initialized without error it works out the pyramid
 * geometry from the image's size properties and pairs its child nodes with tile ids in order. The
 * two maps built from that pairing let callers turn tile ids into child DUIDs and back. It also
 * records, from send events, a listener declared in PhotoImageLoader, and supplies cacheability
 * and a cache key tied to its data tree.
 */
package qnext.external.services.sphoto.pyramid.node;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import qnext.external.services.common.cache.AssetKey;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.interf.NodeListener;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeFactory;
import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.common.data.send.api.DataSendSource;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.io.stream.Streamable;
import qnext.external.services.sphoto.core.PhotoModule;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.TileId;
import qnext.external.services.sphoto.root.ImageRootProvider;
import qnext.external.services.sphoto.transfer.PhotoImageLoader;

/**
 *  Node that holds the info to build the "pyramid" of tiles of an image.
 *  Its children are mapped to tiles; the last child may be a tile container.
 */
public class ImageRectUniTile extends ImageRectBase implements Streamable, DataSendSource {
    /**
     * Number of children mapped to tiles when the last child is a tile container
     */
    public static final int IMMEDIATE_CHILD_LIMIT = 5;
    private static final String ClassName = "ImageRectUniTile";
    private static final Ref nullCallback = null;
    /**
     * Must stay above TUID: static fields initialize in text order, and TUID's initializer passes
     * this instance to createTuid.
     */
    private static final ImageRectUniTile PROTOTYPE = new ImageRectUniTile(new NodeContext(null, null, null, null));

    public static final Tuid TUID = NodeFactory.createTuid(PROTOTYPE, new Tuid.TuidSequence(0L), PhotoModule.getInstance());
    /**
     * Compared in onSendEvent with each listener's declaring class; obtained by building one
     * PhotoImageLoader when this class loads.
     */
    private static final Class ownerClass = new PhotoImageLoader().getClass();

    /**
     * Null until a successful onInitialize, and getLastChildIndex reports -1 while it is.
     */
    private PyramidParams tileInfo;

    // This will hold the Object to DUID mapping for all items.
    private transient HashMap itemToDuid = new HashMap(); // [item:Object -> Duid]
    // This will hold the DUID to Object mapping for all items.
    private transient HashMap duidToItem = new HashMap(); // [Duid -> item:Object]
    private transient DataSendListener parentItem;

    public ImageRectUniTile(final NodeContext aContext) {
        super(aContext);
    }

    /**
     * unique per type identifier
     */
    @Override
    public Object getPayload() {
        return ClassName;
    }

    /**
     * UNIQUE per type identifier
     */
    @Override
    public Tuid getTuid() {
        return TUID;
    }

    public DataSendListener getParentItem() {
        return parentItem;
    }

    @Override
    public DataSendListener getSender() {
        return super.getSender();
    }

    @Override
    public void onSendEvent(DataSendListener listener) {
        super.onSendEvent(listener);
        // Only a listener whose class is a member class declared directly in PhotoImageLoader becomes
        // parentItem; anonymous and top-level classes have no declaring class. A later match
        // replaces an earlier one.
        Class listener_class = listener.getClass();
        if (listener_class.getDeclaringClass() == ownerClass)
            parentItem = listener;
    }

    public PyramidParams getTileInfo() {
        return tileInfo;
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        // On error tileInfo stays null, so getLastChildIndex returns -1; the cache stops holding
        // the node strongly either way.
        if (0 == getErrorCode()) {
            tileInfo = resolveTileInfo(this);
            mapChildrenToTiles();
        }

        getDataTree().releaseNode(getDuid(), false);
    }

    private void mapChildrenToTiles() {
        NodeContainer.ChildList clist = this.getChildList();
        final int clistCnt = clist.getCount();

        // True when the last child is a tile container, which caps the mapped children at
        // IMMEDIATE_CHILD_LIMIT.
        final boolean lastIsTile = clist.getTuid(clistCnt - 1).equals(TileContainer.TUID);

        final Collection allTiles = tileInfo.getAllTiles();
        final int allTilesCnt = allTiles.size();
        int idx = 0;

        for (Iterator iter = allTiles.iterator(); iter.hasNext(); ++idx) {
            // More tiles than children: warn and stop with idx equal to the child count, so the
            // check after the loop stays silent.
            if (clistCnt <= idx) {
                String msg = "ImageRectUniTile: Not exact children count " + allTilesCnt + "!=" + clistCnt + ". ";
                DebugLog.log(msg, DebugLog.LogLevel.WARNING, false);
                break;
            }
            Duid duid = clist.getDuid(idx);
            TileId aTile = (TileId) iter.next();
            itemToDuid.put(aTile, duid);
            duidToItem.put(duid, aTile);
            // With a container, idx 4 ends the mapping; e.g. 6 children map children 0 to 4 onto
            // the first 5 tiles and leave the container unmapped, and any count other than 6 is
            // warned about.
            if (lastIsTile && IMMEDIATE_CHILD_LIMIT - 1 <= idx) {
                if (ImageRectUniTile.IMMEDIATE_CHILD_LIMIT + 1 != clistCnt) {
                    String msg = "ImageRectUniTile: Not exact immediate children count " + clistCnt + "!=" + (ImageRectUniTile.IMMEDIATE_CHILD_LIMIT + 1) + ". ";
                    DebugLog.log(msg, DebugLog.LogLevel.WARNING, false);
                }
                return;
            }
        }
        // Fewer tiles than children: the loop ran out of tiles, and the unmapped children are
        // reported.
        if (clistCnt > idx) {
            String msg = "ImageRectUniTile: Not enough tile ids to assign " + allTilesCnt + "<" + clistCnt + ". ";
            DebugLog.log(msg, DebugLog.LogLevel.WARNING, false);
        }
    }

    public static PyramidParams resolveTileInfo(ImageRectUniTile mithis) {
        final Properties owner = mithis.getProperty();
        // -1 means the limit is unset, and the image's own pixel size is used instead; e.g. no
        // horizontal limit and a width of 4000 give maxWidth 4000.
        int maxWidth = owner.getInt("MaxAllowedHorizontalResolution", -1);
        int maxHeight = owner.getInt("MaxAllowedVerticalResolution", -1);
        if (maxWidth == -1) {
            maxWidth = owner.getInt("Width [Pixels]");
        }
        if (maxHeight == -1) {
            maxHeight = owner.getInt("Height [Pixels]");
        }
        return PyramidParams.createForSize(maxWidth, maxHeight);
    }

    // Cache:
    // Tuple//////////////////////////////////////////
    @Override
    public boolean isCacheable() {
        // Nodes whose initialization set an error code are not cached.
        return 0 == getErrorCode();
    }

    /**
     * Optional implementation for the node to provide a custom cache key.
     */
    @Override
    public AssetKey getCustomCacheKey() {
        // The key comes from the node-set cache factory of this node's data tree, not from the
        // node itself.
        return ImageRootProvider.getNodeSetCacheFactory(this.getDataTree()).getRootKey();
    }

    // Tuple2//////////////////////////////////////////
    public static Collection mapItems(Map mapper, Collection items) {
        // The result keeps the input order; tiles without a mapped DUID are skipped, so it can be
        // shorter than the input.
        final Vector duids = new Vector(items.size());
        for (Iterator iter = items.iterator(); iter.hasNext(); ) {
            TileId submit = (TileId) iter.next();
            Duid duid = ((Duid) mapper.get(submit));
            if (null != duid)
                duids.add(duid);
        }
        return duids;
    }

    public Collection mapToDuids(Collection items) {
        // Only tiles paired in mapChildrenToTiles resolve, so before initialization the result is
        // empty.
        return mapItems(itemToDuid, items);
    }

    // Tuple3///////////////////////////////////////////
    public TileId getItemByDuid(Duid aDuid) {
        // Null for the container child and for any DUID that was not paired.
        return (TileId) duidToItem.get(aDuid);
    }

    // IO//////////////////////////////////////////////
    @Override
    protected void writeFields(final java.io.DataOutputStream writer) throws java.io.IOException {
        super.writeFields(writer);
    }

    @Override
    protected void readFields(final DataReader reader) throws java.io.IOException {
        super.readFields(reader);
    }

    // Predicates//////////////////////////////////////////
    public int getLastChildIndex() {
        int lastIdx = -1;
        if (null != tileInfo) {
            // Counts every child, including an unmapped tile container.
            lastIdx = getChildList().getCount() - 1;
        }
        return lastIdx;
    }
}
