package qnext.external.services.common.data.send;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.ItemHandler;
import qnext.services.api.BaseAPI;
import qnext.services.api.ServiceAPI;

/**
 * Walks the node tree of a sender on a thread of its own, ahead of the clients: first it analyses
 * the items (phase "Analysing"), then it has them prepared for sending (phase "Sending"). It asks
 * the sender for each queued node, hands the node to handleNode once it is ready, which may queue
 * more, and lets the node go again.
 */
public abstract class DataSendTask implements Sink {
	protected static final String ANALYSING = "Analysing";
	protected static final String SENDING = "Sending";

	/** The API of the service whose tasks are created next. */
	private static BaseAPI currentApi;
	private static final List tasks = new ArrayList();

	protected Sender sendNodeSet;
	protected ItemHandler staticConnection;
	protected String phase;
	protected int completedCount;
	protected int analysedImages;
	protected int analysedItems;
	protected int analysedNodes;

	private final BaseAPI api;
	private List duids = new ArrayList();
	/** Duids still to be asked for, the next one first. */
	private final LinkedList queue = new LinkedList();
	/** Duids asked for whose node has not arrived yet. */
	private final Set requested = new HashSet();
	/** Nodes that arrived and wait to be handled, in arrival order. */
	private final LinkedList arrived = new LinkedList();
	private Thread worker;
	private volatile boolean cancelled;

	protected DataSendTask() {
		synchronized (tasks) {
			api = currentApi;
		}
	}

	/**
	 * Sets the API that the tasks created next belong to.
	 */
	public static void initialize(ServiceAPI api) {
		synchronized (tasks) {
			currentApi = api;
		}
	}

	public static void register(DataSendTask task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}

	public static void unregister(DataSendTask task) {
		synchronized (tasks) {
			tasks.remove(task);
		}
	}

	/**
	 * Cancels and forgets every registered task of api.
	 */
	public static void shutdown(ServiceAPI api) {
		List stopping = new ArrayList();
		synchronized (tasks) {
			for (Iterator it = tasks.iterator(); it.hasNext();) {
				DataSendTask task = (DataSendTask) it.next();
				if (task.api == api) {
					stopping.add(task);
					it.remove();
				}
			}
			if (currentApi == api) {
				currentApi = null;
			}
		}
		for (Iterator it = stopping.iterator(); it.hasNext();) {
			((DataSendTask) it.next()).cancel();
		}
	}

	public BaseAPI getApi() {
		return api;
	}

	/**
	 * The items the task starts from.
	 */
	public void setDuids(List duids) {
		this.duids = new ArrayList(duids);
	}

	/**
	 * Whether the task is still running. Its own thread, in releaseResources, finds it done.
	 */
	public synchronized boolean isBusy() {
		return null != worker && Thread.currentThread() != worker;
	}

	/**
	 * Starts the task, unless it runs already.
	 */
	public synchronized void startPreprocess() {
		if (null != worker) {
			return;
		}
		cancelled = false;
		worker = new Thread("Data send task") {
			public void run() {
				runTask();
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Stops the task after the node it handles now.
	 */
	public void cancel() {
		cancelled = true;
		synchronized (this) {
			notifyAll();
		}
	}

	private void runTask() {
		try {
			phase = ANALYSING;
			runPhase();
			if (!cancelled) {
				phase = SENDING;
				runPhase();
			}
			if (!cancelled) {
				finishSend();
			}
		} catch (Throwable t) {
			DebugLog.logException(t);
		} finally {
			try {
				releaseResources();
			} finally {
				synchronized (this) {
					worker = null;
				}
			}
		}
	}

	private void runPhase() throws InterruptedException {
		prepareSendNodes();
		for (int i = duids.size() - 1; i >= 0; i--) {
			queueDuid((Duid) duids.get(i));
		}
		while (!cancelled) {
			AbstractNode node = null;
			Duid next = null;
			synchronized (this) {
				if (!arrived.isEmpty()) {
					node = (AbstractNode) arrived.removeFirst();
				} else if (!queue.isEmpty()) {
					next = (Duid) queue.removeFirst();
				} else if (!requested.isEmpty()) {
					wait(100);
					continue;
				} else {
					return;
				}
			}
			if (null != node) {
				handleNode(node);
				release(node.getDuid());
			} else {
				request(next);
				synchronized (this) {
					while (!cancelled && requested.contains(next)) {
						wait(100);
					}
				}
			}
		}
	}

	private void request(Duid duid) {
		Sender sender = sendNodeSet;
		if (null == sender) {
			return;
		}
		synchronized (this) {
			requested.add(duid);
		}
		sender.onNodeEvent(new Subscription(duid, this, true));
	}

	private void release(Duid duid) {
		Sender sender = sendNodeSet;
		if (null != sender) {
			sender.onNodeEvent(new Subscription(duid, this, false));
		}
	}

	/**
	 * A node asked for is ready.
	 */
	public void accept(AsyncResult result) {
		AbstractNode node = (AbstractNode) result.getValue();
		synchronized (this) {
			if (requested.remove(node.getDuid())) {
				arrived.addLast(node);
				notifyAll();
			}
		}
	}

	/**
	 * Queues duid to be asked for next, before the duids queued earlier.
	 */
	protected void queueDuid(Duid duid) {
		synchronized (this) {
			queue.addFirst(duid);
		}
	}

	/**
	 * Asks for duid at once, without waiting for the nodes asked for before.
	 */
	protected void queueDuidImmediate(Duid duid) {
		request(duid);
	}

	/**
	 * Called at the start of each phase, before the first duids are queued: forgets what the
	 * last phase left. Subclasses set sendNodeSet here first.
	 */
	protected void prepareSendNodes() {
		synchronized (this) {
			queue.clear();
			arrived.clear();
			requested.clear();
		}
	}

	/**
	 * Handles a node that arrived, queueing the nodes to be handled after it.
	 */
	protected abstract void handleNode(AbstractNode node);

	protected void updateProgress() {
		DebugLog.debug(phase + ": " + analysedItems + " items, " + analysedNodes + " nodes, " + analysedImages
				+ " images analysed, " + completedCount + " sent");
	}

	/**
	 * Called once both phases ran to the end.
	 */
	protected void finishSend() {
		phase = null;
		updateProgress();
	}

	/**
	 * Called when the task ends, finished or cancelled: lets go of the nodes still asked for.
	 */
	protected void releaseResources() {
		List pending;
		synchronized (this) {
			pending = new ArrayList(requested);
			for (Iterator it = arrived.iterator(); it.hasNext();) {
				pending.add(((AbstractNode) it.next()).getDuid());
			}
			requested.clear();
			queue.clear();
			arrived.clear();
		}
		for (Iterator it = pending.iterator(); it.hasNext();) {
			release((Duid) it.next());
		}
		sendNodeSet = null;
		staticConnection = null;
	}
}
