package com.zalrelix.commonutil.system;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLog;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The wrapper for all kind of system clocks.
 * <p>
 * 
 */
public abstract class Clock {

	/**
	 * The logging entity
	 * 
	 */
	private static final ILogger logger = CommonUtilLog.getLogger();
	private static final String TAG = "Sys";
	/**
	 * The marker - logger detects info level
	 * 
	 */
	private static final boolean infoEnabled = logger.canLogInfo(TAG);

	/**
	 * The marker - we need to log get time operation
	 * 
	 */
	private static final boolean logGetTime = infoEnabled;

	/**
	 * The registry of all created instances of clock
	 * 
	 */
	private static final Set<Clock> clocks = new HashSet<Clock>(4);

	/**
	 * Process start time in milliseconds
	 * 
	 */
	private static final long startTimeMillis;
	/**
	 * Process start time in nanoseconds
	 * 
	 */
	private static final long startTimeNanos;

	// static constructor//////////////////////////////////////////////
	static {
		final long timeMillisStart = System.currentTimeMillis();
		final long timeNanosStart = System.nanoTime();
		long timeUpSystem;

		{ // calculate up-time
			try {
				final RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();

				timeUpSystem = bean.getUptime();
			} catch (Throwable e) {
				logger.traceWarn(TAG, e);
				timeUpSystem = 0;
			}
		}
		// starting millis and nanos assigns to milliseconds and nanoseconds but corresponds to the
		// different epoch (0 time)
		startTimeMillis = timeMillisStart - timeUpSystem;
		startTimeNanos = timeNanosStart - timeUpSystem * 1000000;
		if (infoEnabled) {
			logger.traceInfo(TAG, "Initialize clock: start time " + startTimeMillis + " ms, "
					+ startTimeNanos + " ns, up-time=" + timeUpSystem + " ms");
		}
	}

	// classes//////////////////////////////////////////////
	/**
	 * Available system clock families
	 * 
	 * 
	 */
	public enum Unit {
		/* milliseconds */MilliSecond(TimeUnit.MILLISECONDS),
		/* nanoseconds */NanoSecond(TimeUnit.NANOSECONDS);

		// variables/////////////////////////////////////////////////
		/**
		 * The time unit corresponding for this value
		 * 
		 */
		private final TimeUnit timeUnit;

		// constructors/////////////////////////////////////////////////
		private Unit(final TimeUnit timeUnitInt) {
			this.timeUnit = timeUnitInt;
		}

		// methods/////////////////////////////////////////////////
		/**
		 * Converts time from current unit to given <tt>timeUnitDesired</tt>
		 * 
		 * @param timeStamp
		 *            time to convert
		 * @param timeUnitDesired
		 *            unit to which time should be converted
		 * @return converted time
		 * @throws NullPointerException
		 *             if <tt>timeUnitDesired</tt> is <code>null</code>
		 */
		public long toTimeUnit(final long timeStamp, final TimeUnit timeUnitDesired)
				throws NullPointerException {
			if (null == timeUnitDesired) {
				throw new NullPointerException("timeUnitDesired");
			}
			return timeUnitDesired.convert(timeStamp, this.timeUnit);
		}
	}

	// variables//////////////////////////////////////////////
	/**
	 * The reference time relative to which the current time returns
	 * 
	 */
	private final long timeReference;
	/**
	 * The used unit (family) of clock
	 * 
	 */
	private final Unit unit;

	// constructor//////////////////////////////////////////////
	private Clock(final Unit unitClock, final long timeReference) {
		this.unit = unitClock;
		this.timeReference = timeReference;
	}

	// methods//////////////////////////////////////////////
	/**
	 * Generate now time according to the allocated epoch
	 * 
	 * @return current time relative to epoch
	 */
	public abstract long getNow();

	/**
	 * Specifies whether this clock instance is relative to some certain event or not
	 * 
	 * @return <code>true</code> if this clock is relative to certain event
	 */
	public boolean isRelative() {
		return this.timeReference != 0;
	}

