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

	/**
	 * A valid value is still in use and is held strongly; an invalid one may be collected.
	 */
	public void setValid(boolean valid) {
		setStrong(valid);
	}

	/**
	 * A value removable at clear is held only weakly, so it goes once nothing else uses it.
	 */
	public void setRemoveAtClear(boolean removable) {
		setStrong(!removable);
	}

	public synchronized Object get() {
		return (null != strong) ? strong : weak.get();
	}
}
