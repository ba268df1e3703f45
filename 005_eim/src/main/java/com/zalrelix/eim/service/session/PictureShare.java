package com.zalrelix.eim.service.session;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.util.EIMChecksum;

import java.net.URL;

/**
 * Information about (possibly shared) picture or avatar of YIM user.
 *
 */
public final class PictureShare implements Cloneable {

	private static final EIMLogger logger = EIMLogger.getInstance();

	/**
	 * The flag is read once, when the class loads.
	 */
	private static final boolean logParse = logger.getTagFlag("YimLogParse", false);

	/**
	 * Invalid type of picture information.
	 */
	public static final int SHARE_INVALID = -1;

	/**
	 * No picture information at all.
	 */
	public static final int SHARE_NONE = 0;

	/**
	 * Information about some avatar (type=1)<br>
	 */
	public static final int SHARE_AVATAR = 1;

	/**
	 * Information about some picture (type=2)<br>
	 */
	public static final int SHARE_PICTURE = 2;

	/**
	 * These prefixes tag the EIMChecksum string by kind. toChecksum writes them and fromAttributes
	 * strips them, so both must agree. For example, checksum "abc" becomes "IMG_abc", and avatar
	 * uid "u1" becomes "AVR_u1".
	 */
	private final static String PICTURE_PREFIX = "IMG_";

	private final static String AVATAR_PREFIX = "AVR_";

	private final int type;

	private final String checksum;

	private final String avatarUid;

	private final URL pictureUrl;

	private final URL avatarUrl;

	/**
	 * @param type
	 * Type of object
	 * @param checksum
	 *            Optional checksum, empty strings are stored as null
	 * @param avatarUid
	 *            Uid of avatar owner
	 * @param pictureUrl
	 *            URL of picture, optional.
	 * @param avatarUrl
	 *            URL of avatar
	 */
	public PictureShare(final int type, final String checksum,
		final String avatarUid, final URL pictureUrl, final URL avatarUrl) {
		// Invalid types are rejected before any field is set. isValidType and the switch below
		// must list the same three codes.
		if(false == isValidType(type))
			throw new IllegalArgumentException(
				"Unknown picture share type=" + type);

		this.type = type;

		// An empty checksum is stored as null, so later null checks cover both null and empty. The
		// warning is logged only for pictures, and only when logParse is on.
		if(null != checksum && checksum.length() > 0)
			this.checksum = checksum;
		else {
			if(logParse && (SHARE_PICTURE == type))
				logger.traceWarn(LogModule.YIM_PROTO,
					"Invalid string for checksum: " + checksum);
			this.checksum = null;
		}
		this.avatarUid = avatarUid;
		this.pictureUrl = pictureUrl;
		this.avatarUrl = avatarUrl;

		// Consistency check
		switch(this.type) {
		case SHARE_NONE:
			// Empty
			break;

		case SHARE_PICTURE:
			break;

		// An avatar missing its uid or URL is only logged. The object is still built.
		case SHARE_AVATAR:
			// Both avatar uid and URL are expected
			if(null == this.avatarUid || null == this.avatarUrl)
				EIMLogger.getInstance().traceWarnFlagged(LogModule.YIM_PICT,
					"Invalid descriptor " + this, true);
			break;

		default:
			throw new IllegalArgumentException(
				"Unknown picture share type=" + type);
		}
	}

	/**
	 * Picture share type.
	 *
	 * @return Return type of picture share:
	 * <ul>
	 * <li>{@link #SHARE_NONE}</li>
	 * <li>{@link #SHARE_PICTURE}</li>
	 * <li>{@link #SHARE_AVATAR}</li>
	 * </ul>
	 */
	public int getType() {
		return type;
	}

	public boolean isShared() {
		return isShareType(type);
	}

	/**
	 * Signature of picture.
	 * <p>
	 * Checksum may be null even when objects of type {@link #SHARE_PICTURE} are present.
	 *
	 * @return Return checksum or null
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * Contact uid (number, or name) of avatar owner.
	 *
	 * @return Return contact uid, or null if not available.
	 */
	public String getAvatarUid() {
		return avatarUid;
	}

	/**
	 * Shared picture without any identifying properties.
	 *
	 * @return True for avatars without uid and URL, or pictures without checksum and URL
	 */
	public boolean isUnset() {
		// SHARE_NONE is never unset. Only a shared type that lacks both identifying values counts
		// as unset.
		boolean unset;

		switch(type) {
		case SHARE_NONE:
			unset = false;
			break;

		case SHARE_AVATAR:
			unset = null == avatarUid && null == avatarUrl;
			break;

		case SHARE_PICTURE:
			unset = null == checksum && null == pictureUrl;
			break;

		default:
			unset = false;
			break;
		}

		return unset;
	}

