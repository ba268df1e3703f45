/*
 * Builds an event that carries a user's picture: the constructor rejects missing data, raw bytes
 * or attributes, and states that are not 'Set', then combines data and attributes into one picture
 * that getPicture returns.
 */
package com.zalrelix.eim.picture;

/**
 * Represents complete EIM picture event.
 */
public class EIMEventPictureData extends EIMEventPicture {

	/** Picture */
	private final EIMPicture picture;


	/** Constructs the object */
	public EIMEventPictureData(final String user, final boolean owner, final EIMPictureData newValueIn, final EIMPictureAttributes attributesIn) throws NullPointerException {
		super(user, owner);
		if (null == newValueIn) {
			throw new NullPointerException("picture data");
		}
		if (null == attributesIn) {
			throw new NullPointerException("attributes");
		}
		if (null == newValueIn.getData()) {
			throw new NullPointerException("picture raw data");
		}
		// Only SetValid, SetDirty and SetInvalid pass, so NotSet or Unknown attributes never
		// travel with data.
		if (false == attributesIn.getState().isSet()) {
			throw new IllegalArgumentException("Invalid picture state " + attributesIn);
		}
		picture = new EIMPicture(newValueIn, attributesIn);
	}


	public EIMPicture getPicture() {
		return picture;
	}

	@Override
	public String toString() {
		return super.toString() + ' ' + picture;
	}
}
