/*
 * Applies an alias update: arg 0 is an alias kind and arg 1 its URL-encoded value. With a known
 * kind, execute sets or clears that alias in the parent's AliasStore and then commits the
 * OfflineMessageStore handler. An unrecognized kind changes nothing and skips the commit.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.handler.AliasStore;
import com.zalrelix.eim.service.msn.handler.NameStore;
import com.zalrelix.eim.service.msn.handler.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;

import java.io.IOException;

public class StatusSetCommand extends BaseCommand {

	public StatusSetCommand(RequestQueue flags) {
		super(flags);
	}

	public AliasKey getStatusKind() {
		return AliasKey.fromCode(getArg(0));
	}

	public String getStatusValue() {
		return StringCodecUtil.decodeURL(getArg(1));
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		String newAlias = getStatusValue();
		AliasKey statusKey = getStatusKind();
		if (statusKey != null) {
			NameStore nameStore;
			AliasStore aliasStore = session.getHandler().getParent().getAliasStore();
			// A null value clears the alias for this kind instead of setting it.
			if (newAlias != null) {
				aliasStore.setAlias(statusKey, newAlias);
				// Only the nickname kind also updates the name store. The service hears of it
				// only when the name actually changed and the FORWARD role is set.
				if (statusKey.equals(AliasKey.NICKNAME)) {
					nameStore = session.getHandler().getParent();
					// Setting "Ann" when the name is already "Ann" leaves the name store alone and
					// sends no refresh.
					if (!newAlias.equals(nameStore.getName())) {
						nameStore.setName(newAlias);
						if (flags.forRole(RequestQueue.FORWARD)) {
							((com.zalrelix.eim.service.msn.listener.OfflineMessageStore) session.getHandler()).refresh();
						}
					}
				}
			} else {
				// Only the alias is cleared; the parent's name stays as it was, even for the
				// nickname kind.
				aliasStore.clearAlias(statusKey);
			}
			((OfflineMessageStore) session.getHandler()).commit();
		}
	}

}
