package qnext.external.services.develop.measure;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * CPU time of the current thread, for timing measurements; wall time where the JVM does not
 * measure thread CPU time.
 */
public class NativeCpuMeasure {
	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	/**
	 * CPU ticks (nanoseconds) of the current thread.
	 */
	public static long getCpuTick() {
		if (threads.isCurrentThreadCpuTimeSupported()) {
			return threads.getCurrentThreadCpuTime();
		}
		return System.nanoTime();
	}

	public static long currentTicksMillis() {
		return getCpuTick() / 1000000L;
	}
}
