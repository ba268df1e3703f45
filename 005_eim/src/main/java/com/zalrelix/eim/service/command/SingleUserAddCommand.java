/*
 * Applies one user detail: arg 0 names the account, arg 1 is an alias kind code and arg 2 its
 * URL-encoded value. execute builds the account user through the context's ContactRepository and
 * maps the kind to a detail key with ProtocolMapper. It then stores a one-entry EIMDetailsUser for
 * that account on the OfflineMessageStore handler.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.handler.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;

import java.io.IOException;

public class SingleUserAddCommand extends BaseCommand {

	public SingleUserAddCommand(RequestQueue flags) {
		super(flags);
	}

	public String getAccount() {
		return getArg(0);
	}

	public AliasKey getUserType() {
		return AliasKey.fromCode(getArg(1));
	}

	public String getUserName() {
		return StringCodecUtil.decodeURL(getArg(2));
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		ContactRepository contactRepo = ((ServiceContext) ((OfflineMessageStore) session.getHandler()).getContext()).getContactRepository();
		try {
			// Looks the account up under the "StrInter2" key, the same key ContactLookupCommand
			// uses for its identifiers.
			UidUser account = contactRepo.createUser("StrInter2", getAccount());
			String aliasKey = ProtocolMapper.aliasKey(getUserType());
			// A kind with no mapped key is dropped and nothing is stored.
			if (aliasKey != null) {
				EIMDetailsUser userDetail = EIMDetailsUser.createDetailsSingle(aliasKey, getUserName());
				((OfflineMessageStore) session.getHandler()).setUserDetails(account, userDetail);
			}
		} catch (EIMExceptionContainer e) {
			// Repository failures are logged as warnings and not rethrown, so execute still
			// completes normally.
			EIMLogger.getInstance().traceWarn(LogModule.MSN, e.getMessage());
		}
	}

}
