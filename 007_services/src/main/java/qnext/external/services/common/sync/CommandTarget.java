package qnext.external.services.common.sync;

/**
 * Receives the commands of a synchronized viewer, each on a channel (-1: no particular one).
 */
public interface CommandTarget
{
	public void receive(int channel, Command command);
}
