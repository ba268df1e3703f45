package qnext.external.services.common.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * The synchronization of the viewers of one client thread: the commands a viewer sends to it
 * (as the destination of its CommandSender) are handed to every registered viewer.
 */
public class SynchronizableManager implements CommandTarget
{
	private final int clientThreadId;
	private final List targets = new ArrayList();

	public SynchronizableManager(int clientThreadId)
	{
		this.clientThreadId = clientThreadId;
	}

	/**
	 * Adds a viewer (such as a SynchronizeProcessor) that applies the commands.
	 */
	public synchronized void register(CommandTarget target)
	{
		if (null != target && false == targets.contains(target))
		{
			targets.add(target);
		}
	}

	public synchronized void unregister(CommandTarget target)
	{
		targets.remove(target);
	}

	/**
	 * Hands the command to the registered viewers, in the order they registered.
	 */
	public void receive(int channel, Command command)
	{
		handOn(channel, command, null);
	}

	/**
	 * Hands the command to the registered viewers on no particular channel.
	 */
	public void dispatch(Command command)
	{
		handOn(-1, command, null);
	}

	/**
	 * Hands the command that came from one of the registered viewers to the others.
	 */
	public void dispatch(Command command, CommandTarget from)
	{
		handOn(-1, command, from);
	}

	private void handOn(int channel, Command command, CommandTarget from)
	{
		Object[] current;
		synchronized (this)
		{
			current = targets.toArray();
		}
		for (int i = 0; i < current.length; i++)
		{
			if (current[i] != from)
			{
				((CommandTarget) current[i]).receive(channel, command);
			}
		}
	}
}
