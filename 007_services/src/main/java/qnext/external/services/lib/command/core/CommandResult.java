package qnext.external.services.lib.command.core;

/**
 * The outcome of running a command: each outcome is one instance, compared by identity.
 */
public final class CommandResult {
	/** The command has finished its work. */
	public static final CommandResult DONE = new CommandResult("DONE");
	/** The command could not do its work. */
	public static final CommandResult FAILED = new CommandResult("FAILED");
	/** The command waits for data or for another command before it can finish. */
	public static final CommandResult PENDING = new CommandResult("PENDING");
	/** The command has started work that goes on after it returns. */
	public static final CommandResult STARTED = new CommandResult("STARTED");
	/** The command has built what it runs on; it has not run yet. */
	public static final CommandResult BUILT = new CommandResult("BUILT");

	private final String name;

	private CommandResult(String name) {
		this.name = name;
	}

	/**
	 * Whether the command is over (done or failed).
	 */
	public boolean isFinal() {
		return this == DONE || this == FAILED;
	}

	public String toString() {
		return name;
	}
}
