package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class VersionCommand extends ParamCommand {

    public VersionCommand(RequestQueue queue) {
        super(queue);
        setCommandName("VER");
        // Starts with an empty parameter list.
        setProtocols(null);
    }

    /**
     * Clears every parameter first, so a call replaces the list. Null leaves it empty.
     */
    public void setProtocols(RequestQueue[] protocols) {
        clearParams();
        if (protocols != null) {
            for (RequestQueue queue : protocols) {
                addParam(queue.toString());
            }
        }
    }

    public RequestQueue[] getProtocols() {
        // Reads one fewer entry than there are parameters, so the last parameter is never
        // converted; an empty list gives none.
        RequestQueue[] protocols = new RequestQueue[Math.max(getParamCount() - 1, 0)];
        for (int i = 0; i < protocols.length; i++) {
            protocols[i] = RequestQueue.fromName(getParam(i));
        }
        return protocols;
    }
}
