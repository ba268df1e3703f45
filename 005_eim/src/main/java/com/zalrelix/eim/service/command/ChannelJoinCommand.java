/*
 * Reads its arguments by position: arg 0 is a kind marker, arg 1 a host:port pair and arg 3 a tag.
 * For the SB kind, execute takes the target conference id and sandbox flag from the
 * TransferCommand action and passes them with the address and tag to the handler's openChannel.
 * For any other kind it joins the address and then flushes.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.handler.ChannelHandler;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.TransferCommand;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Redirects the session to another server; for an SB transfer, opens a channel there.
 */
public class ChannelJoinCommand extends BaseCommand {

	public ChannelJoinCommand(RequestQueue flags) {
		super(flags);
	}

	public boolean isSingleBuddy() {
		// The literal is on the left, so a missing arg 0 gives false and takes the reconnect path.
		return "SB".equals(getArg(0));
	}

	public String getHost() {
		String profileAddress = getArg(1);
		// Arg 1 must contain a colon; the host is everything before the first one, e.g.
		// "host:1863" yields "host".
		return profileAddress.substring(0, profileAddress.indexOf(":"));
	}

	public int getPort() {
		String profileAddress = getArg(1);
		// The port is the text after the first colon, e.g. "host:1863" gives "1863", converted by
		// IdValidator.parseId.
		return IdValidator.parseId(profileAddress.substring(profileAddress.indexOf(":") + 1));
	}

	public String getTag() {
		return getArg(3);
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		if (isSingleBuddy()) {
			// Open a channel to the given server
			ConferenceUid channelUid = ((TransferCommand) getAction()).getTargetSession();
			// Both values come from the action, so an SB reply needs its action to be a
			// TransferCommand or the cast fails.
			boolean lockdown = ((TransferCommand) getAction()).isSandbox();
			((ChannelHandler) session.getHandler()).openChannel(getHost(), getPort(), null, getTag(), 0, channelUid, lockdown);
		} else {
			// Reconnect to the given server
			session.join(getHost(), getPort());
			session.flush();
		}
	}

}
