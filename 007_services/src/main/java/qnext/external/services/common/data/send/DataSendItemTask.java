package qnext.external.services.common.data.send;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.interf.Callback;
import qnext.external.services.common.data.interf.ChildOwner;
import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.common.data.interf.PropertyHolder;
import qnext.external.services.common.data.interf.PropertyReceiver;
import qnext.external.services.common.data.interf.PropertyUpdate;
import qnext.external.services.common.data.interf.UpdateListener;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * Sends the data of one item of the sending side's node tree: its target node (and the containers
 * that stand for parts of it). When a node it was attached to is finished, the task sends the
 * target's properties (sendAlbumName, answered to the reply sink) and the node's children
 * (sendAlbumCover, answered to the request sink); the node is filled with them and initialized.
 * Property requests from its provider are answered by sendAlbumName as well. The attached
 * observers (UpdateListener, PropertyUpdate) are told of each answer.
 */
public abstract class DataSendItemTask extends Event implements Disposable {
	private AbstractNode target;
	private final List observers = new ArrayList();
	/** Finished nodes waiting for their children, by duid: the node and the listener that began its extraction. */
	private final Map pending = new HashMap();
	private final Replies replies = new Replies();
	private PropertyProvider propertyProvider;
	private volatile boolean destroyed = false;

	/**
	 * Sends the descriptor of the children of the node held in the request (the target or one of
	 * its containers) to the request sink.
	 */
	protected abstract void sendAlbumCover(AsyncResult request);

	/**
	 * Sends the properties named in the request to the reply sink.
	 */
	protected abstract void sendAlbumName(AsyncResult request);

	/**
	 * The node whose item the task sends; the first node the task is attached to.
	 */
	public synchronized void setTarget(AbstractNode node) {
		if (null == target) {
			target = node;
		}
	}

	public synchronized AbstractNode getTarget() {
		return target;
	}

	/**
	 * The duid of the item the task sends, or null before it is attached.
	 */
	public synchronized Duid getTargetDuid() {
		return (null == target) ? null : target.getDuid();
	}

	/**
	 * Adds an observer that is told of the answers the task sends.
	 */
	public void attachListener(Observer observer) {
		synchronized (observers) {
			if (null != observer && false == observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	/**
	 * The callback a send part requests data from: here the item's properties.
	 */
	public Callback getPropertyProvider() {
		synchronized (this) {
			if (null == propertyProvider) {
				propertyProvider = new PropertyProvider();
			}
			return propertyProvider;
		}
	}

	/**
	 * The names of the properties sent with the target node; none by default.
	 */
	protected String[] getPropertyNames() {
		return new String[0];
	}

	/**
	 * A node this task sends is finished: a target that holds properties is sent its properties
	 * (getPropertyNames), then its children are sent, and the node is initialized once they have
	 * been received (see Replies.receiveNode).
	 */
	public void onNodeFinished(AsyncResult result, DataSendListener listener) {
		if (destroyed) {
			return;
		}
		AbstractNode node = (AbstractNode) result.getValue();
		synchronized (pending) {
			pending.put(node.getDuid(), new Object[] { node, listener });
		}
		// also when the task names none: an album's sender answers with its name and cover
		if (node == getTarget() && node instanceof PropertyHolder) {
			sendAlbumName(new AsyncResult(getPropertyNames()));
		}
		sendAlbumCover(result);
	}

	/** Where sendAlbumCover posts the children of a node. */
	public Replies getRequestSink() {
		return replies;
	}

	public Replies getNodeReceiver() {
		return replies;
	}

	/** Where sendAlbumName answers with the properties. */
	public Replies getReplySink() {
		return replies;
	}

	public Replies getPropertyReceiver() {
		return replies;
	}

	private Object[] currentObservers() {
		synchronized (observers) {
			return observers.toArray();
		}
	}

	public void destroy() {
		destroyed = true;
		synchronized (pending) {
			pending.clear();
		}
		synchronized (observers) {
			observers.clear();
		}
		synchronized (this) {
			target = null;
		}
	}

	/**
	 * Takes the answers of the task: the children of a finished node (post, receiveNode) and the
	 * properties of the item (reply, receiveProperties).
	 */
	public class Replies {
		public void post(AsyncResult response) {
			receiveNode(response);
		}

		/**
		 * The result holds a NodeDescriptor: the node of its duid takes the children and is
		 * initialized.
		 */
		public void receiveNode(AsyncResult response) {
			NodeDescriptor descriptor = (NodeDescriptor) response.getValue();
			Object[] entry;
			synchronized (pending) {
				entry = (Object[]) pending.remove(descriptor.getDuid());
			}
			if (null != entry) {
				AbstractNode node = (AbstractNode) entry[0];
				if (node instanceof ChildOwner) {
					((ChildOwner) node).setChildDescriptors(descriptor.getChildren());
				}
				node.endExtraction(entry[1], true);
			} else {
				DebugLog.warning("No finished node waits for the children of " + descriptor.getDuid());
			}
			Object[] current = currentObservers();
			for (int i = 0; i < current.length; i++) {
				if (current[i] instanceof UpdateListener) {
					((UpdateListener) current[i]).onUpdate(response);
				}
			}
		}

		public void reply(AsyncResult response) {
			receiveProperties(response);
		}

		/**
		 * The result holds the Properties of the item: a target that holds properties takes
		 * them.
		 */
		public void receiveProperties(AsyncResult response) {
			Properties properties = (Properties) response.getValue();
			AbstractNode node = getTarget();
			if (node instanceof PropertyHolder && null != properties) {
				((PropertyHolder) node).getProperty().putAll(properties);
			}
			Object[] current = currentObservers();
			for (int i = 0; i < current.length; i++) {
				if (current[i] instanceof PropertyUpdate) {
					((PropertyUpdate) current[i]).onUpdate(response);
				}
			}
		}
	}

	/**
	 * Answers requests for the item's properties (the names asked for are in the request).
	 */
	private class PropertyProvider implements Callback, PropertyReceiver {
		public void setDuid(Duid duid) {
			if (null != duid && false == duid.equals(getTargetDuid())) {
				DebugLog.warning("Properties of " + duid + " asked from the sender of " + getTargetDuid());
			}
		}

		public void request(AsyncResult request) {
			if (false == destroyed) {
				sendAlbumName(request);
			}
		}
	}
}
