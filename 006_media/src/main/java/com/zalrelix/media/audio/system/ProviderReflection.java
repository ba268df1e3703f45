package com.zalrelix.media.audio.system;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.sun.media.sound.JDK13Services;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Finds JDK13Services methods by name and parameter type at run time, so either a String or a
 * Class form of getProviders can be used.
 */
class ProviderReflection {

	/** The public methods of {@link JDK13Services}. */
	private static Method[] providerMethods;

	private static final int NO_INDEX = -1;

	/** The methods index of getProviders. */
	private static int providersIndex = NO_INDEX;

	/** The methods index of getDefaultProviderClassName. */
	private static int defaultClassNameIndex = NO_INDEX;

	/** The methods index of getDefaultInstanceName. */
	private static int defaultInstanceNameIndex = NO_INDEX;

	/** Whether the found getProviders method takes a Class instead of a class name. */
	private static boolean providersTakeClass = false;

	/**
	 * Build the cache of the methods to call through the Java Reflection API.
	 */
	static synchronized void initMethods() {
		// Scans only once; the synchronized method lets concurrent first calls share one scan.
		if (null != providerMethods) {
			return;
		}
		providerMethods = JDK13Services.class.getMethods();
		for (int i = 0; i < providerMethods.length; i++) {
			final Method me = providerMethods[i];
			final String name = me.getName();
			final Class[] pTypes = me.getParameterTypes();
			// The String form of getProviders wins. A Class form is kept only
			// until a String form appears.
			if (name.equals("getProviders") && pTypes.length == 1) {
				if (pTypes[0].equals(String.class)) {
					providersIndex = i;
					providersTakeClass = false;
					continue; // prefer this method
				}
				if (pTypes[0].equals(Class.class) && NO_INDEX == providersIndex) {
					providersIndex = i;
					providersTakeClass = true;
					continue;
				}
			}
			if (pTypes.length == 1 && pTypes[0].equals(Class.class)) {
				if (name.equals("getDefaultProviderClassName")) {
					defaultClassNameIndex = i;
					continue;
				}
				if (name.equals("getDefaultInstanceName")) {
					defaultInstanceNameIndex = i;
					continue;
				}
			}
		}
	}

	private static final Object invokeProviderMethod(int methodIndex, Class providerClass) {
		Object r = null;
		// NO_INDEX means the method wasn't found, so null is returned without a call. Any
		// exception from the call is logged and also yields null.
		if (NO_INDEX != methodIndex) {
			try {
				// A null receiver is passed because these JDK13Services methods are called as
				// static methods.
				r = providerMethods[methodIndex].invoke(null, new Object[] {providerClass});
			}
			catch (final Exception ignore) {
				AudioLogger.traceErr("AudioSystem", ignore);
			}
		}
		return r;
	}

	/**
	 * Get providers via call of a {@link JDK13Services} method, passing either
	 * the class or its name, depending on the method found.
	 * @param providerClass the provider type
	 * @return the providers, or null if none could be obtained
	 */
	static final List getProviders(Class providerClass) {
		List l = null;
		// This is true only when the Class form was the one found, so providersIndex is set in
		// that case.
		if (providersTakeClass) {
			l = (List) invokeProviderMethod(providersIndex, providerClass);
		}
		else if (NO_INDEX != providersIndex) {
			try {
				// The String form takes the provider type's fully qualified class name.
				final Object[] args = {providerClass.getName()};
				l = (List) providerMethods[providersIndex].invoke(null, args);
			}
			catch (final Exception ignore) {
				AudioLogger.traceErr("AudioSystem", ignore);
			}
		}
		return l;
	}

	/**
	 * Get the default class name via call of a {@link JDK13Services} method.
	 * @param providerClass
	 * @return String
	 */
	static String getDefaultProviderClassName(Class providerClass) {
		return (String) invokeProviderMethod(defaultClassNameIndex, providerClass);
	}

	/**
	 * Get the default instance name via call of a {@link JDK13Services} method.
	 * @param providerClass
	 * @return String
	 */
	static String getDefaultInstanceName(Class providerClass) {
		return (String) invokeProviderMethod(defaultInstanceNameIndex, providerClass);
	}

}
