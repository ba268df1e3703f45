/*
 * Maps TUIDs to node classes and builds nodes from them by reflection. createTuid and
 * createDefaultTuid get a TUID from a factory and record it against the node's class in
 * TuidRegistry's shared map, and createNodeAs, isClassFor, getTuidClassMap and findTuidByValue
 * read from that map. The registry accepts each TUID and each class once, so a class must be
 * registered before its TUID can be turned back into a node.
 */
package qnext.external.services.common.data.node;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import qnext.external.services.common.AppConfig;
import qnext.external.services.common.TuidConfig;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.Tuid.TuidFactory;
import qnext.external.services.common.data.Tuid.TuidSequence;
import qnext.external.services.common.data.types.NodeTypeA;
import qnext.external.services.common.data.types.NodeTypeB;
import qnext.external.services.develop.debug.DebugLog;

/**
 * Used to create node.
 * Also registers the TUID of each node class.
 * 
 */
public class NodeFactory extends Object {
	private static final boolean debugEnabled = false;
	protected static final boolean logEnabled = AppConfig.LOG_ENABLED;

	static {
		// Create one instance of each node class so that the classes get loaded.
		new NodeCache();
		// The instances are built with an all-null NodeContext and then discarded; only the
		// effects of construction matter.
		new RootNode(new NodeContext(null, null, null, null));
		new SearchResultsNode(new NodeContext(null, null, null, null));
		new NodeTypeB();
		new NodeTypeA();
	}

	public static synchronized Tuid createTuid(AbstractNode node,
			TuidSequence seq, TuidConfig tuidConfig) {
		TuidFactory factory = tuidConfig.getTuidFactory();
		// The shared default factory is refused here; createDefaultTuid is the path that uses it.
		if (factory.equals(Tuid.getFactory()))
			throw new IllegalArgumentException(
					"Cannot use default TUID generator");
		return createTuidWith(node, seq, factory);
	}

	public static synchronized Tuid createDefaultTuid(AbstractNode node,
			TuidSequence seq) {
		return createTuidWith(node, seq, Tuid.getFactory());
	}

	private static synchronized Tuid createTuidWith(AbstractNode node,
			TuidSequence seq, TuidFactory factory) {
		Tuid tuid;
		// The TUID is created before registration, and registerTuid throws
		// IllegalArgumentException when this TUID or this node's class is already mapped, so each
		// class ends up with at most one registered TUID.
		tuid = factory.create(node, seq);
		TuidRegistry.registerTuid(node.getClass(), tuid);

		return tuid;
	}

	////////////////////////////////////////////////////////////////

	public static AbstractNode createNodeAs(Tuid tuid, NodeContext context) {
		return TuidRegistry.newNodeInstance(tuid, context);
	}

	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////

	public static boolean isClassFor(Class c, Tuid tuid) {
		Class tc = TuidRegistry.getClassForTuid(tuid);
		// True when the class registered for the TUID is c or a subtype of c.
		return c.isAssignableFrom(tc);
	}
	////////////////////////////////////////////////////////////////

	public static HashMap getTuidClassMap() {
		// Returns a copy taken under the map lock; later registrations do not show up in it.
		return TuidRegistry.copyTuidClassMap();
	}

	////////////////////////////////////////////////////////////////

	public static Tuid findTuidByValue(int v) {
		return TuidRegistry.findTuid(v);
	}

	protected static final class TuidRegistry extends Object {

		/**
		 * TUID to node class; every read and write locks this map.
		 */
		private static final HashMap tuidClassMap = new HashMap();

		////////////////////////////////////////////////////////////////

		private static final Class[] ctorArgTypes = { (new NodeContext(null,
				null, null, null)).getClass() };

		////////////////////////////////////////////////////////////////

		public static Class getClassForTuid(Tuid tuid) {
			Class tc;
			synchronized (tuidClassMap) {
				tc = (Class) tuidClassMap.get(tuid);
			}
			return tc;
		}

		////////////////////////////////////////////////////////////////

		private static final HashMap copyTuidClassMap() {
			HashMap map;
			synchronized (tuidClassMap) {
				map = new HashMap(tuidClassMap);
			}
			return map;
		}

		////////////////////////////////////////////////////////////////

		private static final Tuid findTuid(int v) {
			Tuid retval = null;

			synchronized (tuidClassMap) {
				Set s = tuidClassMap.keySet();
				Iterator i = s.iterator();

				while (i.hasNext()) {
					Tuid t = (Tuid) i.next();
					// Linear scan comparing intValue; returns null when no registered TUID
					// matches.
					if (t.intValue() == v) {
						retval = t;
						break;
					}
				}
			}

			return retval;
		}

		////////////////////////////////////////////////////////////////

		public static void registerTuid(Class dClass, Tuid tuid) {
			synchronized (tuidClassMap) {
				// Both the TUID and the class must be new to the map before the pair is stored.
				if (true == tuidClassMap.containsKey(tuid))
					throw new IllegalArgumentException("tuid = " + tuid
							+ " has been added");

				if (true == tuidClassMap.containsValue(dClass))
					throw new IllegalArgumentException("Class "
							+ dClass.getName() + " has been added");

				tuidClassMap.put(tuid, dClass);
			}

			if (logEnabled)
				DebugLog.log("+++ Add TUID " + tuid + " -> " + dClass);
		}

		////////////////////////////////////////////////////////////////

		public static AbstractNode newNodeInstance(Tuid tuid, NodeContext context) {
			Class c = getClassForTuid(tuid);
			// An unknown TUID is logged, after which the reflective call fails; that failure, like
			// any constructor or access failure, is printed and turned into a null return.
			if (c == null) {
				DebugLog.logError("Tuid class " + tuid + " does not exist.");
			}
			try {
				Constructor ctor = c.getConstructor(ctorArgTypes);
				Object[] paramValues = { context };
				return (AbstractNode) ctor.newInstance(paramValues);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}

}
