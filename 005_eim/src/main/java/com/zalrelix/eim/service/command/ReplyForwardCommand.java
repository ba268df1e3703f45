/*
 * After the base execute, passes the MsnSession's current Session object to its
 * OfflineMessageStore handler.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.handler.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;

import java.io.IOException;

/**
 * Hands the session's current {@link Session} to the handler, if there is one.
 */
public class ReplyForwardCommand extends BaseCommand {

	public ReplyForwardCommand(RequestQueue flags) {
		super(flags);
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		Session forwardSession = session.getSession();
		// With no current Session the handler is not touched and keeps whatever it held before.
		if (forwardSession != null) {
			((OfflineMessageStore) session.getHandler()).setSession(forwardSession);
		}
	}

}
