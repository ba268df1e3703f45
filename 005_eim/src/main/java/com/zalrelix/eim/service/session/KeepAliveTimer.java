/*
 * Drives two periodic liveness messages over one session. schedule reads the keep-alive, ping and
 * timer periods from client settings and registers a KeepAliveTask with the shared TaskExecutor
 * under the owner key. Before registering, it cancels whatever is already scheduled for that
 * owner. On each tick the task compares the current time with the last send times held in the
 * outer object and calls sendPing for each interval that has elapsed.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMIdentify;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.concurrent.TaskExecutor;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Initiates and maintains keepAlive-timer by ping to the server.
 *
 */
final class KeepAliveTimer {

	private static final boolean debug = SettingsFile.DEBUG_TIMER;

	private final ClientSettings properties;

	private final YimConnection session;

	private final EIMIdentify owner;

	/**
	 * Last send times in epoch milliseconds. Both start at construction, so the first ping and the
	 * first keep-alive each wait one full interval. They live in the outer object, so schedule
	 * does not reset them when it replaces the task.
	 */
	private long lastKeepAlive;

	private long lastPing;

	public KeepAliveTimer(final EIMIdentify owner, final ClientSettings properties,
		final YimConnection session) {
		// All three arguments are required; the owner is also the key under which the task is
		// scheduled and cancelled.
		if(null == owner)
			throw new NullPointerException("No owner uid");
		if(null == properties)
			throw new NullPointerException("properties");
		if(null == session)
			throw new NullPointerException("session");

		this.properties = properties;
		this.session = session;
		this.owner = owner;
		this.lastKeepAlive = this.lastPing = System.currentTimeMillis();
	}

	synchronized void schedule(final long defaultKeepAlive,
		final long defaultPing) {
		// Unshedule previous timer
		unschedule();

		// Get timeouts from preferences
		long keepAliveTicks = properties.getLongSetting(defaultKeepAlive,
			"EIMYimTimeoutKeepAlive", 15 * 1000L, 300 * 1000L);
		// For each interval, the setting key and two millisecond values (15 s and 5 min for
		// keep-alive, 1 min and 2 h for ping) are handed to getLongSetting together with the
		// caller's default.
		long pingTicks = properties.getLongSetting(defaultPing,
			"EIMYimTimeoutPing", 60 * 1000L, 2 * 60 * 60 * 1000L);
		// The timer period is read with no default or bounds. Each interval is in effect rounded
		// up to a multiple of it: with a keep-alive of 20000 ms and a timer of 15000 ms, sends
		// happen at 30000, 60000 and so on, 30000 ms apart.
		long timerTicks = properties.parseLong("EIMYimTimeoutTimer");

		if(debug)
			log("Shedule timer with KeepAlive=" + keepAliveTicks + " ms, Ping=" +
				pingTicks + " ms, Timer=" + timerTicks + " ms");
		// timerTicks is passed as both timing arguments of the executor call.
		TaskExecutor.getInstance().schedule(owner, new KeepAliveTask(keepAliveTicks,
			pingTicks), timerTicks, timerTicks, TimeUnit.MILLISECONDS);
	}

	synchronized void unschedule() {
		try {
			TaskExecutor.getInstance().cancel(owner, true);
			if(debug)
				log("Unshedule KeepAlive/Ping timer");
		} catch(Throwable tt) {
			// Failures while cancelling are logged and swallowed, so schedule still goes on to
			// register the new task.
			EIMLogger.getInstance().traceWarnError(LogModule.YIM, tt);
		}
	}

	private class KeepAliveTask implements Runnable {

		private final long keepAliveInterval;

		private final long pingInterval;

		public KeepAliveTask(final long keepAliveInterval, final long pingInterval) {
			this.keepAliveInterval = keepAliveInterval;
			this.pingInterval = pingInterval;
		}

		public void run() {
			try {
				// Any failure of a tick is logged here instead of propagating to the executor.
				tick();
			} catch(Throwable tt) {
				EIMLogger.getInstance().traceWarnError(LogModule.YIM, tt);
			}
		}

		private void tick() throws IOException {

			final long now = System.currentTimeMillis();

			// Ping is checked before keep-alive, so when both are due on one tick the ping goes
			// first. A send that throws leaves its timestamp unchanged, so it is retried on the
			// next tick. A failed ping also skips the keep-alive check for that tick.
			if(now - lastPing >= pingInterval) {
				session.sendPing(true);
				lastPing = now;
				if(debug)
					log("Sent Ping on " + EIMManagerDate.getInstance().formatDate(new Date(now)));
			}

			if(now - lastKeepAlive >= keepAliveInterval) {
				session.sendPing(false);
				lastKeepAlive = now;
				if(debug)
					log("Sent KeepAlive on " +
						EIMManagerDate.getInstance().formatDate(new Date(now)));
			}
		}
	}

	private static final void log(final String message) {
		EIMLogger.getInstance().traceInfo(LogModule.YIM_TIMER, message);
	}
}
