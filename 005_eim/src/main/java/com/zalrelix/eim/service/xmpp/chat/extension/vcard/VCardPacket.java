/*
 * Holds a vCard as plain fields plus ordered maps and turns it into vcard-temp XML. Names,
 * organization and e-mails are single values. Home and work phones are keyed by type, addresses by
 * field name, and other simple fields by element name. Each map keeps insertion order, which is
 * the order the XML is written in. Setters that take a map value drop the key on null instead of
 * storing it, and save sends this packet as it stands at the time of the call.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.vcard;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.error.IQ;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A vCard (vcard-temp): the names, organization, e-mails, phones, home and work addresses, other
 * simple fields (FN, URL, DESC, TITLE, BDAY ...) and the photo of a user.
 */
public class VCardPacket extends IQ {
	public static final String NAMESPACE = "vcard-temp";

	private String firstName;
	private String lastName;
	private String middleName;
	private String organization;
	private String emailHome;
	private String emailWork;
	/**
	 * Keyed by phone type such as VOICE or CELL, so there is one number per type; setting a type
	 * again replaces its number.
	 */
	private final Map<String, String> homePhones = new LinkedHashMap<String, String>();
	private final Map<String, String> workPhones = new LinkedHashMap<String, String>();
	/**
	 * Keyed by address field name. An empty map means no ADR element is written for that place.
	 */
	private final Map<String, String> homeAddress = new LinkedHashMap<String, String>();
	private final Map<String, String> workAddress = new LinkedHashMap<String, String>();
	/** Simple fields by element name, e.g. NICKNAME, FN, URL, DESC, TITLE, BDAY. */
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	/**
	 * avatarMimeType is non-null only while avatar is, because setAvatar sets or clears both
	 * together.
	 */
	private byte[] avatar;
	private String avatarMimeType;

	public String getField(String name) {
		return fields.get(name);
	}

