/*
 * Tests EventRouter with Work events whose handler counts its creations and runs and returns a
 * fixed CommandResult, and whose filter counts attach and detach calls. The router reports PENDING
 * while a command waits and FAILED once one fails, and a router with no handlers reports DONE.
 */
package qnext.external.services.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.command.core.Filter;

public class CommonEventRouterTest {

	/**
	 * Counts attach and detach calls so the test can see which filters the router leaves attached.
	 */
	static class CountingFilter implements Filter {
		int attached, detached;

		public void attach() {
			attached++;
		}

		public void detach() {
			detached++;
		}

		public void release() {
		}
	}

	static class Work extends Event {
		final CountingFilter filter = new CountingFilter();
		final CommandResult outcome;
		int created, runs;

		Work(CommandResult outcome) {
			this.outcome = outcome;
		}

		/**
		 * Counts creations so the test can show that the handler is made once, even across two
		 * getResult calls.
		 */
		protected CommandFactory createHandler() {
			created++;
			return new CommandFactory() {
				public Filter getFilter() {
					return filter;
				}

				public CommandResult execute() {
					runs++;
					return outcome;
				}
			};
		}
	}

	@Test
	public void routesEachEventOnceThroughTheFilterOfItsCommand() {
		EventRouter router = new EventRouter();
		Work done = new Work(CommandResult.DONE);
		Work waiting = new Work(CommandResult.PENDING);
		router.addHandler(done);
		router.addHandler(waiting);

		// Called twice, yet each command still runs once, so a repeated result does not run the
		// commands again.
		assertSame(CommandResult.PENDING, router.getResult());
		assertSame(CommandResult.PENDING, router.getResult());
		assertEquals(1, done.runs);
		assertEquals(1, waiting.runs);
		assertEquals(1, done.created);
		// a finished command lets go of its filter, a waiting one keeps it attached
		assertEquals(1, done.filter.attached);
		assertEquals(1, done.filter.detached);
		assertEquals(1, waiting.filter.attached);
		assertEquals(0, waiting.filter.detached);
	}

	@Test
	public void oneFailedCommandFailsTheWhole() {
		EventRouter router = new EventRouter();
		assertSame(CommandResult.DONE, router.getResult());
		router.addHandler(new Work(CommandResult.DONE));
		router.addHandler(new Work(CommandResult.FAILED));
		router.addHandler(new Work(CommandResult.PENDING));
		assertSame(CommandResult.FAILED, router.getResult());
	}
}
