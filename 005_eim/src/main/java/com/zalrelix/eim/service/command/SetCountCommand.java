/*
 * Parses arg 1 as a count and sets it on the CountHandler held by the CallCommand action behind
 * this reply.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.handler.CountHandler;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.CallCommand;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Updates the count on the handler of the originating call.
 */
public class SetCountCommand extends BaseCommand {

	public SetCountCommand(RequestQueue flags) {
		super(flags);
	}

	public int getSize() {
		return IdValidator.parseId(getArg(1));
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		// Requires the action to be a CallCommand; any other action makes the cast fail.
		CountHandler sessionHandler = ((CallCommand) getAction()).getSession();
		// A call without a handler is skipped and no count is set.
		if (sessionHandler != null) {
			sessionHandler.setCount(getSize());
		}
	}

}
