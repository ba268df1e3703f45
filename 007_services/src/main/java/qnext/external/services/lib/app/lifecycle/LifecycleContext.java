package qnext.external.services.lib.app.lifecycle;

/**
 * The steps a lifecycle runs its owner through; each answers the state it brought the owner to.
 */
public interface LifecycleContext {
	/** Once, before the first start. */
	public LifecycleState onCreate();

	public LifecycleState onStart();

	public LifecycleState onStop();
}
