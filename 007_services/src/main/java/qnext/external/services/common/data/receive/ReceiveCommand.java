package qnext.external.services.common.data.receive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.NodeContext;
import qnext.external.services.common.data.node.NodeFactory;
import qnext.external.services.common.data.send.SendCommand;
import qnext.external.services.common.data.store.StoreNodeCache;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.app.lifecycle.CommandBinder;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.io.stream.ByteArraySource;
import qnext.external.services.lib.io.stream.DataReader;

/**
 * The receiving side of SendCommand: opening connects the data source of the context (its input
 * getter getListener, which sends to the other side, and its output setter setListener) with the
 * receiving node tree of the context. The subscriptions to nodes the tree does not hold are sent
 * as requests (see SendCommand); each node that arrives (its serialized bytes) is made, filled and
 * initialized in the tree, which hands it to its subscribers.
 */
public class ReceiveCommand extends Context.Handler {
	private final Context context;
	private final Class dataSourceType;
	private Object dataSource;
	private StoreNodeCache nodes;
	private volatile DataConsumer output;

	private final DataConsumer input = new DataConsumer() {
		public void consume(Object data) {
			if (data instanceof byte[]) {
				onNode((byte[]) data);
			}
		}
	};

	private final DataConsumer requests = new DataConsumer() {
		public void consume(Object data) {
			request((Subscription) data);
		}
	};

	public ReceiveCommand(Context context, Class dataSourceType) {
		super(context);
		this.context = context;
		this.dataSourceType = dataSourceType;
	}

	public DataConsumer getInput() {
		return input;
	}

	public void setOutput(DataConsumer output) {
		this.output = output;
	}

	/**
	 * Connects the data source and the receiving tree of the context; FAILED without them.
	 */
	public CommandResult doOpen() {
		dataSource = context.getService(dataSourceType);
		nodes = (StoreNodeCache) context.getService(StoreNodeCache.class);
		if (null == dataSource || null == nodes) {
			DebugLog.warning("Receiving without a data source of " + dataSourceType + " or a node tree");
			return CommandResult.FAILED;
		}
		CommandBinder binder = context.getBinding();
		binder.bind(dataSource, "getListener", "setListener");
		binder.bind(this, "getInput", "setOutput");
		binder.register(dataSource);
		binder.register(this);
		nodes.setRequests(requests);
		return super.doOpen();
	}

	public CommandResult doClose() {
		if (null != nodes) {
			nodes.setRequests(null);
		}
		if (null != dataSource) {
			context.getBinding().unbind(this);
			context.getBinding().unbind(dataSource);
			dataSource = null;
		}
		return super.doClose();
	}

	/**
	 * Sends the request of a subscription: the node, or no longer.
	 */
	protected void request(Subscription subscription) {
		DataConsumer current = output;
		if (null == current) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(subscription.isActive() ? SendCommand.REQUEST_NODE : SendCommand.REQUEST_RELEASE);
			out.writeLong(subscription.getDuid().longValue());
			out.flush();
		} catch (IOException e) {
			DebugLog.logException(e);
			return;
		}
		current.consume(bytes.toByteArray());
	}

	/**
	 * Makes the node of the bytes in the tree: of the type and duid its header names, under the
	 * parent the tree knows for it. A node the tree holds initialized already is kept.
	 */
	protected void onNode(byte[] bytes) {
		NodeCache tree = nodes;
		if (null == tree) {
			return;
		}
		DataRecord record;
		try {
			DataReader reader = new DataReader(new ByteArraySource(bytes));
			reader.skipBytes(4);
			record = DataRecord.peekFrom(reader);
		} catch (IOException e) {
			DebugLog.warning("Malformed node of " + bytes.length + " bytes");
			return;
		}
		Duid duid = record.getDuid();
		AbstractNode held = tree.duidToNode(duid);
		if (null != held && held.isInitialized()) {
			return;
		}
		Collection parents = tree.getDuidParentNodeRelation().getByDuid(duid);
		Duid parent = (null == parents || parents.isEmpty()) ? null : (Duid) parents.iterator().next();
		AbstractNode node = NodeFactory.createNodeAs(record.getTuid(), new NodeContext(duid, tree.getSide(), parent, tree));
		if (null == node) {
			DebugLog.warning("No node type " + record.getTuid() + " for " + duid);
			return;
		}
		if (false == node.deserialize(bytes)) {
			DebugLog.warning("The node " + duid + " could not be read");
			return;
		}
		tree.registerNode(node);
		node.setInitialized(true);
	}
}
