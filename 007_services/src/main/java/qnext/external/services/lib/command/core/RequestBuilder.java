package qnext.external.services.lib.command.core;

import java.util.ArrayList;
import java.util.List;

import qnext.external.services.develop.debug.DebugLog;

/**
 * The environment that a request is built in: the objects added to it (APIs, data sources,
 * settings), looked up by their type.
 */
public class RequestBuilder {
	private final List components = new ArrayList();

	/**
	 * Adds an object to the environment; null is ignored.
	 */
	public synchronized void add(Object component) {
		if (null != component) {
			components.add(component);
		}
	}

	/**
	 * The first object added that is of the type, or null.
	 */
	public synchronized Object get(Class type) {
		for (int i = 0; i < components.size(); i++) {
			Object component = components.get(i);
			if (type.isInstance(component)) {
				return component;
			}
		}
		return null;
	}

	public Object lookup(Class type) {
		return get(type);
	}

	/**
	 * As get, typed.
	 */
	public <T> T resolve(Class<T> type) {
		return type.cast(get(type));
	}

	/**
	 * Logs the objects of the environment, by class.
	 */
	public void dumpEnvironment() {
		Object[] all;
		synchronized (this) {
			all = components.toArray();
		}
		for (int i = 0; i < all.length; i++) {
			DebugLog.log("  " + i + ": " + all[i].getClass().getName(), DebugLog.LogLevel.INFO, false);
		}
	}
}
