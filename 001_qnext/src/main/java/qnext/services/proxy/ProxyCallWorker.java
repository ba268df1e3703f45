/*
 * Runs one PeerClient or PeerService method, chosen by a method id, on its own thread, so a caller
 * can bound how long it waits. execute starts the thread and then either returns at once or waits
 * on this object's monitor until run sets finished and calls notifyAll, or until the timeout
 * passes. The caller gets a Result holding the succeeded flag and the return value. For
 * CLIENT_INIT_SEARCH, a ZoneLinks callback is told when the call ends.
 */
package qnext.services.proxy;

import javax.swing.JPanel;

import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.user.PeerServiceDescriptor;
import qnext.client.zone.ZoneLinks;
import qnext.services.api.BroadcastNode;

/**
 * Each instance can run only once, because Thread.start throws if called a second time.
 */
public class ProxyCallWorker extends Thread {

	// the following define the methods available to call.
	//
	// PeerClient:

	public static final int CLIENT_INITIALIZE      = 0;
	/**
	 * Ids below 100 are PeerClient calls and ids from 100 up are PeerService calls. An id that no
	 * case in run handles leaves succeeded false.
	 */
	public static final int CLIENT_CLOSE           = 1;
	public static final int CLIENT_INIT_SEARCH     = 2;
	public static final int THREAD_INITIALIZED     = 3;
	public static final int THREAD_CLOSING         = 4;
	public static final int THREAD_FAILED          = 5;
	public static final int ZONE_ACTIVATE          = 6;
	public static final int ATTACH_CLIENT          = 7;
	public static final int DETACH_CLIENT          = 8;

	// PeerService:

	public static final int SERVICE_INITIALIZE     = 100;
	public static final int SERVICE_CLOSE          = 101;
	public static final int SERVICE_THREAD_ADDED   = 102;
	public static final int SERVICE_THREAD_REMOVED = 103;
	public static final int SERVICE_CONTENT_SEARCH = 104;
	public static final int SERVICE_DELETE         = 105;

	// internal fields.

	private int    methodId;
	/**
	 * This is the total time execute waits, not the time for each wait; 0 means no limit.
	 */
	private long   timeoutMillis;

	// parameter data.

	private Object arg1;
	/**
	 * run casts the arguments by method id: for example, THREAD_INITIALIZED needs arg1 to be a
	 * BroadcastNode, and SERVICE_THREAD_ADDED needs arg2 to be an Integer.
	 */
	private Object arg2;
	private Object arg3;

	// return value.

	private Object result = null;

	// has the method succeeded.

	private boolean succeeded = false;

	// object to call on.

	private PeerClient      client  = null;
	/**
	 * The constructor sets at most one of these three fields, which decides the name shown in
	 * execute's failure log.
	 */
	private PeerService     service = null;
	private PeerConfiguration configuration = null;

	// zone callback.

	private ZoneLinks zoneCallback = null;
	/**
	 * Handed back unchanged to searchCriteriaInitialized; PeerClientCalls passes its index here.
	 */
	private int       callbackArg  = 0;

	// wait forever.

	private static boolean waitForever = false;

	// call is completed.

	private boolean finished = false;

	// result class.

	public static class Result {

		// has the method succeeded.

		public boolean succeeded;

		// return object value.

		public Object value;

		// constructor.

		public Result (boolean succeeded, Object value) {
			this.succeeded = succeeded;
			this.value     = value;
		}
	}

	// constructor.

	public ProxyCallWorker (Object target, int methodId, long timeoutMillis,
				     Object arg1, Object arg2, Object arg3) {

		// The first matching type wins, so a target that is both a PeerClient and a PeerService is
		// treated as a client.
		if (target instanceof PeerClient)
			client = (PeerClient)target;
		else if (target instanceof PeerService)
			service = (PeerService)target;
		else if (target instanceof PeerConfiguration)
			configuration = (PeerConfiguration)target;
		this.methodId      = methodId;
		this.arg1          = arg1;
		this.arg2          = arg2;
		this.arg3          = arg3;
		this.timeoutMillis = timeoutMillis;

		// Putting the method id in the thread name helps pick out a stuck call in a thread dump.
		setName("Proxy call worker thread: " + methodId);
	}

	// constructors:

	public ProxyCallWorker (Object target, int methodId, long timeoutMillis,
				      Object arg1, Object arg2) {
		this(target, methodId, timeoutMillis, arg1, arg2, null);
	}
	public ProxyCallWorker (Object target, int methodId, long timeoutMillis,
				      Object arg1) {
		this(target, methodId, timeoutMillis, arg1, null, null);
	}
	public ProxyCallWorker (Object target, int methodId, long timeoutMillis) {
		this(target, methodId, timeoutMillis, null, null, null);
	}

	// used for CLIENT_INIT_SEARCH.

	public ProxyCallWorker (Object target, ZoneLinks callback, int callbackArg,
				     int methodId, long timeoutMillis) {

		this(target, methodId, timeoutMillis, null, null, null);
		zoneCallback = callback;
		this.callbackArg = callbackArg;
	}

	// set wait forever.

