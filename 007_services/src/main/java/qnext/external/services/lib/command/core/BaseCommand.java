package qnext.external.services.lib.command.core;

/**
 * A command of a host that is opened, updated and closed: the first execute opens it (doOpen),
 * each later one updates it (doUpdate) until close (doClose); a closed command is DONE.
 * Subclasses hook in their work, calling these last.
 */
public class BaseCommand implements CommandFactory {
	private static final int STATE_NEW = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_CLOSED = 2;

	protected final CommandHost host;
	private int state = STATE_NEW;

	public BaseCommand(CommandHost host) {
		this.host = host;
	}

	public CommandHost getHost() {
		return host;
	}

	/** The command reads no filter. */
	public Filter getFilter() {
		return null;
	}

	public CommandResult execute() {
		int current;
		synchronized (this) {
			current = state;
			if (STATE_NEW == state) {
				state = STATE_OPEN;
			}
		}
		if (STATE_NEW == current) {
			return doOpen();
		}
		return (STATE_OPEN == current) ? doUpdate() : CommandResult.DONE;
	}

	/**
	 * Closes an open command; a command that was never opened or is closed already gives DONE.
	 */
	public CommandResult close() {
		synchronized (this) {
			if (STATE_OPEN != state) {
				state = STATE_CLOSED;
				return CommandResult.DONE;
			}
			state = STATE_CLOSED;
		}
		return doClose();
	}

	/** Opened: the command has started and runs on. */
	public CommandResult doOpen() {
		return CommandResult.STARTED;
	}

	/** Updated while open: the command is still running. */
	public CommandResult doUpdate() {
		return CommandResult.PENDING;
	}

	public CommandResult doClose() {
		return CommandResult.DONE;
	}
}
