package qnext.external.services.common.data.test.probe;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import qnext.external.services.common.data.node.NodeCache;

/**
 * Lets a test reach the node trees of the running clients. A probe exists under its id only once
 * a test has created it; clients attach their trees to it while they are built and detach them
 * when they are destroyed.
 */
public class DataProbe {
	private static final Map probes = new HashMap();

	private final Map trees = new LinkedHashMap();

	/**
	 * Creates the probe of id, replacing any earlier one.
	 */
	public DataProbe(int id) {
		synchronized (probes) {
			probes.put(Integer.valueOf(id), this);
		}
	}

	/**
	 * The probe of id, or null when none was created.
	 */
	public static DataProbe get(int id) {
		synchronized (probes) {
			return (DataProbe) probes.get(Integer.valueOf(id));
		}
	}

	/**
	 * Attaches the node tree of client.
	 */
	public synchronized void attach(NodeCache tree, Object client) {
		trees.put(tree, client);
	}

	public synchronized void detach(NodeCache tree) {
		trees.remove(tree);
	}
}