	/**
	 * Picture information available that allows further access or loading processes.
	 *
	 * @return Return true if checksum (picture) or uid (avatar) is present.
	 * <br>Method always returns true for {@link #SHARE_NONE} objects.
	 */
	public boolean hasPayload() {
		// The default branch cannot be reached, because the constructor only accepts the three
		// listed types.
		boolean pres;

		switch(this.type) {
		case SHARE_NONE:
			pres = true;
			break;

		case SHARE_PICTURE:
			pres = null != checksum;
			break;

		case SHARE_AVATAR:
			pres = null != this.avatarUid;
			break;

		default:
			throw new IllegalStateException();
		}

		return pres;
	}

	@Override
	public PictureShare clone() {
		// Goes through the constructor, so validation and warnings run again. The checksum is
		// already null or non-empty, so it comes through unchanged.
		return new PictureShare(type, checksum, avatarUid, pictureUrl,
			avatarUrl);
	}

	/**
	 * Merge information of current object with information newer description.
	 * <p>
	 * For all values {@code null} in selected descriptor the value of current object
	 * will be used. For all non-null values the value of the selected descriptor will
	 * be used instead. The type of the selected descriptor is used.
	 * <p>
	 * Note that picture URLs are only adopted if related to the checksum, else all further
	 * identification and loading will be spoilt.
	 *
	 * @param descriptor Descriptor providing new values
	 * @return Return new descriptor with merged information
	 */
	PictureShare merge(final PictureShare descriptor) {
		if(null == descriptor)
			throw new NullPointerException("descriptor");

		URL urlPhoto;

		// With current checksum "a" and URL U, a new descriptor with checksum "b" and no URL gives
		// a null URL. A new checksum of "a", or none, keeps U.
		if(null == descriptor.pictureUrl) {
			if(null != descriptor.checksum && false == descriptor.checksum.equals(checksum)) {
				/*
				 * Checksum is given and does not match with previous. Do not reuse the
				 * current URL, use null URL as fix.
				 */
				urlPhoto = null;
			} else
				// No URL given, adopt from current descriptor
				urlPhoto = pictureUrl;
		} else
			// New file URL given, no relation to evaluate
			urlPhoto = descriptor.pictureUrl;

		// The type always comes from the descriptor. Merging a SHARE_NONE descriptor therefore
		// gives SHARE_NONE while keeping the current checksum, uid and URLs.
		return new PictureShare(descriptor.type,
			(null != descriptor.checksum) ? descriptor.checksum : checksum,
			(null != descriptor.avatarUid) ? descriptor.avatarUid : avatarUid, urlPhoto,
			(null != descriptor.avatarUrl) ? descriptor.avatarUrl : avatarUrl);
	}

	@Override
	public String toString() {
		return "typeShare='" + typeName(type) + "', checksum=" + checksum +
			", uidAvatar=" + avatarUid + ", urlPhoto=" + pictureUrl +
			", urlAvatar=" + avatarUrl;
	}

	/**
	 * Create copy of current object without any share type.
	 *
	 * @return New copy without any share type, but all remaining properties.
	 */
	public PictureShare withoutShare() {
		// The other fields are kept, so a later merge with a shared descriptor can reuse them.
		return new PictureShare(SHARE_NONE, checksum, avatarUid, pictureUrl, avatarUrl);
	}

	/**
	 * Construct object without any properties.
	 *
	 * @return New object without any share information, checksum or URLs
	 */
	public static final PictureShare none() {
		return new PictureShare(SHARE_NONE, null, null, null, null);
	}

	/**
	 * Readable name for picture share type
	 *
	 * @param type Picture share type as in {@link #type}
	 * @return Return readable name
	 */
	public static final String typeName(final int type) {
		String s;

		switch(type) {
		case SHARE_NONE:
			s = "No share";
			break;

		case SHARE_AVATAR:
			s = "Avatar";
			break;

		case SHARE_PICTURE:
			s = "Picture";
			break;

		default:
			s = "Unknown";
			break;
		}

		return s;
	}

	/**
	 * Valid type code of picture share object
	 *
	 * @param type Type code to validate
	 * @return Returns true for valid type codes. See {@link #type} for a list
	 */
	public static final boolean isValidType(final int type) {
		boolean valid;

		switch(type) {
		case SHARE_NONE:
		case SHARE_AVATAR:
		case SHARE_PICTURE:
			valid = true;
			break;

		default:
			valid = false;
			break;
		}

		return valid;
	}

	/**
	 * Shared type code of picture object.
	 *
	 * @param type Type code to validate
	 * @return Return true for either {@link #SHARE_AVATAR} or {@link #SHARE_PICTURE}
	 */
	public static final boolean isShareType(final int type) {
		return (SHARE_AVATAR == type) || (SHARE_PICTURE == type);
	}

	/**
	 * Convert the picture share to internally used checksum object.
	 *
	 * @return Return checksum object for picture descriptor
	 */
	EIMChecksum toChecksum() throws IllegalStateException {
		// SHARE_NONE gives null. For shared types this throws exactly when hasPayload() is false.
		EIMChecksum cs;

		switch(type) {
		case SHARE_NONE:
			cs = null;
			break;

		case SHARE_AVATAR:
			if(null == avatarUid)
				throw new IllegalStateException("No avatar uid: " + this);
			cs = new EIMChecksum(AVATAR_PREFIX + avatarUid);
			break;

		case SHARE_PICTURE:
			if(null == this.checksum)
				throw new IllegalStateException("No checksum defined: " + this);
			cs = new EIMChecksum(PICTURE_PREFIX + this.checksum);
			break;

		default:
			throw new IllegalStateException();
		}

		return cs;
	}

