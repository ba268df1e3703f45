package qnext.external.services.common.data.receive;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.descriptor.ChildDescriptor;
import qnext.external.services.common.data.interf.PropertyHolder;
import qnext.external.services.common.data.interf.PropertyReceiver;
import qnext.external.services.common.data.interf.PropertyUpdate;
import qnext.external.services.common.data.interf.SelectionList;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.interf.UpdateListener;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.Context;

/**
 * The receiving side's answer to the requests of a view part for one node of the node tree of its
 * context: a request with the names of properties subscribes to the node (which the tree asks the
 * sending side for, see ReceiveCommand); once it is there, a SelectionList's UpdateListener is
 * sent the node's children with their named properties, once the tree holds them all, a
 * PropertyReceiver's PropertyUpdate the node's properties. A request with Properties stores them
 * in the node.
 */
public class NodeSelection implements SelectionList, PropertyReceiver, Sink {
	private final Context context;
	private final Object listener;
	private volatile Duid duid;
	private volatile String[] names = new String[0];
	/** The container whose answer waits for its children; arrival answers for it again. */
	private volatile AbstractNode waiting;
	private final Sink arrival = new Sink() {
		public void accept(AsyncResult result) {
			if (null != waiting) {
				NodeSelection.this.accept(new AsyncResult(waiting));
			}
		}
	};

	/**
	 * @param listener the UpdateListener or PropertyUpdate the answers go to
	 */
	public NodeSelection(Context context, Object listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setDuid(Duid duid) {
		this.duid = duid;
	}

	private NodeCache tree() {
		return (NodeCache) context.getBuilder().get(NodeCache.class);
	}

	public void request(AsyncResult request) {
		NodeCache tree = tree();
		if (request.getValue() instanceof Properties) {
			AbstractNode node = tree.duidToNode(duid);
			if (node instanceof PropertyHolder) {
				((PropertyHolder) node).getProperty().putAll((Properties) request.getValue());
			}
			return;
		}
		names = (String[]) request.getValue();
		tree.onNodeEvent(new Subscription(duid, this, true));
	}

	private Properties select(Object node) {
		return (node instanceof PropertyHolder) ? ((PropertyHolder) node).getProperty().subset(names) : new Properties();
	}

	/** The node has arrived (again): its children or properties are sent on. */
	public void accept(AsyncResult result) {
		AbstractNode node = (AbstractNode) result.getValue();
		if (listener instanceof PropertyUpdate) {
			Properties properties = (node instanceof PropertyHolder) ? ((PropertyHolder) node).getProperty() : new Properties();
			((PropertyUpdate) listener).onUpdate(new AsyncResult(properties));
			return;
		}
		NodeContainer.ChildList list = (node instanceof NodeContainer) ? ((NodeContainer) node).getChildList() : null;
		int count = (null == list) ? 0 : list.getCount();
		// the answer waits for the children the tree does not hold yet (their names go with it)
		boolean held = true;
		for (int i = 0; i < count; i++) {
			AbstractNode child = tree().duidToNode(list.getDuid(i));
			if (null == child || false == child.isInitialized()) {
				held = false;
				waiting = node;
				tree().onNodeEvent(new Subscription(list.getDuid(i), arrival, true));
			}
		}
		if (false == held) {
			return;
		}
		ChildDescriptor[] children = new ChildDescriptor[count];
		for (int i = 0; i < count; i++) {
			children[i] = new ChildDescriptor(select(tree().duidToNode(list.getDuid(i))), list.getChild(i), i, count);
		}
		((UpdateListener) listener).onUpdate(new AsyncResult(new NodeDescriptor(node.getDuid(), children)));
	}
}
