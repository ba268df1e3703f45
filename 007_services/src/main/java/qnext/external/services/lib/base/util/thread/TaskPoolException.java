package qnext.external.services.lib.base.util.thread;

/**
 * A task pool refused a task: it has been shut down.
 */
public class TaskPoolException extends Exception
{
	public TaskPoolException(String message)
	{
		super(message);
	}
}
