package com.zalrelix.eim.service.oscar.protocol.snac;

import com.zalrelix.eim.service.snac.factory.CmdFactory;

/**
 * A command factory of one SNAC service, as put in a default factory list.
 */
public interface SnacCmdFactory extends CmdFactory {
}
