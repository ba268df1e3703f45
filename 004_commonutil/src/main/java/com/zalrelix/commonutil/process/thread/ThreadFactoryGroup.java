package com.zalrelix.commonutil.process.thread;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLog;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The entity for creating a handful of threads that contained in the single {@link ThreadGroup},
 * 
 */
public class ThreadFactoryGroup implements ThreadFactory {

	private static final ILogger logger = CommonUtilLog.getLogger();

	/**
	 * The factory tag for creating a {@link ThreadGroup} instance for the newly created thread pools
	 * 
	 */
	private final static AtomicInteger poolNumber = new AtomicInteger(1);

	// variables/////////////////////////////////////////////////
	/**
	 * The thread group of all abtained threads from this factory
	 * 
	 */
	private final ThreadGroup group;
	/**
	 * The monotonically increasing identifier for newly created thread
	 * 
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	/**
	 * The prefix of thread name
	 * 
	 */
	private final String namePrefix;

	/**
	 * Default priority of the newly created thread
	 * 
	 */
	protected final int priorityDefault;

	// constructors/////////////////////////////////////////////////
	public ThreadFactoryGroup(final String strNameGroup) {
		this(strNameGroup, Thread.NORM_PRIORITY);
	}

	public ThreadFactoryGroup(final String strGrpName, final int priority) {
		this(strGrpName, null, priority);
	}

	public ThreadFactoryGroup(final String strGrpName, final String strThreadGame,
			final int priority) {
		this(new ThreadGroup(strGrpName), strThreadGame, priority);
	}

	/**
	 * Creates the new instance of factory with initially assigned thread group
	 * 
	 * @param groupInit
	 *            thread group for the threads this factory obtains (may be <code>null</code>, then
	 *            the group of the security manager or of the current thread is used)
	 * @param strNamePrefix
	 *            prefix of each thread name
	 * @param priorityThread
	 *            priority with which threads should be created
	 * @see #newThread(Runnable) usage of <tt>strNamePrefix</tt>
	 */
	public ThreadFactoryGroup(final ThreadGroup groupInit, final String strNamePrefix,
			final int priorityThread) {
		final int poolId = poolNumber.getAndIncrement();
		SecurityManager securityManager;

		{ // obtain root thread group
			if (null != groupInit) {
				securityManager = null;
				group = groupInit;
			} else {
				securityManager = System.getSecurityManager();
				group =
						securityManager != null ? securityManager.getThreadGroup() : Thread
								.currentThread().getThreadGroup();
			}
		}
		namePrefix =
				group.getName() + " pool-" + poolId + "; thread "
						+ (null == strNamePrefix ? "" : strNamePrefix + ' ');
		this.priorityDefault = priorityThread;
	}

	/**
	 * Creates a new thread
	 * 
	 * @param runnable
	 *            producer that will run in the new thread
	 * @return created thread
	 */
	@Override
	public final Thread newThread(final Runnable runnable) {
		final int idThread;
		final String strNameThread;
		final Thread thread;

		idThread = threadNumber.getAndIncrement();
		strNameThread = constructNameNewThread(idThread);
		if (null == strNameThread) {
			logger.traceWarn("Process", "Creates thread with empty ", true);
			thread = createThread(group, runnable, namePrefix + idThread);
		} else {
			thread = createThread(group, runnable, strNameThread);
		}
		if (null == thread) {
			throw new NullPointerException("null created thread");
		}
		setNewThreadProperties(thread);

		return thread;
	}

	/**
	 * Creates a new thread in the given group
	 * 
	 * @param group
	 *            thread group of the new thread
	 * @param runnable
	 *            producer that will run in the new thread
	 * @param strName
	 *            name of the new thread
	 * @return created thread
	 */
	protected Thread createThread(final ThreadGroup group, Runnable runnable, String strName) {
		return new Thread(group, runnable, strName);
	}

	/**
	 * Constructs name to assign to a new thread
	 * 
	 * @param idThread
	 *            identifier of new thread
	 * @return constructed name or <code>null</code> if the default name should be assigned
	 */
	protected String constructNameNewThread(final int idThread) {
		final String strNameThread;

		strNameThread = namePrefix + (idThread);

		return strNameThread;
	}

	/**
	 * sets properties to the fresh created thread
	 * 
	 * @param thread
	 *            thread to set properties
	 */
	protected void setNewThreadProperties(final Thread thread) {
		{ // set thread priority
			if (thread.getPriority() != priorityDefault) {
				thread.setPriority(priorityDefault);
			}
		}
	}

	// Object//////////////////////////////////////////////
	@Override
	public String toString() {
		return "group=" + group + ", total created=" + (threadNumber.get() - 1);
	}
}
