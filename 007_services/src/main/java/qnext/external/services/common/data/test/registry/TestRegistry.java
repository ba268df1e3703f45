package qnext.external.services.common.data.test.registry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import qnext.external.services.common.data.send.Sender;

/**
 * Lets a test reach the live node trees of the running services. A registry exists under its id
 * only once a test has created it; services register their trees with it while they are built.
 */
public class TestRegistry {
	private static final Map registries = new HashMap();

	private final Map services = new LinkedHashMap();

	/**
	 * Creates the registry of id, replacing any earlier one.
	 */
	public TestRegistry(int id) {
		synchronized (registries) {
			registries.put(Integer.valueOf(id), this);
		}
	}

	/**
	 * The registry of id, or null when none was created.
	 */
	public static TestRegistry get(int id) {
		synchronized (registries) {
			return (TestRegistry) registries.get(Integer.valueOf(id));
		}
	}

	public synchronized void register(Sender tree, Object service) {
		services.put(tree, service);
	}

	public synchronized void unregister(Sender tree) {
		services.remove(tree);
	}
}
