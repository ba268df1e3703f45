package qnext.external.services.sphoto.pyramid.node;

import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeFactory;
import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Streamable;
import qnext.external.services.sphoto.core.PhotoModule;
import qnext.external.services.sphoto.pyramid.TileId;
import qnext.external.services.sphoto.transfer.PhotoImageLoader;

/**
 * Leaf node holding the encoded image of one pyramid tile. Its parent is the image node, or the
 * tile container that stands for the image's remaining tiles.
 */
public class BinaryTile extends AbstractNode implements Streamable {
    /**
     * Must stay above TUID: static fields initialize in text order.
     */
    private static final BinaryTile PROTOTYPE = new BinaryTile(new NodeContext(null, null, null, null));

    public static final Tuid TUID = NodeFactory.createTuid(PROTOTYPE, new Tuid.TuidSequence(0L), PhotoModule.getInstance());

    public static final Tuid NODE_TYPE = TUID;

    private byte[] data = new byte[0];

    /**
     * Listener of the image loader that fills this tile: its extraction begins when the tile is
     * finished and ends when the loader has applied the tile's image.
     */
    private transient DataSendListener loader;

    public BinaryTile(NodeContext context) {
        super(context);
    }

    @Override
    public Object getPayload() {
        return "BinaryTile";
    }

    @Override
    public Tuid getTuid() {
        return TUID;
    }

    /**
     * Keeps the listener of a PhotoImageLoader (a listener class declared in it); others are left
     * to the superclass.
     */
    @Override
    public void onSendEvent(DataSendListener listener) {
        super.onSendEvent(listener);
        if (null != listener && listener.getClass().getDeclaringClass() == PhotoImageLoader.class)
            loader = listener;
    }

    /**
     * Hands the tile to its image loader, as NodeContainer hands a container to its sender.
     */
    @Override
    public void onFinish() {
        super.onFinish();
        if (null != loader) {
            beginExtraction(loader);
            loader.setResultListener(new AsyncResult(this));
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = (null == data) ? new byte[0] : data;
    }

    /**
     * The tile's image; it decodes from the held bytes when first asked for.
     */
    public DecodedImage decodeImage() {
        DecodedImage image = new DecodedImage();
        image.setData(data);
        return image;
    }

    /**
     * The image node this tile belongs to, passing over a tile container.
     */
    public ImageRectUniTile findParentNode() {
        try {
            AbstractNode parent = getSingleParent();
            if (parent instanceof TileContainer)
                return ((TileContainer) parent).findParentFolder();
            return (ImageRectUniTile) parent;
        } catch (LoadException e) {
            return null;
        }
    }

    /**
     * The tile of the pyramid this node holds, as mapped by its parent; null when unknown.
     */
    public TileId resolveTile() {
        try {
            AbstractNode parent = getSingleParent();
            if (parent instanceof TileContainer)
                return ((TileContainer) parent).getItemByDuid(getDuid());
            if (parent instanceof ImageRectUniTile)
                return ((ImageRectUniTile) parent).getItemByDuid(getDuid());
        } catch (LoadException e) {
        }
        return null;
    }

    @Override
    protected void writeFields(final java.io.DataOutputStream writer) throws java.io.IOException {
        super.writeFields(writer);
        writer.writeInt(data.length);
        writer.write(data);
    }

    @Override
    protected void readFields(final DataReader reader) throws java.io.IOException {
        super.readFields(reader);
        byte[] read = new byte[reader.readInt()];
        reader.readFully(read);
        data = read;
    }
}
