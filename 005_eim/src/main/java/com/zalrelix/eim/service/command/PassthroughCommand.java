/*
 * Has no behavior of its own; execute and everything else come from BaseCommand.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;

public class PassthroughCommand extends BaseCommand {

	public PassthroughCommand(RequestQueue flags) {
		super(flags);
	}
}
