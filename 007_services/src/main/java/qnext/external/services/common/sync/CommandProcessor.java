package qnext.external.services.common.sync;

/**
 * A command target that applies each command it receives, whatever its channel.
 */
public abstract class CommandProcessor implements CommandTarget
{
	public void receive(int channel, Command command)
	{
		process(command);
	}

	protected abstract void process(Command cmd);
}
