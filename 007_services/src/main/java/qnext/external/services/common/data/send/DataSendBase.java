package qnext.external.services.common.data.send;

import java.util.ArrayList;
import java.util.List;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.interf.Callback;
import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.common.data.send.event.DataSendListener;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.command.core.Filter;
import qnext.external.services.lib.command.core.SubTreeListener;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * Base of the parts that send the data of a node's sub tree: the node is handed the part's
 * listener (getListener), the part is given the callback it requests data from (setCallback), and
 * start runs the part's command on the sub tree of a root node until stop or destroy.
 */
public abstract class DataSendBase extends Event implements Disposable {
	/** Root of the sub tree being sent, set through the send listener's onSubTree. */
	protected Duid rootDuid;

	/** Listeners of the nodes added to the sub tree while the command runs. */
	protected final SubTreeNotifier subTreeNotifier = new SubTreeNotifier();

	private boolean started = false;

	/**
	 * Creates the command that runs while the sub tree is sent.
	 */
	protected abstract CommandFactory createCommandFactory();

	protected final CommandFactory createHandler() {
		return createCommandFactory();
	}

	/** Sets the callback the part requests its data from. */
	public abstract void setCallback(Callback listener);

	/** The observer that the requested data is handed to. */
	public abstract Observer getImageObserver();

	public abstract DataSendListener getSendListener();

	/**
	 * The listener that the nodes of the sub tree are handed; it is the send listener.
	 */
	public qnext.external.services.common.data.send.listener.DataSendListener getListener() {
		return getSendListener();
	}

	/**
	 * Tells the send listener the root of the sub tree and runs the command; a second start
	 * before stop only gives the command's state.
	 */
	public CommandResult start(Duid root) {
		synchronized (this) {
			if (started) {
				return CommandResult.STARTED;
			}
			started = true;
		}
		getSendListener().onSubTree(root);
		return getCommandFactory().execute();
	}

	/**
	 * Stops the command; the sub tree's nodes are no longer handled.
	 */
	public CommandResult stop() {
		synchronized (this) {
			if (false == started) {
				return CommandResult.DONE;
			}
			started = false;
		}
		CommandFactory command = getCommandFactory();
		if (command instanceof SubTreeRequestBase) {
			return ((SubTreeRequestBase) command).onStop();
		}
		return CommandResult.DONE;
	}

	public void destroy() {
		stop();
		subTreeNotifier.clear();
		rootDuid = null;
	}

	/**
	 * The command of a sub tree sender: execute starts it, onStop ends it. Subclasses hook in
	 * their work, calling these first.
	 */
	public abstract class SubTreeRequestBase implements CommandFactory {
		protected final CommandHost host;

		public SubTreeRequestBase(CommandHost host) {
			this.host = host;
		}

		/** The command reads no filter. */
		public Filter getFilter() {
			return null;
		}

		public CommandResult execute() {
			return onStart();
		}

		public CommandResult onStart() {
			return (null == rootDuid) ? CommandResult.FAILED : CommandResult.STARTED;
		}

		public CommandResult onStop() {
			return CommandResult.DONE;
		}
	}

	/**
	 * The sub tree listeners of a sender; post hands a node to each of them.
	 */
	public static class SubTreeNotifier {
		private final List listeners = new ArrayList();

		public synchronized void addListener(SubTreeListener listener) {
			if (false == listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public synchronized void removeListener(SubTreeListener listener) {
			listeners.remove(listener);
		}

		public void post(AsyncResult addInfo) {
			Object[] current;
			synchronized (this) {
				current = listeners.toArray();
			}
			for (int i = 0; i < current.length; i++) {
				((SubTreeListener) current[i]).post(addInfo);
			}
		}

		synchronized void clear() {
			listeners.clear();
		}
	}
}
