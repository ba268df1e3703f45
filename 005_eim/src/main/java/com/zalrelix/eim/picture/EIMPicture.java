package com.zalrelix.eim.picture;

/**
 * Represents picture. Data can be null while the attributes are always present.
 */
public final class EIMPicture {

	/** Value of the picture */
	private final EIMPictureData	data;

	/** Attributes of the picture */
	private final EIMPictureAttributes	attributes;


	public EIMPicture(final EIMPictureData value, final EIMPictureAttributes attributesIn) {
		// Attributes are required, but data may be null, e.g. when the state is NotSet.
		if (null == attributesIn) throw new NullPointerException("attributes");
		this.data = value;
		this.attributes = attributesIn;
	}


	/** Gets picture data, can be null */
	public EIMPictureData getData() {
		return data;
	}

	/** Gets attributes */
	public EIMPictureAttributes getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return attributes + ", " + (null != data ? data.toString() : "No data");
	}
}
