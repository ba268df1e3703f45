package qnext.external.services.common.data.node;

/**
 * The side a node or node cache works on: the sender (server) side builds and sends nodes, the
 * receiver (client) side gets them.
 */
public final class NodeRole {
	public static final NodeRole UDEFINED = new NodeRole("Undefined");
	public static final NodeRole SENDER = new NodeRole("Sender");
	public static final NodeRole RECEIVER = new NodeRole("Receiver");
	/** A receiver that never sends anything back. */
	public static final NodeRole RECEIVER_ONLY = new NodeRole("ReceiverOnly");
	/** A node read on its own, outside any tree. */
	public static final NodeRole NOT_NODE = new NodeRole("NotNode");

	private final String name;

	private NodeRole(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
