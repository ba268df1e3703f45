package qnext.external.services.common.data.send;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.EventRouter;
import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;

/**
 * Connects the nodes of a sending tree with the tasks that send their data (a subclass chooses
 * them per node type): a holder's listener hands the finished node to its task, a send part
 * (DataSendBase) takes its data from the task and is started on the node's sub tree. Everything
 * attached is destroyed with the dispatcher.
 */
public abstract class DataSendDispatcher implements Disposable {
	/** The tasks created for the nodes. */
	protected final Collection handlers = new ArrayList();

	/** The holders and parts attached, in order. */
	private final Collection attached = new ArrayList();

	/** The objects managed for a node, by the node's duid. */
	private final Map managed = new HashMap();

	/**
	 * Makes the holder's listener the node's sender: once the node is finished, task sends its
	 * data. The router runs the task's command.
	 */
	protected void attachSender(AbstractNode node, SendClassHolder holder, DataSendItemTask task, EventRouter router) {
		task.setTarget(node);
		holder.setTask(task);
		synchronized (this) {
			attached.add(holder);
		}
		node.onSendEvent(holder.getListener());
	}

	/**
	 * Connects the part with the task (the part requests from the task's provider, the task hands
	 * its answers to the part's observer), hands the part's listener to the node and starts the
	 * part on the node's sub tree.
	 */
	protected CommandResult attachSender(AbstractNode node, DataSendBase part, DataSendItemTask task, EventRouter router) {
		task.setTarget(node);
		part.setCallback(task.getPropertyProvider());
		Observer observer = part.getImageObserver();
		if (null != observer) {
			task.attachListener(observer);
		}
		synchronized (this) {
			attached.add(part);
		}
		node.onSendEvent(part.getListener());
		return part.start(node.getDuid());
	}

	/**
	 * The objects that live as long as the node is sent; they are destroyed with the dispatcher.
	 */
	protected synchronized void attachSenders(AbstractNode node, Collection objects) {
		Duid duid = node.getDuid();
		Collection current = (Collection) managed.get(duid);
		if (null == current) {
			current = new ArrayList();
			managed.put(duid, current);
		}
		for (Iterator it = objects.iterator(); it.hasNext();) {
			Object object = it.next();
			if (false == current.contains(object)) {
				current.add(object);
			}
		}
	}

	public void destroy() {
		Object[] tasks;
		Object[] parts;
		Object[] objects;
		synchronized (this) {
			tasks = handlers.toArray();
			parts = attached.toArray();
			objects = managed.values().toArray();
			handlers.clear();
			attached.clear();
			managed.clear();
		}
		Disposer.dispose(objects);
		Disposer.dispose(parts);
		Disposer.dispose(tasks);
	}
}
