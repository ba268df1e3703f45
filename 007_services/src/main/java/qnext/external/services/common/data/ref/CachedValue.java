package qnext.external.services.common.data.ref;

import java.lang.ref.WeakReference;

/**
 * Holds a value weakly, or also strongly while set strong, so that the value can be collected once
 * nothing else uses it and it is not held strong. It is a Reference, as the caches that keep it
 * (the zoom view's tiles) read it.
 */
public class CachedValue extends WeakReference {
	private Object strong;

	public CachedValue(Object value) {
		super(value);
	}

	public synchronized void setStrong(boolean strong) {
		this.strong = strong ? super.get() : null;
	}

	/**
	 * A valid value is still in use and is held strongly; an invalid one may be collected.
	 */
	public void setValid(boolean valid) {
		setStrong(valid);
	}

	/**
	 * A value removable at clear is still in use and held strongly until its holder clears it (as
	 * RoiImageView holds its image root and tile buffer while tiles are awaited, which map by the
	 * root); one not removable at clear may be collected once nothing else uses it.
	 */
	public void setRemoveAtClear(boolean removable) {
		setStrong(removable);
	}

	public synchronized Object get() {
		return (null != strong) ? strong : super.get();
	}
}
