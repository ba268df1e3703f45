package qnext.external.services.lib.util.core.dispose;

import java.util.Collection;
import java.util.Map;

/**
 * Releases objects: a Disposable is destroyed, and the items of an array, a Collection or the
 * values of a Map are released in turn. Anything else, and null, is left alone.
 */
public class Disposer {
	public static void dispose(Object object) {
		if (object instanceof Disposable) {
			((Disposable) object).destroy();
		} else if (object instanceof Object[]) {
			Object[] items = (Object[]) object;
			for (int i = 0; i < items.length; i++) {
				dispose(items[i]);
			}
		} else if (object instanceof Map) {
			dispose(((Map) object).values().toArray());
		} else if (object instanceof Collection) {
			dispose(((Collection) object).toArray());
		}
	}

	public static void disposeAll(Object[] objects) {
		dispose(objects);
	}

	public static void destroyAll(Object[] objects) {
		dispose(objects);
	}

	/**
	 * Free memory of the Java heap, in megabytes.
	 */
	public static long freeMemoryMb() {
		return Runtime.getRuntime().freeMemory() / (1024 * 1024);
	}
}
