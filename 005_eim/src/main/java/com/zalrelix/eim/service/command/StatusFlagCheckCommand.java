/*
 * isOtherType and isSdhType compare arg 0 exactly and case-sensitively against their markers;
 * hasReply is overridden to return false.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;

import java.io.IOException;

/**
 * Reply carrying an OTH or SDH marker; flushes the session.
 */
public class StatusFlagCheckCommand extends BaseCommand {

	public StatusFlagCheckCommand(RequestQueue flags) {
		super(flags);
	}

	@Override
	protected boolean hasReply() {
		return false;
	}
	
	public boolean isOtherType() {
		// The literal is on the left, so a missing arg 0 makes both tests false instead of
		// throwing.
		return "OTH".equals(getArg(0));
	}
	
	public boolean isSdhType() {
		return "SDH".equals(getArg(0));
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		session.flush();
	}

}
