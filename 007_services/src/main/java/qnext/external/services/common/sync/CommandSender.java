package qnext.external.services.common.sync;

/**
 * Sends the commands of one viewer to the synchronized viewers through its destination. The
 * viewer that has taken control sends its view as it changes (isReady); taking or giving up
 * control is itself sent, as an ActivationCommand.
 */
public class CommandSender
{
	private final CommandTarget destination;
	private volatile boolean takeControl = false;

	public CommandSender(CommandTarget destination)
	{
		this.destination = destination;
	}

	/** Whether there are synchronized viewers to send to. */
	public boolean isConnected()
	{
		return null != destination;
	}

	/** Whether changes of the view are sent: connected and in control. */
	public boolean isReady()
	{
		return isConnected() && takeControl;
	}

	public boolean isTakeControl()
	{
		return takeControl;
	}

	public void setTakeControl(boolean control)
	{
		takeControl = control;
		send(-1, new ActivationCommand(control));
	}

	/** Selects (or unselects) the photo at index in the synchronized viewers. */
	public void sendFlag(int index, boolean selected)
	{
		send(index, new SelectionCommand(index, selected));
	}

	/**
	 * Hands the command to the destination; without one it is dropped, and so is a view change of
	 * a viewer that has not taken control (a follower applying what it gets sends nothing back).
	 */
	protected void send(int channel, Command command)
	{
		if (isConnected() && (takeControl || command instanceof ActivationCommand))
		{
			destination.receive(channel, command);
		}
	}
}
