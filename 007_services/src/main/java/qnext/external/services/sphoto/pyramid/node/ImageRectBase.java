package qnext.external.services.sphoto.pyramid.node;

import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.interf.PropertyHolder;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.lib.io.stream.DataReader;

/**
 * Node of an image: holds the image's properties (name, size in pixels and bytes, rotation,
 * resolution limits) and, as children, the tiles of its pyramid.
 */
public abstract class ImageRectBase extends NodeContainer implements PropertyHolder {
    private final Properties property = new Properties();
    /** The sender that took this image on last. */
    private transient DataSendListener sender;

    protected ImageRectBase(NodeContext context) {
        super(context);
    }

    public Properties getProperty() {
        return property;
    }

    public DataSendListener getSender() {
        return sender;
    }

    @Override
    public void onSendEvent(DataSendListener listener) {
        super.onSendEvent(listener);
        sender = listener;
    }

    /**
     * The properties follow the child list; readFields reads them in the same order.
     */
    @Override
    protected void writeFields(final java.io.DataOutputStream writer) throws java.io.IOException {
        super.writeFields(writer);
        property.write(writer);
    }

    @Override
    protected void readFields(final DataReader reader) throws java.io.IOException {
        super.readFields(reader);
        property.read(reader);
    }
}
