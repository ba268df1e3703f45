package qnext.external.services.common.sync;

/**
 * Tells the synchronized viewers that the synchronization has ended (the viewer in control has
 * gone): they give up following it, as on an ActivationCommand that is not active.
 */
public class SyncEvent extends ActivationCommand
{
	public SyncEvent()
	{
		super(false);
	}

	public String toString()
	{
		return "SyncEvent";
	}
}
