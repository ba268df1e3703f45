package qnext.external.services.common.data.send;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.external.services.common.base.KBaseClient;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.meta.TransferMetadata;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.NodeResolver;
import qnext.external.services.common.data.send.transfer.TransferProcessorListener;
import qnext.external.services.common.network.filetransfer.KFileTransfer;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.app.lifecycle.CommandBinder;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.lib.files.paths.tags.TransferPath;

/**
 * Serves the node requests of the other side of a connection from the node tree of the context.
 * Opening connects the command with the data source of the context (its input getter getObserver
 * and output setter setOutput): the requests the source receives come to the command's input, the
 * nodes go out to the source's observer.
 * <p>
 * A request is 9 bytes: a byte 1 (send the node when it is ready) or 0 (no longer), then the
 * node's duid as a long. A node goes out as its serialized bytes (AbstractNode.serialize) to
 * another machine (external call), else as the node itself. A request of a byte 2 asks for the
 * file of an item (see FileTransferTransaction): it is sent with the file transfer of the
 * context, as the context's TransferProcessorListener prepares it.
 */
public class SendCommand extends Context.Handler {
	public static final byte REQUEST_RELEASE = 0;
	public static final byte REQUEST_NODE = 1;
	/** See FileTransferTransaction. */
	public static final byte REQUEST_FILE = 2;

	private final Context context;
	private final Class dataSourceType;
	private final boolean externalCall;
	private Object dataSource;
	private volatile DataConsumer output;
	private final List subscriptions = new ArrayList();

	private final DataConsumer input = new DataConsumer() {
		public void consume(Object data) {
			onRequest((byte[]) data);
		}
	};

	private final Sink nodeSink = new Sink() {
		public void accept(AsyncResult result) {
			sendNode((AbstractNode) result.getValue());
		}
	};

	public SendCommand(Context context, Class dataSourceType, boolean isExternalCall) {
		super(context);
		this.context = context;
		this.dataSourceType = dataSourceType;
		this.externalCall = isExternalCall;
	}

	public boolean isExternalCall() {
		return externalCall;
	}

	public DataConsumer getInput() {
		return input;
	}

	public void setOutput(DataConsumer output) {
		this.output = output;
	}

	/**
	 * Connects the data source of the context with this command; FAILED without one.
	 */
	public CommandResult doOpen() {
		dataSource = context.getService(dataSourceType);
		if (null == dataSource) {
			DebugLog.warning("Send request without a data source of " + dataSourceType);
			return CommandResult.FAILED;
		}
		CommandBinder binder = context.getBinding();
		binder.bind(dataSource, "getObserver", "setOutput");
		binder.bind(this, "getInput", "setOutput");
		binder.register(dataSource);
		binder.register(this);
		return super.doOpen();
	}

	/**
	 * Releases the nodes still requested and disconnects from the data source.
	 */
	public CommandResult doClose() {
		NodeCache nodes = getNodes();
		Object[] current;
		synchronized (subscriptions) {
			current = subscriptions.toArray();
			subscriptions.clear();
		}
		for (int i = 0; null != nodes && i < current.length; i++) {
			nodes.onNodeEvent(new Subscription((Duid) current[i], nodeSink, false));
		}
		if (null != dataSource) {
			context.getBinding().unbind(this);
			context.getBinding().unbind(dataSource);
			dataSource = null;
		}
		return super.doClose();
	}

	private NodeCache getNodes() {
		return (NodeCache) context.getService(NodeCache.class);
	}

	/**
	 * Decodes a request and subscribes to (or releases) its node in the node tree.
	 */
	protected void onRequest(byte[] request) {
		byte kind;
		Duid duid;
		String destination = null;
		Map options = new HashMap();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
			kind = in.readByte();
			duid = new Duid(in.readLong());
			if (REQUEST_FILE == kind) {
				destination = in.readUTF();
				for (int count = in.readInt(); count > 0; count--) {
					String key = in.readUTF();
					options.put(key, in.readUTF());
				}
			}
		} catch (IOException e) {
			DebugLog.warning("Malformed node request of " + request.length + " bytes");
			return;
		}
		if (REQUEST_FILE == kind) {
			sendFile(duid, destination, options);
			return;
		}
		NodeCache nodes = getNodes();
		if (null == nodes) {
			DebugLog.warning("Send request without a node tree");
			return;
		}
		boolean active = (REQUEST_NODE == kind);
		synchronized (subscriptions) {
			if (active) {
				subscriptions.add(duid);
			} else {
				subscriptions.remove(duid);
			}
		}
		nodes.onNodeEvent(new Subscription(duid, nodeSink, active));
	}

	/**
	 * Sends the file of the item (the title its node type resolver gives) to destination, a path
	 * under a transfer tag of the requesting side; false when it is not sent.
	 */
	protected boolean sendFile(Duid duid, String destination, Map options) {
		NodeCache nodes = getNodes();
		NodeResolver resolver = (null == nodes) ? null : nodes.getDuidParentNodeRelation().getListener();
		String source = (null == resolver) ? null : resolver.findNodeTitle(duid);
		if (null == source) {
			DebugLog.warning("No file for the requested item " + duid);
			return false;
		}
		Resolution file = new Resolution(source);
		TransferProcessorListener processor = (TransferProcessorListener) context.getService(TransferProcessorListener.class);
		if (null != processor) {
			file = processor.prepareSend(duid, source, new TransferMetadata(options));
			if (null == file) {
				DebugLog.warning("The file of " + duid + " may not be sent");
				return false;
			}
		}
		KFileTransfer transfer = (KFileTransfer) context.getService(KFileTransfer.class);
		KBaseClient client = (KBaseClient) context.getService(KBaseClient.class);
		if (null == transfer || null == client) {
			DebugLog.warning("No file transfer to send " + duid + " with");
			return false;
		}
		return transfer.sendFileAbsolute(client.getPeerID(), new TransferPath(file.getPath()), new TransferPath(destination),
				KFileTransfer.QUERY_REPLACE);
	}

	/**
	 * Hands a requested node to the output.
	 */
	protected void sendNode(AbstractNode node) {
		DataConsumer current = output;
		if (null == current) {
			return;
		}
		if (externalCall) {
			byte[] bytes = node.serialize();
			if (null != bytes) {
				current.consume(bytes);
			}
		} else {
			current.consume(node);
		}
	}
}
