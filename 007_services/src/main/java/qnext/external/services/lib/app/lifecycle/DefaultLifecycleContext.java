package qnext.external.services.lib.app.lifecycle;

/**
 * Steps that only move to the next state; owners override the steps they take part in and end
 * with the call of this one.
 */
public class DefaultLifecycleContext implements LifecycleContext {
	private final BaseLifecycle lifecycle;

	public DefaultLifecycleContext(BaseLifecycle lifecycle) {
		this.lifecycle = lifecycle;
	}

	public BaseLifecycle getLifecycle() {
		return lifecycle;
	}

	public LifecycleState onCreate() {
		return LifecycleState.CREATED;
	}

	public LifecycleState onStart() {
		return LifecycleState.STARTED;
	}

	public LifecycleState onStop() {
		return LifecycleState.STOPPED;
	}
}
