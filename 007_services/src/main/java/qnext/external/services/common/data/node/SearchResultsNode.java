package qnext.external.services.common.data.node;

import java.io.IOException;

import qnext.external.services.common.data.Tuid;
import qnext.external.services.lib.io.stream.DataReader;

/**
 * Marks the results of a query as substructure of the node tree.
 */
public class SearchResultsNode extends NodeContainer {
    private static final String SEARCH_NAME = "SearchResults";
    /**
     * Built with an all-null context only to derive SEARCH_TUID; it must be declared before that
     * field.
     */
    private static final SearchResultsNode INSTANCE = new SearchResultsNode(new NodeContext(null, null, null, null));

    public static final Tuid SEARCH_TUID = NodeFactory.createDefaultTuid(INSTANCE, new Tuid.TuidSequence(0));

    public SearchResultsNode(NodeContext context) {
        super(context);
    }

    /**
     * Gives the nodename.
     *
     * @return name of node type
     */
    @Override
    public Object getPayload() {
        return SEARCH_NAME;
    }

    /**
     * Gives the tuid for the SearchResults node type.
     *
     * @return the SearchResults tuid
     */
    @Override
    public Tuid getTuid() {
        return SEARCH_TUID;
    }

    @Override
    public boolean isCacheable() {
        // Reports itself as not cacheable.
        return false;
    }

    @Override
    protected void readFields(DataReader in) throws IOException {
        if (true == isInitialized()) {
            // Once initialized, the fields are read into a new node of this type instead of this one.
            AbstractNode rootNode = NodeFactory.createNodeAs(SEARCH_TUID, new NodeContext(getDuid(), NodeRole.NOT_NODE, null, getDataTree()));
            // The new node is not kept, so this node's fields stay as they were; the stream is
            // still consumed.
            rootNode.readFields(in);
        } else {
            super.readFields(in);
        }
    }

    @Override
    public void setInitialized(boolean isInitialized) {
        // Once initialized, the flag cannot be reset; later calls are ignored.
        if (true == isInitialized()) {
            return;
        }
        super.setInitialized(isInitialized);
    }

}
