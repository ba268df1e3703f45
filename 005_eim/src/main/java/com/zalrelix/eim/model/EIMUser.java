/*
 * Represents one contact: a uid that alone defines equality and hash code, a presence status,
 * details, picture attributes and a details-received flag. Package-private setters change it in
 * place. Status writes and reads lock on the status object, and getStatus hands out a clone, so
 * callers get a snapshot rather than the live object. Constructors substitute defaults for missing
 * parts.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.picture.EIMPictureAttributes;

import java.util.Map;

public final class EIMUser implements IEIMIdentify {

	// Constants

	private static final boolean DEBUG_ENABLED = false;

	// *************************************************************************************
	// * Variables
	// *************************************************************************************
	
	private final UidUser	uid;
	/**
	 * Final, so it can serve as the lock for status access; its contents change through setState,
	 * not by replacement.
	 */
	private final EIMStatus	status;
	private final EIMDetailsUser	details;
	private EIMPictureAttributes	pictureAttr;
	
	/**
	 * Starts false and is only ever set to true; nothing here resets it.
	 */
	private boolean detailsReceived = false; 

	// *************************************************************************************
	// * Constructor & init
	// *************************************************************************************
	
	private EIMUser(EIMUser clone) {
		this.uid = clone.uid;
		// Status is cloned so later updates to either user do not reach the other; uid and
		// pictureAttr are shared references.
		this.status = clone.status.clone();
		this.details = clone.details.clone();
		this.pictureAttr = clone.pictureAttr;
		this.detailsReceived = clone.detailsReceived;
	}
	
	EIMUser(UidUser uid) {
		this(uid, null, (EIMPictureAttributes)null);
	}
	
	EIMUser(UidUser uid, EIMDetailsUser details) {
		this(uid, details, (EIMPictureAttributes)null);
	}
	
	EIMUser(UidUser uid, EIMDetailsUser details, EIMPictureAttributes pictureAttr) {
		this(uid, details, pictureAttr, null);
	}	
	EIMUser(UidUser uid, EIMDetailsUser details, EIMPictureAttributes pictureAttr, EIMStatus status) {
		this.uid = uid;
		
		// Defaults are an OFFLINE status with only the state flagged, new details, and picture
		// attributes in the Unknown state.
		this.status = null != status ? status : new EIMStatus();
		this.details = null != details ? details : new EIMDetailsUser();
		// validate runs on supplied and default details alike, and again after each changeDetails.
		this.details.validate();
		this.pictureAttr = null != pictureAttr ? pictureAttr : new EIMPictureAttributes(EIMPictureAttributes.State.Unknown, null, null);
	}

	// *************************************************************************************
	// * Friend local setters
	// *************************************************************************************
	
	// Status

	final void setStatus(EIMState state) {
		// Passes only VALID_STATE, so the current message is kept and the null is ignored.
		setStatus(state, null, EIMStatus.VALID_STATE);
	}

	/**
	 * Uses VALID_BOTH, so a null bodyMessage replaces the current message with null.
	 */
	final void setStatus(EIMState state, StatusMessage bodyMessage) {
		synchronized (status) {
			status.setState(state, bodyMessage);
		}
	}

	final void setStatus(EIMState state, StatusMessage bodyMessage, int validFlags) {
		synchronized (status) {
			status.setState(state, bodyMessage, validFlags);
		}
	}
	
	final void setStatus(EIMStatus otherStatus) {
		synchronized (status) {
			status.setState(otherStatus);
		}
	}

	// Details
	
	final void changeDetails(EIMDetailsUser delta, int validFlags) {
		this.details.changeDetails(delta, validFlags);
		this.details.validate();
	}
	
	
	// Picture Attributes
	
	final void setPictureAttr(EIMPictureAttributes pictureAttr) {
		// Rejecting null keeps pictureAttr non-null, as the constructors ensure.
		if (null == pictureAttr)
			throw new NullPointerException("pictureAttr");
		
		this.pictureAttr = pictureAttr;
	}
	
	// *************************************************************************************
	// * User details getters
	// For simple properties
	// *************************************************************************************
	
	public final String getPropStr(String key) {
		return this.details.getPropStr(key);
	}
	
	public final Integer getPropInt(String key) {
		return this.details.getPropInt(key);
	}
	
	public final Boolean getPropBool(String key) {
		return this.details.getPropBool(key);
	}
	
	public final Object getProp(String key) {
		return this.details.getProp(key);
	}

	Map<String, String> getListPropPublic() {
		return this.details.getListPropPublic();
	}
	
	public EIMDetailsUser getDetails() {
		return this.details.clone();
	}

	// *************************************************************************************
	// * Common getters
	// *************************************************************************************

	public final String	getNickname() {
		synchronized (details) {
			return this.details.getNameDisplay();
		}
	}
	
	public final UidUser	getUid() {
		return this.uid;
	}

	public final String getName() {
		return this.getUid().getName();
	}

	public final EIMStatus	getStatus() {
		// Cloning under the lock means the snapshot cannot catch a setState half done.
		synchronized (status) {
			return this.status.clone();
		}
	}
	
	public EIMPictureAttributes getPictureAttr() {
		return pictureAttr;
	}
	
	
	// *************************************************************************************
	// * Common methods override
	// *************************************************************************************
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected EIMUser clone() {
		return new EIMUser(this);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		// Two users with the same uid are equal even when status, details or picture differ;
		// hashCode follows the same rule.
		if (this == obj) return true; 
		if ((obj == null) || (this.getClass() != obj.getClass())) return false;
		
		EIMUser user = (EIMUser)obj;
		return this.uid.equals(user.uid);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		return uid.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String ret = 
			uid
			+ "; status=" + status
			+ ", pictureAttr=" + pictureAttr
			+ ", details=\n" + this.details
		;
		
		return ret;
	}

	// *************************************************************************************
	// * Friend methods
	// *************************************************************************************
	
	public final boolean areDetailsReceived() {
		return detailsReceived;
	}
	
	final void setDetailsReceived() {
		this.detailsReceived = true;
	}
}
