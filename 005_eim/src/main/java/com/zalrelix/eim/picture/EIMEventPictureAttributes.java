package com.zalrelix.eim.picture;

/**
 * Represents EIM picture event carrying the picture attributes.
 */
public class EIMEventPictureAttributes extends EIMEventPicture {

	/** Attributes of the picture */
	private final EIMPictureAttributes attributes;


	/** Constructs the object */
	public EIMEventPictureAttributes(final String user, final boolean owner, final EIMPictureAttributes attrIn) {
		super(user, owner);
		// Attributes are required in addition to the base checks in the super constructor.
		if (null == attrIn) {
			throw new NullPointerException("attributes");
		}
		this.attributes = attrIn;
	}

	/** Gets attributes */
	public EIMPictureAttributes getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return super.toString() + ", attributes: " + attributes;
	}
}
