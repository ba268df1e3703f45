/*
 * Models an XMPP message and writes it as XML. The output holds the id, to and from attributes, a
 * type attribute unless the type is normal, and then the subject, body and thread children that
 * are set. Extensions and the error come last, through the Stanza helpers. Unknown or null type
 * names and a null setter argument fall back to normal, so the type is never null.
 */
package com.zalrelix.eim.service.xmpp.error;

/**
 * A message stanza with its type, subject, body and thread.
 */
public class Message extends Stanza {

	public enum MessageType {
		normal, chat, groupchat, headline, error;

		/**
		 * @return the type of this name, else normal
		 */
		public static MessageType fromString(String name) {
			try {
				// valueOf matches the exact case, so "Chat" gives normal, and so does null, whose
				// exception is caught here.
				return MessageType.valueOf(name);
			} catch (Exception e) {
				return normal;
			}
		}
	}

	private MessageType type = MessageType.normal;
	private String subject = null;
	private String body = null;
	private String thread = null;

	public Message() {
	}

	public Message(String to) {
		setTo(to);
	}

	public Message(String to, MessageType type) {
		setTo(to);
		setType(type);
	}

	public MessageType getType() {
		return type;
	}

	/**
	 * A null type stands for normal.
	 */
	public void setType(MessageType type) {
		this.type = (type == null ? MessageType.normal : type);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	@Override
	public String toXml() {
		StringBuilder buf = new StringBuilder("<message");
		appendAttributes(buf);
		// Normal is left out, because a message without a type attribute reads back as normal
		// through fromString's fallback.
		if (type != MessageType.normal) {
			buf.append(" type=\"").append(type).append('"');
		}
		buf.append('>');
		if (subject != null) {
			buf.append("<subject>").append(escape(subject)).append("</subject>");
		}
		if (body != null) {
			buf.append("<body>").append(escape(body)).append("</body>");
		}
		if (thread != null) {
			buf.append("<thread>").append(escape(thread)).append("</thread>");
		}
		appendExtensions(buf);
		return buf.append("</message>").toString();
	}
}
