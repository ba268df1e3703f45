/*
 * Defines the fixed root of a node tree: Duid 1, a Tuid derived from a context-free prototype
 * instance, and a zero-version record describing it.
 */
package qnext.external.services.common.data.node;

import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.lib.io.stream.Streamable;

/**
 * Root node of a node tree.
 */
public final class RootNode extends NodeContainer implements Streamable {
    public static final Duid ROOT_DUID = new Duid(1);
    /**
     * Declared before ROOT_TUID because static fields initialize in textual order and ROOT_TUID is
     * derived from this instance.
     */
    private static final RootNode ROOT_INSTANCE = new RootNode(new NodeContext(null, null, null, null));
    public static final Tuid ROOT_TUID = NodeFactory.createDefaultTuid(ROOT_INSTANCE, new Tuid.TuidSequence(0));
    public static final DataRecord ROOT_INFO = new DataRecord(ROOT_TUID, ROOT_DUID, DataVersion.getZero());

    static {
        // Registers the root type so that NodeCache.collectNode also removes the root's children
        // when the root is collected.
        NodeCache.addNodeTuid(ROOT_TUID);
    }

    public RootNode(NodeContext context) {
        super(context);
    }

    @Override
    public Object getPayload() {
        return "Root";
    }

    /**
     * Every node including ROOT has to override this method.
     */
    @Override
    public Tuid getTuid() {
        return ROOT_TUID;
    }

}