	/**
	 * A null value removes the field.
	 */
	public void setField(String name, String value) {
		// Removing on null means getField returns null both for a field never set and for one
		// cleared.
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	public String getNickName() {
		return fields.get("NICKNAME");
	}

	public void setNickName(String nickName) {
		// The nickname lives in the simple field map under NICKNAME, so it is written and cleared
		// like any other simple field.
		setField("NICKNAME", nickName);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getEmailHome() {
		return emailHome;
	}

	public void setEmailHome(String emailHome) {
		this.emailHome = emailHome;
	}

	public String getEmailWork() {
		return emailWork;
	}

	public void setEmailWork(String emailWork) {
		this.emailWork = emailWork;
	}

	/**
	 * @param type the phone type, e.g. VOICE, FAX, CELL
	 */
	public String getPhoneHome(String type) {
		return homePhones.get(type);
	}

	public void setPhoneHome(String type, String number) {
		put(homePhones, type, number);
	}

	public String getPhoneWork(String type) {
		return workPhones.get(type);
	}

	public void setPhoneWork(String type, String number) {
		put(workPhones, type, number);
	}

	/**
	 * @param field the address field, e.g. STREET, LOCALITY, REGION, PCODE, CTRY
	 */
	public String getAddressFieldHome(String field) {
		return homeAddress.get(field);
	}

	public void setAddressFieldHome(String field, String value) {
		put(homeAddress, field, value);
	}

	public String getAddressFieldWork(String field) {
		return workAddress.get(field);
	}

	public void setAddressFieldWork(String field, String value) {
		put(workAddress, field, value);
	}

	/**
	 * Shared by the phone and address setters: null removes the key, and any other value replaces
	 * it.
	 */
	private static void put(Map<String, String> map, String key, String value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	/**
	 * @return the photo, or null if the vCard has none
	 */
	public byte[] getAvatar() {
		return avatar;
	}

	public String getAvatarMimeType() {
		return avatarMimeType;
	}

	/**
	 * Sets the photo and its format: an image format name such as "png" becomes the type
	 * "image/png". A null photo removes it.
	 */
	public void setAvatar(byte[] avatar, String format) {
		this.avatar = avatar;
		if (avatar == null || format == null) {
			this.avatarMimeType = null;
		} else {
			// A format with no slash is taken as an image subtype: "PNG" becomes "image/png",
			// while "image/jpeg" is kept as is. A null photo or a null format clears the type.
			this.avatarMimeType = format.indexOf('/') < 0 ? "image/" + format.toLowerCase() : format;
		}
	}

	/**
	 * @return the hex SHA-1 of the photo (as announced in presence by XEP-0153), or null
	 */
	public String getAvatarHash() {
		if (avatar == null) {
			return null;
		}
		try {
			// SHA-1 gives 20 bytes, so the result is 40 lowercase hex characters.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(avatar);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes a negative byte print as two hex digits: -1 becomes
				// "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-1, so this branch only rethrows an
			// unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes all the fields and the photo of the other vCard.
	 */
	public void copyFrom(VCardPacket other) {
		firstName = other.firstName;
		lastName = other.lastName;
		middleName = other.middleName;
		organization = other.organization;
		emailHome = other.emailHome;
		emailWork = other.emailWork;
		// Each map is cleared before copying, so keys present only in this vCard do not survive.
		homePhones.clear();
		homePhones.putAll(other.homePhones);
		workPhones.clear();
		workPhones.putAll(other.workPhones);
		homeAddress.clear();
		homeAddress.putAll(other.homeAddress);
		workAddress.clear();
		workAddress.putAll(other.workAddress);
		fields.clear();
		fields.putAll(other.fields);
		// The photo array is taken by reference, so both vCards point to the same array.
		avatar = other.avatar;
		avatarMimeType = other.avatarMimeType;
	}

	/**
	 * Stores this vCard as the user's own on the server.
	 */
	public void save(AbstractXmppConnection connection) {
		// Sent as a set, with no recipient and this connection's user as sender. sendPacket gets
		// this very object, so its fields at the time of the call are what is stored.
		setType(IQType.SET);
		setTo(null);
		setFrom(connection.getUser());
		connection.sendPacket(this);
	}

	@Override
	public String getChildElementXML() {
		// The output order is fixed: simple fields first, then N, ORG, the home then the work
		// EMAIL, the home then the work TEL, the home then the work ADR, and finally PHOTO.
		StringBuilder buf = new StringBuilder("<vCard xmlns=\"").append(NAMESPACE).append("\">");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			element(buf, field.getKey(), field.getValue());
		}
		// N is written if any of the three name parts is set; element leaves out the parts that
		// are missing.
		if (firstName != null || lastName != null || middleName != null) {
			buf.append("<N>");
			element(buf, "FAMILY", lastName);
			element(buf, "GIVEN", firstName);
			element(buf, "MIDDLE", middleName);
			buf.append("</N>");
		}
		if (organization != null) {
			buf.append("<ORG>");
			element(buf, "ORGNAME", organization);
			buf.append("</ORG>");
		}
		if (emailHome != null) {
			// The home e-mail is marked HOME and PREF, the work one only WORK. VCard parsing reads
			// any EMAIL without WORK as home, so both round-trip.
			buf.append("<EMAIL><HOME/><INTERNET/><PREF/>");
			element(buf, "USERID", emailHome);
			buf.append("</EMAIL>");
		}
		if (emailWork != null) {
			buf.append("<EMAIL><WORK/><INTERNET/>");
			element(buf, "USERID", emailWork);
			buf.append("</EMAIL>");
		}
		phones(buf, "HOME", homePhones);
		phones(buf, "WORK", workPhones);
		address(buf, "HOME", homeAddress);
		address(buf, "WORK", workAddress);
		if (avatar != null) {
			buf.append("<PHOTO>");
			element(buf, "TYPE", avatarMimeType);
			// The plain encoder adds no line breaks. TYPE is left out when avatarMimeType is null.
			element(buf, "BINVAL", Base64.getEncoder().encodeToString(avatar));
			buf.append("</PHOTO>");
		}
		return buf.append("</vCard>").toString();
	}

	private static void phones(StringBuilder buf, String where, Map<String, String> phones) {
		for (Map.Entry<String, String> phone : phones.entrySet()) {
			// Example: a home entry CELL → "555" writes
			// <TEL><HOME/><CELL/><NUMBER>555</NUMBER></TEL>, so the type key is used directly as
			// an element name.
			buf.append("<TEL><").append(where).append("/><").append(phone.getKey()).append("/>");
			element(buf, "NUMBER", phone.getValue());
			buf.append("</TEL>");
		}
	}

	private static void address(StringBuilder buf, String where, Map<String, String> address) {
		// An empty map writes nothing, not an empty ADR element.
		if (address.isEmpty()) {
			return;
		}
		buf.append("<ADR><").append(where).append("/>");
		for (Map.Entry<String, String> field : address.entrySet()) {
			element(buf, field.getKey(), field.getValue());
		}
		buf.append("</ADR>");
	}

	/**
	 * A null value produces no element at all, so unset optional parts are absent rather than
	 * empty.
	 */
	private static void element(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
		}
	}
}
