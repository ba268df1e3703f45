package qnext.external.services.sphoto.core.pyramid.node;

import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.interf.PropertyHolder;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeFactory;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Streamable;
import qnext.external.services.sphoto.core.PhotoModule;

/**
 * Node of a shared album; its children are its sub albums and its photos, its properties the
 * album's name and cover (which the sharer's AlbumItemSender sends).
 */
public class AlbumNode extends NodeContainer implements Streamable, PropertyHolder {
    /**
     * Must stay above TUID: static fields initialize in text order.
     */
    private static final AlbumNode PROTOTYPE = new AlbumNode(new NodeContext(null, null, null, null));

    public static final Tuid TUID = NodeFactory.createTuid(PROTOTYPE, new Tuid.TuidSequence(0L), PhotoModule.getInstance());

    static {
        // An album is a container: collecting it takes its child slots with it.
        NodeCache.addNodeTuid(TUID);
    }

    private final Properties properties = new Properties();

    public AlbumNode(NodeContext context) {
        super(context);
    }

    public Properties getProperty() {
        return properties;
    }

    /** The properties follow the child list. */
    @Override
    protected void writeFields(java.io.DataOutputStream stream) throws java.io.IOException {
        super.writeFields(stream);
        properties.write(stream);
    }

    @Override
    protected void readFields(DataReader reader) throws java.io.IOException {
        super.readFields(reader);
        properties.read(reader);
    }

    @Override
    public Object getPayload() {
        return "Album";
    }

    @Override
    public Tuid getTuid() {
        return TUID;
    }
}