	public static void setWaitForever (boolean waitForever) {
		// This is static, so it affects the waits of every worker, including ones already running.
		ProxyCallWorker.waitForever = waitForever;
	}

	// start the call and, if processEvents is set, wait for the response.
	// returns null when not waiting.

	public synchronized Result execute (boolean processEvents) {

		// Because execute is synchronized, run's notifyAll cannot get the monitor until this
		// thread is inside wait, so a call that finishes early cannot lose its notification.
		start();

		// if we don't wait, then return:

		if (!processEvents)
			return null;

		// wait until the method has completed.

		try {
			// Each wait lasts at most one hour when waitForever is set, and the loop waits again
			// while the call is unfinished. Otherwise the wait ends once timeoutMillis has passed
			// in total. A timeout of 0 waits without limit.
			long start = System.currentTimeMillis();
			while (!finished) {
				// With timeoutMillis 10000 and 4000 ms gone, remaining is 6000, so the next wait
				// lasts at most 6000 ms. Once 10000 ms have gone, remaining is 0 or less and the
				// loop stops.
				long remaining = timeoutMillis - (System.currentTimeMillis() - start);
				if (!waitForever && timeoutMillis != 0 && remaining <= 0)
					break;
				// wait(0) blocks until notified, which gives the unlimited wait.
				wait(waitForever ? 1000 * 3600 : (timeoutMillis == 0 ? 0 : remaining));
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		// Reached when the call threw, timed out or is still running. On a timeout the worker
		// thread keeps running after this returns.
		if (!succeeded) {
			if (client != null) {
				System.err.println("Proxy client call failure:" +
						   "\n\tclient = " + client.getName() + "\n" +
							 "\tmethod id = " + methodId);
			}
			else if (service != null) {
				System.err.println("Proxy service call failure:" +
						   "\n\tservice = " + service.getName() + "\n" +
							 "\tmethod id = " + methodId);
			}
			else if (configuration != null) {
				System.err.println("Proxy config call failure:" +
						   "\n\tconfig = " + configuration.getName() + "\n" +
							"\tmethod id = " + methodId);
			}
		}
		// The Result copies the values as they are now, so a value the worker writes after a
		// timeout is not seen by the caller.
		return new Result(succeeded, result);
	}

	// alias for execute().

	public Result executeAndWait () {
		return execute(true);
	}

	// pause.

	private synchronized void pause (int timeout) {

		try { wait(timeout); } catch (InterruptedException ie) { }
	}

	// run the method.

	public void run () {

		// call the method.

		try {
			// Each case sets succeeded only after its call returns, so a throwing call or a bad
			// argument cast leaves it false.
			switch (methodId) {
				case CLIENT_INITIALIZE:
					// PeerClientCalls.initializeClient reads this result as a Boolean.
					result = client.initializeClient((BroadcastNode)arg1,
										(JPanel)arg2,
										(PeerServiceDescriptor)arg3);
					succeeded = true;
					break;

				case CLIENT_CLOSE:
					client.closeClient();
					succeeded = true;
					break;

				case CLIENT_INIT_SEARCH:
					client.initializeSearchCriteria();
					succeeded = true;
					break;

				case THREAD_INITIALIZED:
					client.threadInitialized((BroadcastNode)arg1, arg2);
					succeeded = true;
					break;

				case THREAD_CLOSING:
					client.threadClosing(arg1);
					succeeded = true;
					break;

				case THREAD_FAILED:
					client.threadFailed(arg1);
					succeeded = true;
					break;

				case ZONE_ACTIVATE:
					client.zoneActivate(((Boolean)arg1).booleanValue());
					succeeded = true;
					break;

				case ATTACH_CLIENT:
					client.attachingPeerClient((PeerClient)arg1);
					succeeded = true;
					break;

				case DETACH_CLIENT:
					client.detachingPeerClient((PeerClient)arg1);
					succeeded = true;
					break;

				case SERVICE_INITIALIZE:
					result = service.initializeService((String)arg1,
										(String)arg2);
					succeeded = true;
					break;

				case SERVICE_CLOSE:
					service.closeService();
					succeeded = true;
					break;

				case SERVICE_THREAD_ADDED:
					service.threadAdded((BroadcastNode)arg1, ((Integer)arg2).intValue());
					succeeded = true;
					break;

				case SERVICE_THREAD_REMOVED:
					service.threadRemoved((BroadcastNode)arg1, ((Integer)arg2).intValue());
					succeeded = true;
					break;

				case SERVICE_CONTENT_SEARCH:
					result = service.getContentSearchData();
					succeeded = true;
					break;

				case SERVICE_DELETE:
					service.deleteService();
					succeeded = true;
					break;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			// Setting finished in finally means a waiting caller is released even when the call
			// threw. The search callback also runs here, on the worker thread, whether or not the
			// call succeeded.
			finished = true;
			if (methodId == CLIENT_INIT_SEARCH && zoneCallback != null)
				zoneCallback.searchCriteriaInitialized(client, callbackArg);
		}
		// notifyAll needs the monitor, and it wakes the wait in execute.
		synchronized (this) {
			notifyAll();
		}
	}
}
