package qnext.external.services.lib.app.lifecycle;

import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.Dispatcher;
import qnext.external.services.lib.command.core.RequestBuilder;

/**
 * A lifecycle that runs the steps of the context createPanelContext gives: onCreate on the first
 * start, onStart on each start (after onStop when already started), onStop on stop and on
 * destroy, which also disconnects the components of its context. The steps run one at a time, but outside the part's shared lock, so that a step may
 * wait for the event thread.
 */
public abstract class BaseLifecycle implements Lifecycle {
	private final Object lock = new Object();
	private final Object stepLock = new Object();
	private final Dispatcher commandRouter = new Dispatcher();
	private Context context = new Context();
	private LifecycleContext steps;
	private LifecycleState state = LifecycleState.NEW;

	protected abstract LifecycleContext createPanelContext();

	public synchronized LifecycleState getState() {
		return state;
	}

	private synchronized void setState(LifecycleState state) {
		this.state = state;
	}

	public void start() {
		synchronized (stepLock) {
			if (LifecycleState.DESTROYED == getState()) {
				return;
			}
			if (null == steps) {
				steps = createPanelContext();
			}
			if (LifecycleState.NEW == getState()) {
				setState(steps.onCreate());
			}
			if (LifecycleState.STARTED == getState()) {
				setState(steps.onStop());
			}
			setState(steps.onStart());
		}
	}

	public void stop() {
		synchronized (stepLock) {
			if (LifecycleState.STARTED == getState()) {
				setState(steps.onStop());
			}
		}
	}

	/**
	 * Stops the part and disconnects its components; a destroyed lifecycle starts no more.
	 */
	public void destroy() {
		synchronized (stepLock) {
			if (LifecycleState.DESTROYED == getState()) {
				return;
			}
			stop();
			setState(LifecycleState.DESTROYED);
		}
		getBinder().destroy();
	}

	public synchronized Context getContext() {
		return context;
	}

	public synchronized void setContext(Context context) {
		this.context = context;
	}

	public RequestBuilder getRequestBuilder() {
		return getContext().getBuilder();
	}

	/** The binder of the context. */
	public CommandBinder getBinder() {
		return getContext().getBinding();
	}

	public Dispatcher getCommandRouter() {
		return commandRouter;
	}

	public Object getLock() {
		return lock;
	}
}