	URL getAvatarUrl() {
		return avatarUrl;
	}

	public URL getPictureUrl() {
		return pictureUrl;
	}

	/**
	 * URL to be used for direct file download from web.
	 *
	 * @return Return either {@link #pictureUrl} or {@link #avatarUrl} depending on type
	 */
	URL getActiveUrl() {
		// A picture's avatarUrl and an avatar's pictureUrl are never returned from here.
		URL active;

		switch(type) {
		case SHARE_NONE:
			active = null;
			break;

		case SHARE_PICTURE:
			active = pictureUrl;
			break;

		case SHARE_AVATAR:
			active = avatarUrl;
			break;

		default:
			throw new IllegalStateException();
		}

		return active;
	}

	/**
	 * Convert checksum/picture state of attributes to type with properties only.
	 *
	 * @param pa YIM picture for attributes
	 * @return Return relevant picture share object
	 */
	static PictureShare fromAttributes(final EIMPictureAttributes pa) {
		if(null == pa)
			throw new NullPointerException("picture attributes");

		PictureShare descriptor;
		EIMPictureAttributes.State state = pa.getState();

		if(state.isSet()) {
			EIMChecksum checksum = pa.getChecksum();

			// A set state without a stored checksum is rejected here and not mapped to SHARE_NONE.
			if(null == checksum)
				throw new IllegalArgumentException("No checksum stored " + pa);

			String s = checksum.getChecksum();
			int type;

			// The picture prefix is checked first, and the two prefixes cannot both match.
			// "IMG_abc" gives picture checksum "abc" with pa's URL as the picture URL. A bare
			// "IMG_" gives an empty string, which the constructor stores as null.
			if(s.startsWith(PICTURE_PREFIX)) {
				type = SHARE_PICTURE;
				s = s.substring(PICTURE_PREFIX.length());
				descriptor = new PictureShare(type, s, null, pa.getUrl(), null);
			} else if(s.startsWith(AVATAR_PREFIX)) {
				type = SHARE_AVATAR;
				s = s.substring(AVATAR_PREFIX.length());
				// For avatars, pa's URL becomes the avatar URL and the stripped text becomes the
				// uid.
				descriptor = new PictureShare(type, null, s, null, pa.getUrl());
			} else throw new IllegalArgumentException("Invalid checksum prefix " + s);
		} else if(true == state.isNotSet())
			descriptor = new PictureShare(SHARE_NONE, null, null, null, null);
		else throw new IllegalArgumentException("Unexpected pict state of " + pa);

		return descriptor;
	}

	/**
	 * Convert YIM picture object to properties, but override checksum/URL with given properties.
	 *
	 * @param pa Picture state to use. Attributes might already be overridden and
	 * thus implicitly provide checksum/URL.
	 * @param overrideChecksum This checksum will override possible checksum of YIM picture
	 * when given.
	 * @param overrideUrl This URL is used as picture URL.
	 * @return Return descriptor for picture with overridden values.
	 */
	static PictureShare fromAttributesWithOverrides(final EIMPictureAttributes pa,
		final String overrideChecksum, final URL overrideUrl) {
		if(null == pa)
			throw new NullPointerException("picture attributes");

		EIMPictureAttributes.State state = pa.getState();
		PictureShare descriptor;

		if(state.isSet()) {
			EIMChecksum csPref = pa.getChecksum();

			if(null == csPref)
				throw new IllegalStateException("No checksum stored " + pa);

			String s = csPref.getChecksum();

			// For pictures, overrideUrl always becomes the picture URL, even when null, and pa's
			// URL is not used. overrideChecksum replaces the stored checksum only when it is
			// non-null.
			if(s.startsWith(PICTURE_PREFIX)) {
				// Use overwritten checksum if given
				if(null == overrideChecksum)
					s = s.substring(PICTURE_PREFIX.length());
				else s = overrideChecksum;
				descriptor = new PictureShare(SHARE_PICTURE, s, null, overrideUrl, null);
			} else if(s.startsWith(AVATAR_PREFIX)) {
				s = s.substring(AVATAR_PREFIX.length());
				// For avatars, overrideChecksum and overrideUrl fill the checksum and picture URL.
				// The uid and avatar URL still come from pa.
				descriptor = new PictureShare(SHARE_AVATAR, overrideChecksum, s,
					overrideUrl, pa.getUrl());
			} else throw new IllegalArgumentException("Invalid checksum prefix " + s);
		} else if(true == state.isNotSet())
			descriptor = new PictureShare(SHARE_NONE, null, null, null, null);
		else throw new IllegalStateException("Unexpected pict state of " + pa);

		return descriptor;
	}
}
