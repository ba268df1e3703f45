package qnext.external.services.common.sync;

/**
 * Tells the synchronized viewers that another viewer has taken control (active) or given it up.
 */
public class ActivationCommand implements Command
{
	private final boolean active;

	public ActivationCommand(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	public String toString()
	{
		return "ActivationCommand[" + active + "]";
	}
}
