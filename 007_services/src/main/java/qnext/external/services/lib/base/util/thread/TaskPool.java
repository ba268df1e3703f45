package qnext.external.services.lib.base.util.thread;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.base.util.thread.match.TaskMatcher;

/**
 * Runs queued tasks on a fixed number of daemon threads. A task of higher priority runs before
 * those of lower priority; among equal priorities tasks run in the order queued, except that a
 * task scheduled first goes ahead of them.
 */
public class TaskPool
{
	public static final int DEFAULT_PRIORITY = 0;

	private final LinkedList queue = new LinkedList(); // [Entry], highest priority first
	private final Thread[] workers;
	private boolean shutdown = false;

	private static class Entry
	{
		final Runnable task;
		final int priority;

		Entry(Runnable task, int priority)
		{
			this.task = task;
			this.priority = priority;
		}
	}

	public TaskPool(int threadCount, String name)
	{
		workers = new Thread[Math.max(1, threadCount)];
		for (int i = 0; i < workers.length; i++)
		{
			workers[i] = new Thread(new Runnable()
			{
				public void run()
				{
					work();
				}
			}, (1 == workers.length) ? name : name + " " + i);
			workers[i].setDaemon(true);
			workers[i].start();
		}
	}

	/**
	 * Queues the task at the default priority, behind the tasks already queued.
	 */
	public void addTask(Runnable task) throws TaskPoolException
	{
		scheduleTask(task, DEFAULT_PRIORITY, false);
	}

	public synchronized void scheduleTask(Runnable task, int priority, boolean first) throws TaskPoolException
	{
		if (shutdown)
			throw new TaskPoolException("Task pool is shut down");
		ListIterator i = queue.listIterator();
		while (i.hasNext())
		{
			Entry queued = (Entry) i.next();
			if (queued.priority < priority || (first && queued.priority == priority))
			{
				i.previous();
				break;
			}
		}
		i.add(new Entry(task, priority));
		notifyAll();
	}

	/**
	 * Takes the queued tasks that the matcher picks out of the queue; running tasks go on.
	 */
	public synchronized void removeTasks(TaskMatcher matcher)
	{
		for (Iterator i = queue.iterator(); i.hasNext();)
		{
			if (matcher.matches(((Entry) i.next()).task))
				i.remove();
		}
	}

	/**
	 * Drops the queued tasks and ends the threads once their running tasks are done.
	 */
	public synchronized void shutdown()
	{
		shutdown = true;
		queue.clear();
		notifyAll();
	}

	private synchronized Runnable next() throws InterruptedException
	{
		while (false == shutdown && queue.isEmpty())
			wait();
		return shutdown ? null : ((Entry) queue.removeFirst()).task;
	}

	private void work()
	{
		while (true)
		{
			Runnable task;
			try
			{
				task = next();
			}
			catch (InterruptedException e)
			{
				return;
			}
			if (null == task)
				return;
			try
			{
				task.run();
			}
			catch (RuntimeException e)
			{
				DebugLog.log(e, DebugLog.LogLevel.ERROR);
			}
		}
	}
}
