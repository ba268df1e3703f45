package qnext.external.services.lib.command.core;

/**
 * The command that an Event hands out to run its work, and the filter (stage of a data chain)
 * that the command runs on.
 */
public interface CommandFactory {
	/**
	 * The filter the command takes its input from, or null when it needs none.
	 */
	public Filter getFilter();

	public CommandResult execute();
}
