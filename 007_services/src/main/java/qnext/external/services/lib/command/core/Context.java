package qnext.external.services.lib.command.core;

import qnext.external.services.lib.app.lifecycle.CommandBinder;

/**
 * The context the command hosts of one chain share; a connector hands it from one host to the
 * next. It holds the environment of the chain (the objects its commands look up by type).
 */
public class Context implements CommandHost {
	private final RequestBuilder builder = new RequestBuilder();
	private CommandBinder binding;
	private CommandFactory command;
	private Context parent;

	/**
	 * Creates the command that the context runs (start, initialize); called once.
	 */
	protected CommandFactory createHandler() {
		return new Handler(this);
	}

	public synchronized CommandFactory getCommandFactory() {
		if (null == command) {
			command = createHandler();
		}
		return command;
	}

	/**
	 * Runs the command: the first run opens it (STARTED), later runs find it running (PENDING)
	 * until it is closed (DONE).
	 */
	public CommandResult start() {
		return getCommandFactory().execute();
	}

	/**
	 * Completes a started command: DONE once it has what it needs from the environment.
	 */
	public CommandResult initialize() {
		CommandFactory current = getCommandFactory();
		if (current instanceof Handler) {
			return ((Handler) current).initialize();
		}
		return current.execute();
	}

	/**
	 * Closes the command (see BaseCommand.close).
	 */
	public CommandResult stop() {
		CommandFactory current;
		synchronized (this) {
			current = command;
		}
		return (current instanceof BaseCommand) ? ((BaseCommand) current).close() : CommandResult.DONE;
	}

	/** A context runs its commands in itself. */
	public Context getContext() {
		return this;
	}

	/**
	 * The context whose environment is looked in for the objects this one lacks.
	 */
	public synchronized void setContext(Context parent) {
		this.parent = (this == parent) ? null : parent;
	}

	/**
	 * The command of a context: opened by start; initialize completes it once it is open.
	 */
	public static class Handler extends BaseCommand {
		public Handler(CommandHost host) {
			super(host);
		}

		private volatile boolean opened = false;

		public CommandResult doOpen() {
			opened = true;
			return super.doOpen();
		}

		/**
		 * FAILED before the command was opened; else the command is run on and DONE, or its
		 * final result.
		 */
		public CommandResult initialize() {
			if (false == opened) {
				return CommandResult.FAILED;
			}
			CommandResult state = execute();
			return state.isFinal() ? state : CommandResult.DONE;
		}
	}

	/**
	 * The binder that connects the components of this context, made on first use.
	 */
	public synchronized CommandBinder getBinding() {
		if (null == binding) {
			binding = new CommandBinder(this);
		}
		return binding;
	}

	/**
	 * The environment of the chain.
	 */
	public RequestBuilder getBuilder() {
		return builder;
	}

	public RequestBuilder getRequestBuilder() {
		return builder;
	}

	/**
	 * The environment, as the registry its components are looked up in.
	 */
	public RequestBuilder getComponents() {
		return builder;
	}

	public RequestBuilder getServices() {
		return builder;
	}

	/**
	 * The object of that type in the environment; null where there is none.
	 */
	public Object getService(Class type) {
		Object service = builder.get(type);
		Context outer;
		synchronized (this) {
			outer = parent;
		}
		return (null == service && null != outer) ? outer.getService(type) : service;
	}
}
