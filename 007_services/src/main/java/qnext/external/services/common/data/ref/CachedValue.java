package qnext.external.services.common.data.ref;

import java.lang.ref.WeakReference;

/**
 * Holds a value weakly, or also strongly while set strong, so that the value can be collected once
 * nothing else uses it and it is not held strong.
 */
public class CachedValue {
	private final WeakReference weak;
	private Object strong;

	public CachedValue(Object value) {
		weak = new WeakReference(value);
	}

	public synchronized void setStrong(boolean strong) {
		this.strong = strong ? weak.get() : null;
	}

	public synchronized Object get() {
		return (null != strong) ? strong : weak.get();
	}
}
