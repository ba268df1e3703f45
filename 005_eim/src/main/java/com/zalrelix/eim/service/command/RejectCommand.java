/*
 * Runs the base execute and then throws CommandRejectedException carrying this command, so execute
 * never returns normally and every caller sees the error.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.error.CommandRejectedException;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;

import java.io.IOException;

/**
 * Always rejects, raising an exception.
 */
public class RejectCommand extends BaseCommand {

	public RejectCommand(RequestQueue flags) {
		super(flags);
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		throw new CommandRejectedException(this);
	}

}
