/*
 * Applies a presence reply: arg 0 is a status code, arg 1 a numeric level and arg 2 an optional
 * URL-encoded value. execute stores the level as PermissionFlags on the handler's parent, then
 * maps the status through ProtocolMapper to a state on the OfflineMessageStore handler. When the
 * action behind this reply is a ChangeStatusCommand that is enabled, it also sends an enabled
 * PingCommand built with the same flags.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.PermissionFlags;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.UserStatus;
import com.zalrelix.eim.service.msn.handler.NameStore;
import com.zalrelix.eim.service.msn.handler.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.ChangeStatusCommand;
import com.zalrelix.eim.service.msn.command.request.PingCommand;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

public class PresenceUpdateCommand extends BaseCommand {

	public PresenceUpdateCommand(RequestQueue flags) {
		super(flags);
	}

	public UserStatus getStatus() {
		return UserStatus.fromCode(getArg(0));
	}

	public int getLevel() {
		return IdValidator.parseId(getArg(1));
	}

	public String getDisplayName() {
		String capabilities = getArg(2);
		// An absent arg 2 returns null instead of being decoded.
		if (capabilities != null) {
			return StringCodecUtil.decodeURL(capabilities);
		} else {
			return null;
		}
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		// The level number is read as raw permission bits, e.g. a level of 0 gives flags built
		// from no bits.
		session.getHandler().getParent().setFlags(PermissionFlags.fromBits(getLevel()));
		((OfflineMessageStore) session.getHandler()).setState(ProtocolMapper.toState(getStatus()));

		// Send a ping back when the originating status change has it enabled
		if ((getAction() instanceof ChangeStatusCommand)) {
			if (((ChangeStatusCommand) getAction()).isEnabled()) {
				// The ping is built with this command's own RequestQueue.
				PingCommand ping = new PingCommand(flags);
				ping.setEnabled(true);
				session.send(ping);
			}
		}
	}

}