	/**
	 * Obtains reference time relative to which this clock calculates time
	 * 
	 * @return reference time stamp
	 * @see #getNow()
	 */
	public long getTimeReference() {
		return this.timeReference;
	}

	/**
	 * Obtains unit family which this clock belongs to
	 * 
	 * @return unit of this clock
	 * @see Unit
	 */
	public Unit getUnit() {
		return this.unit;
	}

	/**
	 * Defines is two clocks corresponds to each other or not
	 * 
	 * @param obj
	 *            clock to check corresponding
	 * @return <code>true</code> if the passed clock corresponds to this
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		Clock clock = (Clock) obj;

		if (timeReference != clock.timeReference) {
			return false;
		}
		if (unit != clock.unit) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = unit.hashCode();
		result = 31 * result + (int) (timeReference ^ (timeReference >>> 32));

		return result;
	}

	@Override
	public String toString() {
		return this.unit
				+ (this.isRelative() ? ", Reference time=" + this.timeReference : ", Absolute");
	}

	// statics////////////////////////////////////////////
	/**
	 * Obtains the start time of the process
	 * 
	 * @return process start time in milliseconds
	 */
	public static long getTimeStartProcess() {
		return startTimeMillis;
	}

	/**
	 * Obtains clock instance for the certain unit and specified relative epoch flag
	 * 
	 * @param unit
	 *            reference unit for clock class
	 * @param useRelative
	 *            set <code>true</code> to obtain clock maintaining process time
	 * @return instance of clock with given parameters
	 * @throws NullPointerException
	 *             if unit is <code>null</code>
	 * @see #getDef()
	 */
	public static final Clock getFor(final Unit unit, final boolean useRelative)
			throws NullPointerException {
		if (null == unit) {
			throw new NullPointerException("unit");
		}

		Clock clock = null;

		synchronized (clocks) {
			{
				for (Clock clockIter : clocks) {
					if (clockIter.unit == unit && clockIter.isRelative() == useRelative) {
						clock = clockIter;
						break;
					}
				}
			}
			if (null == clock) {
				switch (unit) {
				case MilliSecond:
					clock = new MilliSecondClock(useRelative);
					break;
				case NanoSecond:
					clock = new NanoSecondClock(useRelative);
					break;
				default:
					throw new IllegalStateException();
				}
				clocks.add(clock);
			}
		}
		if (infoEnabled) {
			logger.traceInfo(TAG, "Get clock: " + clock);
		}
		return clock;
	}

	/**
	 * The short-cut for obtaining the default clock type
	 * 
	 * @return absolute milliseconds clock
	 * @see #getFor(com.zalrelix.commonutil.system.Clock.Unit, boolean)
	 */
	public static final Clock getDef() {
		return getFor(Unit.MilliSecond, false);
	}

	// nested classes////////////////////////////////////////////////
	/**
	 * The descendant for system clock based on {@link System#nanoTime()}
	 * 
	 */
	private static final class NanoSecondClock extends Clock {
		private NanoSecondClock(final boolean useRelative) {
			super(Unit.NanoSecond, (useRelative ? startTimeNanos : 0));
		}

		@Override
		public long getNow() {
			final long timeNow = System.nanoTime() - super.timeReference;

			if (logGetTime) {
				logger.traceInfo(TAG, "Get time " + timeNow + " from " + this);
			}
			return timeNow;
		}

	}

	/**
	 * The descendant for system clock based on {@link System#currentTimeMillis()}
	 * 
	 */
	private static final class MilliSecondClock extends Clock {
		private MilliSecondClock(final boolean useRelative) {
			super(Unit.MilliSecond, (useRelative ? startTimeMillis : 0));
		}

		@Override
		public long getNow() {
			final long timeNow = System.currentTimeMillis() - super.timeReference;

			if (logGetTime) {
				logger.traceInfo(TAG, "Get time " + timeNow + " from " + this);
			}
			return timeNow;
		}
	}
}
