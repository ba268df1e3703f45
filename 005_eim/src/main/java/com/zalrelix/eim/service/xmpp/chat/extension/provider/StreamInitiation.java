/*
 * Parses a stream initiation element into an Offer and writes one back out. parse fills the
 * Offer's fields straight from the si attributes, the file child and the data form inside the
 * feature child. getChildElementXML rebuilds the si element from the same fields and leaves out
 * each attribute or child whose value is null. On both paths the file size uses -1 to mean
 * unknown.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.provider;

import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import org.w3c.dom.Element;

/**
 * Reads a stream initiation (http://jabber.org/protocol/si): the offer of a file, with the stream
 * methods offered or chosen in its feature form.
 */
public class StreamInitiation implements IQProvider {
	public static final String NAMESPACE = "http://jabber.org/protocol/si";

	/**
	 * A stream initiation iq: the stream id, the file offered and the negotiation form.
	 */
	public static class Offer extends IQ {
		private String sessionId;
		private String mimeType;
		private String profile;
		private String fileName;
		/**
		 * -1 means no size. It stays so when the attribute is missing or is not a number, and
		 * getChildElementXML then leaves out the size attribute.
		 */
		private long fileSize = -1;
		private String fileHash;
		private String fileDate;
		private String fileDescription;
		private com.zalrelix.eim.service.xmpp.chat.extension.DataForm featureForm;

		public String getSessionId() {
			return sessionId;
		}

		public String getMimeType() {
			return mimeType;
		}

		public String getProfile() {
			return profile;
		}

		public String getFileName() {
			return fileName;
		}

		/**
		 * @return the size of the file in bytes, or -1 if not given
		 */
		public long getFileSize() {
			return fileSize;
		}

		public String getFileDate() {
			return fileDate;
		}

		public String getFileDescription() {
			return fileDescription;
		}

		/**
		 * @return the form of the stream methods offered (or chosen), or null
		 */
		public com.zalrelix.eim.service.xmpp.chat.extension.DataForm getFeatureForm() {
			return featureForm;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public void setProfile(String profile) {
			this.profile = profile;
		}

		/**
		 * Sets the file offered: its name and its size in bytes (-1 for unknown).
		 */
		public void setFile(String fileName, long fileSize) {
			this.fileName = fileName;
			this.fileSize = fileSize;
		}

		public void setFileDescription(String fileDescription) {
			this.fileDescription = fileDescription;
		}

		public void setFeatureForm(com.zalrelix.eim.service.xmpp.chat.extension.DataForm featureForm) {
			this.featureForm = featureForm;
		}

		@Override
		public String getChildElementXML() {
			// The id, mime-type and profile attributes are written only when set, each one
			// escaped.
			StringBuilder buf = new StringBuilder("<si xmlns=\"").append(NAMESPACE).append('"');
			if (sessionId != null) {
				buf.append(" id=\"").append(escape(sessionId)).append('"');
			}
			if (mimeType != null) {
				buf.append(" mime-type=\"").append(escape(mimeType)).append('"');
			}
			if (profile != null) {
				buf.append(" profile=\"").append(escape(profile)).append('"');
			}
			buf.append('>');
			// The whole file element, with its size, hash, date and desc, is written only when a
			// file name is set; a hash or date on its own produces nothing.
			if (fileName != null) {
				buf.append("<file xmlns=\"http://jabber.org/protocol/si/profile/file-transfer\" name=\"")
					.append(escape(fileName)).append('"');
				if (fileSize >= 0) {
					buf.append(" size=\"").append(fileSize).append('"');
				}
				if (fileHash != null) {
					buf.append(" hash=\"").append(escape(fileHash)).append('"');
				}
				if (fileDate != null) {
					buf.append(" date=\"").append(escape(fileDate)).append('"');
				}
				buf.append('>');
				if (fileDescription != null) {
					buf.append("<desc>").append(escape(fileDescription)).append("</desc>");
				}
				buf.append("</file>");
			}
			if (featureForm != null) {
				// The form's own XML is wrapped in the feature-neg element, which is where parse
				// looks for it.
				buf.append("<feature xmlns=\"http://jabber.org/protocol/feature-neg\">").append(featureForm.toXml()).append("</feature>");
			}
			return buf.append("</si>").toString();
		}
	}

	public IQ parse(XmlParser parser) throws Exception {
		Element si = ElementReader.read(parser);
		Offer offer = new Offer();
		// The outer class can assign the nested Offer's private fields directly. This is how the
		// hash, date and mime type get set, since Offer has no setters for them.
		offer.sessionId = ElementReader.attribute(si, "id");
		offer.mimeType = ElementReader.attribute(si, "mime-type");
		offer.profile = ElementReader.attribute(si, "profile");
		for (Element e : ElementReader.children(si)) {
			if ("file".equals(e.getNodeName())) {
				offer.fileName = ElementReader.attribute(e, "name");
				// Example: " 1024 " trims to 1024. "12kb" throws NumberFormatException, which is
				// swallowed, so fileSize keeps -1.
				String size = ElementReader.attribute(e, "size");
				if (size != null) {
					try {
						offer.fileSize = Long.parseLong(size.trim());
					} catch (NumberFormatException ex) {
						// no usable size
					}
				}
				offer.fileHash = ElementReader.attribute(e, "hash");
				offer.fileDate = ElementReader.attribute(e, "date");
				offer.fileDescription = ElementReader.childText(e, "desc");
			} else if ("feature".equals(e.getNodeName())) {
				// Each x child of feature is read as a data form; if there are several, the last
				// one read is kept.
				for (Element x : ElementReader.children(e)) {
					if ("x".equals(x.getNodeName())) {
						offer.featureForm = DataForm.read(x);
					}
				}
			}
		}
		return offer;
	}
}
