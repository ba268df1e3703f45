/*
 * Builds a PNG request that is not tracked. After the base response handling in execute, it
 * flushes the session's OfflineMessageStore only when its enabled flag is set, and that flag
 * starts as false.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.session.OfflineMessageStore;

public class PingCommand extends ParamCommand {

    private boolean enabled;

    public PingCommand(RequestQueue queue) {
        super(queue);
        enabled = false;
        setCommandName("PNG");
    }

    @Override
    protected boolean isTracked() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void execute(MsnSession session, BaseCommand resp) {
        super.execute(session, resp);
        // The flush runs after super.execute and requires the session's store to be an
        // OfflineMessageStore, or the cast fails.
        if (enabled) {
            ((OfflineMessageStore) session.getStore()).flush();
        }
    }
}
