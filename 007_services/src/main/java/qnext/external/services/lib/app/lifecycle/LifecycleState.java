package qnext.external.services.lib.app.lifecycle;

/**
 * The states a lifecycle passes: NEW, CREATED, STARTED, STOPPED (and STARTED again), DESTROYED.
 */
public final class LifecycleState {
	public static final LifecycleState NEW = new LifecycleState("NEW");
	public static final LifecycleState CREATED = new LifecycleState("CREATED");
	public static final LifecycleState STARTED = new LifecycleState("STARTED");
	public static final LifecycleState STOPPED = new LifecycleState("STOPPED");
	public static final LifecycleState DESTROYED = new LifecycleState("DESTROYED");

	private final String name;

	private LifecycleState(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
