/*
 * Adds nothing to the base execute; its one difference from a plain command is that shouldFlush
 * returns true.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;

import java.io.IOException;

/**
 * Null operation.  Immediately flushes output.
 */
public class NoOpAckCommand extends BaseCommand {

	public NoOpAckCommand(RequestQueue flags) {
		super(flags);
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
	}
	
	@Override
	protected boolean shouldFlush() {
		// Constant, so it does not depend on arguments or session state.
		return true;
	}

}
