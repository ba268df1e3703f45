/*
 * Static helpers for XMPP chat. sendChatMessage sets a message body to plain text converted from a
 * status message and, when the format is "html", also attaches the original markup as an XHTML
 * extension. parsePresence maps XMPP presence strings to EIMState values.
 */
package com.zalrelix.eim.service.xmpp.util;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.service.xmpp.XmppHtmlWriter;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.error.Message;

public class ChatHelper {
	public static void sendChatMessage(final XmppHtmlWriter htmlToPlain, final Message _message, final StatusMessage statusMessage) {
		StatusMessage textMsg = null;
		try
		{
			textMsg = htmlToPlain.htmlToPlain(statusMessage);
		}
		catch(CodecException e)
		{
			// The CodecException is only logged as a warning and is not rethrown.
			EIMLogger.getInstance().traceWarn(LogModule.XMPP_CHAT, e.toString());
		}
		Message msg = _message;
		msg.setBody(textMsg.getText());
		// The plain body is always set, so clients that ignore the XHTML extension still get
		// readable text.
		if (statusMessage.getFormat().equals("html")) {
			final XhtmlExtension xhtml = new XhtmlExtension();
			xhtml.setBody(statusMessage.getText());
			
			msg.addExtension(xhtml);
		}
	}

	
	public static EIMState parsePresence(final String _state) {
		EIMState s = null;
		// A null value counts as "available"; "xa" maps to NA, and any string not listed here
		// returns null.
		if ((_state == null) || (_state.equals("available"))) {
			s = EIMState.ONLINE;
		} else if (_state.equals("away")) {
			s = EIMState.AWAY;
		} else if (_state.equals("dnd")) {
			s = EIMState.DND;
		} else if (_state.equals("chat")) {
			s = EIMState.FREE_TO_CHAT;
		} else if (_state.equals("xa")) {
			s = EIMState.NA;
		} else if (_state.equals("unavailable")) {
			s = EIMState.OFFLINE;
		}
		return s;
	}
}
