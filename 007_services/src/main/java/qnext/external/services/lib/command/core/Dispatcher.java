package qnext.external.services.lib.command.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands of the events added to it. Each event is dispatched once, when getResult is
 * asked for; the result is FAILED when a command failed, else PENDING while a command has not
 * finished, else DONE.
 */
public class Dispatcher {
	private final List handlers = new ArrayList();
	private final List results = new ArrayList();
	private int dispatched = 0;

	public synchronized void addHandler(Event event) {
		handlers.add(event);
	}

	/**
	 * Routes the event's command; a subclass chooses the filter it runs on.
	 */
	public void dispatch(Event event) {
		route(null, event.getCommandFactory());
	}

	/**
	 * Attaches the filter, runs the command and records its result. A filter whose command is
	 * over is detached again.
	 */
	protected void route(Filter filter, CommandFactory command) {
		if (null != filter) {
			filter.attach();
		}
		CommandResult result = (null == command) ? CommandResult.FAILED : command.execute();
		if (null == result) {
			result = CommandResult.FAILED;
		}
		if (null != filter && result.isFinal()) {
			filter.detach();
		}
		synchronized (this) {
			results.add(result);
		}
	}

	/**
	 * Dispatches the events not dispatched yet, then gives the combined result.
	 */
	public CommandResult getResult() {
		while (true) {
			Event next;
			synchronized (this) {
				if (dispatched >= handlers.size()) {
					break;
				}
				next = (Event) handlers.get(dispatched++);
			}
			dispatch(next);
		}
		synchronized (this) {
			CommandResult combined = CommandResult.DONE;
			for (int i = 0; i < results.size(); i++) {
				CommandResult result = (CommandResult) results.get(i);
				if (CommandResult.FAILED == result) {
					return CommandResult.FAILED;
				}
				if (!result.isFinal()) {
					combined = CommandResult.PENDING;
				}
			}
			return combined;
		}
	}
}
