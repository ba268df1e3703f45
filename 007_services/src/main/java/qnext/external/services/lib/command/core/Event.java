package qnext.external.services.lib.command.core;

import qnext.external.services.lib.app.lifecycle.CommandBinder;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * A unit of work that a Dispatcher routes: it creates, once, the command that does the work and
 * runs in the context that its chain shares.
 */
public abstract class Event implements CommandHost, Disposable {
	private Context context;
	private CommandFactory commandFactory;
	private CommandBinder binder;
	private Dispatcher commandRouter;
	private Object sink;
	private boolean active;
	private boolean destroyed;

	/**
	 * Creates the command of this event; called once, on the first getCommandFactory.
	 */
	protected abstract CommandFactory createHandler();

	public synchronized CommandFactory getCommandFactory() {
		if (null == commandFactory) {
			commandFactory = createHandler();
		}
		return commandFactory;
	}

	/**
	 * The context set on this event; lacking one, the context of its binder (the part it was
	 * given to).
	 */
	public synchronized Context getContext() {
		if (null == context && null != binder) {
			return binder.getContext();
		}
		return context;
	}

	/** The context, under the name the view components read it by. */
	public Context getAppContext() {
		return getContext();
	}

	/** The environment of the context. */
	public RequestBuilder getComponents() {
		return getContext().getBuilder();
	}

	/**
	 * The binder that connects this event's components with the rest of its part.
	 */
	public synchronized void setBinder(CommandBinder binder) {
		this.binder = binder;
	}

	public synchronized CommandBinder getBinder() {
		return binder;
	}

	public void setBinding(Binding binding) {
		setBinder((CommandBinder) binding);
	}

	public CommandBinder getBinding() {
		return getBinder();
	}

	/** The binder, as the registry of the components. */
	public ComponentRegistry getRegistry() {
		return getBinder();
	}

	/**
	 * Takes the registry (a CommandBinder) of another event of the same part.
	 */
	public void setRegistry(ComponentRegistry registry) {
		setBinder((CommandBinder) registry);
	}

	/** The binder, as the host of the tasks. */
	public TaskHost getHost() {
		return getBinder();
	}

	/**
	 * The dispatcher that routes the commands of the part.
	 */
	public synchronized void setCommandRouter(Dispatcher commandRouter) {
		this.commandRouter = commandRouter;
	}

	public synchronized Dispatcher getCommandRouter() {
		return commandRouter;
	}

	public synchronized void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Runs the command of this event: the first run opens it (a component sends its first request
	 * there), a later run updates it. The event is active from then until it is destroyed.
	 */
	public CommandResult activate() {
		synchronized (this) {
			if (destroyed) {
				return CommandResult.FAILED;
			}
			active = true;
		}
		return getCommandFactory().execute();
	}

	/** Starts the event: runs its command (see activate). */
	public CommandResult start() {
		return activate();
	}

	/** Runs the command again (the first time, it opens it; see activate). */
	public CommandResult refresh() {
		return activate();
	}

	/**
	 * Lets the event, once connected by its binder, run: its command is run (see activate).
	 */
	public CommandResult release() {
		return activate();
	}

	/** True from the first run of the command until the event is destroyed. */
	public synchronized boolean isActive() {
		return active && !destroyed;
	}

	/** Ready once its command has been run (its request has been sent). */
	public boolean isReady() {
		return isActive();
	}

	/**
	 * True while the event's results still count: it is active and not destroyed.
	 */
	public boolean isCurrent() {
		return isActive();
	}

	/**
	 * The lock that state changes of the event (destroy) are made under; a result handler holds
	 * it while it checks isCurrent and handles the result.
	 */
	public Object getLock() {
		return this;
	}

	/** The sink (the receiver of the requests) the event reads through. */
	public synchronized void setSink(Object sink) {
		this.sink = sink;
	}

	public synchronized Object getSink() {
		return sink;
	}

	/**
	 * Closes the command of an event that has run it (the command's doClose) and ends the event;
	 * later calls do nothing.
	 */
	public void destroy() {
		CommandFactory command;
		synchronized (getLock()) {
			if (destroyed) {
				return;
			}
			destroyed = true;
			command = active ? commandFactory : null;
			active = false;
		}
		if (command instanceof BaseCommand) {
			((BaseCommand) command).close();
		}
	}
}
