package qnext.peernode.message.external;

import java.io.Serializable;

/**
 * Options kept on this computer for one contact of one external account: whether its
 * conversations are logged and whether time stamps are shown. Stored through LocalOptionList.
 */
public class LocalOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected int protocol;
	protected String acctName;
	protected String userName;
	protected boolean log;
	protected boolean timeDisplay;

	protected LocalOptions(int protocol, String acctName, String userName, boolean log, boolean timeDisplay)
	{
		this.protocol = protocol;
		this.acctName = acctName;
		this.userName = userName;
		this.log = log;
		this.timeDisplay = timeDisplay;
	}
}
