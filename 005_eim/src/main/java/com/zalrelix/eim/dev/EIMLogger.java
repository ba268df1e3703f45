/*
 * Wraps one LoggerEx, created once and shared through getInstance, whose module names are the
 * labels of LogModule. Every check and trace call turns its LogModule into its label before
 * handing it to LoggerEx. Settings come from DebugLoggerProperties when the DebugPropertyFile
 * class can be loaded, and from LoggerEx.LoggerProperties otherwise.
 */
package com.zalrelix.eim.dev;

import com.zalrelix.commonutil.dev.LoggerEx;

public final class EIMLogger
{
	/**
	 * Each label is the string LoggerEx registers and is queried with, so renaming a label changes
	 * which module name callers' checks and traces refer to.
	 */
	public enum LogModule
	{
		GLOBAL("Global"),
		CONTACT_LIST("ContactList"),
		CACHE("Cache"),
		STORAGE_DB("StoreDB"),
		PICT("Pict"),
		PICT_STORAGE("PictStore"),
		FT("FT"),
		API("Api"),
		RTF("Rtf"),
		TRANSACTION("Transaction"),
		CREATE_ACCOUNT("AccountCreate"),
		CONFMAN("ConfMan"),
		CONF("Conf"),
		EMAILBOX("MailBox"),
		HTTP("Http"),
		CAPS("Caps"),
		MSN("Msn"),
		MSN_FT("MsnFT"),
		MSN_HTTP("MsnHttp"),
		MS("MySpace"),
		YIM("Yim"),
		YIM_CONN("YimConnect"),
		YIM_RAW("YimDataRaw"),
		YIM_EVENT("YimEvent"),
		YIM_RTF("YimRtf"),
		YIM_CL("YimContactList"),
		YIM_PROTO("YimProto"),
		YIM_AB("YimAB"),
		YIM_HTTP("YimHttp"),
		YIM_PICT("YimPict"),
		YIM_FT("YimFT"),
		YIM_TIMER("YimTimer"),
		YIM_CONF("YimConf"),
		OSCAR("Oscar"),
		OSCAR_LIB("OscarLib"),
		XMPP("XmppMain"),
		XMPP_CONN("XmppConnection"),
		XMPP_CHAT("XmppChat"),
		XMPP_CL("XmppContactList"),
		XMPP_NTF("XmppNotification"),
		XMPP_PACKET("XmppPacket"),
		XMPP_RAW("XmppRaw"),
		XMPP_JINGLE("XmppJingle"),
		XMPP_REGISTER("XmppRegistration"),
		XMPP_GTC("XmppGroupChat"),
		XMPP_PARSER("XmppParser"),
		FB_MAIN("Facebook")
		;

		private final String label;

		private LogModule(final String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return label;
		}

		/**
		 * Returns the label, not the constant's name, so CONTACT_LIST prints as "ContactList".
		 */
		public String toString()
		{
			return getLabel();
		}
	}

	private static final String TAG = "EIM";
	/**
	 * Built eagerly when the class initializes, so the LoggerEx and its properties exist before
	 * the first getInstance call.
	 */
	private static  EIMLogger instance = new EIMLogger();
	private final LoggerEx logger;

	private EIMLogger()
	{
		// Registers every module label up front, in declaration order, under the "EIM" prefix.
		logger = new LoggerEx(TAG, moduleNames(), createProperties(TAG));
	}

	/**
	 * Never returns null: any failure to build the debug properties falls through to
	 * LoggerEx.LoggerProperties with the same prefix.
	 */
	final static LoggerEx.ILoggerProperties createProperties(final String appPrefix)
	{
		LoggerEx.ILoggerProperties rv = null;
		try
		{
			// Probing the class by name first means its absence lands in the quiet
			// ClassNotFoundException branch instead of surfacing as a linkage error on the next
			// line.
			Class.forName("qnext.services.api.DebugPropertyFile");
			rv = new DebugLoggerProperties(appPrefix);
		}
		catch (ClassNotFoundException cnfx)
		{
			// The DebugPropertyFile class doesn't exist--that's OK;
			// it might not exist in production environments.
		}
		catch (Throwable x)
		{
			// ClassNotFoundException was already taken care of, so reaching
			// this block means there genuinely was an unexpected exception.

			// TODO: This isn't a good way to log stuff; it's OK during
			// development, but we should pick something more "official".
			x.printStackTrace();
		}
		// rv is still null here after either catch branch, which selects the fallback.
		if (null == rv)
		{
			rv = new LoggerEx.LoggerProperties(appPrefix);
		}
		return rv;
	}

	private final static String[] moduleNames()
	{
		// The result has one slot per constant, with slot i holding the label of ordinal i; for
		// example slot 0 is "Global".
		final LogModule[] modules = LogModule.values();
		String[] rv = new String[modules.length];
		for (int i = 0; i < modules.length; i++)
		{
			rv[i] = modules[i].getLabel();
		}
		return rv;
	}

	public static EIMLogger getInstance()
	{
		return instance;
	}

	/**
	 * A null module throws NullPointerException from getLabel before LoggerEx is reached.
	 */
	public boolean canLog(final LogModule module)
	{
		return logger.canLog(module.getLabel());
	}

	public boolean canLogInfo(final LogModule module)
	{
		return logger.canLogInfo(module.getLabel());
	}
	public boolean canLogWarn(final LogModule module)
	{
		return logger.canLogWarn(module.getLabel());
	}
	public boolean canLogErr(final LogModule module)
	{
		return logger.canLogErr(module.getLabel());
	}

	public void traceInfo(final LogModule module, final String str) {
		logger.traceInfo(module.getLabel(), str);
	}

	/**
	 * The Flagged, WithError and Error variants carry distinct names but all map onto
	 * LoggerEx.traceWarn overloads, picked by the third argument's type.
	 */
	public void traceWarnFlagged(final LogModule module, final String str, final boolean bFlag)
	{
		logger.traceWarn(module.getLabel(), str, bFlag);
	}

	public void traceWarnWithError(final LogModule module, final String str, final Throwable caught)
	{
		logger.traceWarn(module.getLabel(), str, caught);
	}

	public void traceWarn(final LogModule module, final String str)
	{
		logger.traceWarn(module.getLabel(), str);
	}

	public void traceWarnError(final LogModule module, final Throwable caught)
	{
		logger.traceWarn(module.getLabel(), caught);
	}

	/**
	 * Same naming scheme as the warn methods, forwarding to the matching LoggerEx.traceErr
	 * overload.
	 */
	public final void traceErrFlagged(final LogModule module, final String str, final boolean bFlag)
	{
		logger.traceErr(module.getLabel(), str, bFlag);
	}
	public void traceErrWithError(final LogModule module, final String str, final Throwable caught)
	{
		logger.traceErr(module.getLabel(), str, caught);
	}
	public void traceErr(final LogModule module, final String str)
	{
		logger.traceErr(module.getLabel(), str);
	}

	public void traceErrError(final LogModule module, final Throwable caught)
	{
		logger.traceErr(module.getLabel(), caught);
	}

	/**
	 * The key goes to LoggerEx unchanged, with no module label attached, and the default's type
	 * picks the getTag overload.
	 */
	public boolean getTagFlag(final String key, final boolean defaultValue)
	{
		return logger.getTag(key, defaultValue);
	}
	public int getTagInt(final String key, final int defaultValue)
	{
		return logger.getTag(key, defaultValue);
	}
	public String getTag(final String key, final String defaultValue)
	{
		return logger.getTag(key, defaultValue);
	}
}
