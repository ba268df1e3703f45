package qnext.external.services.lib.base.util.thread.match;

/**
 * Picks the queued tasks of a task pool that are to be taken out.
 */
public interface TaskMatcher
{
	public boolean matches(Object task);
}
