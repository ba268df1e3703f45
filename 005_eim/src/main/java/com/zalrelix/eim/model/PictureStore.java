package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;

/**
 * Stores pictures, that is their attributes and data, along with methods to set those.
 */
abstract class PictureStore
{
	/**
	 * Gets the attributes for the current user.
	 * @return picture attributes for the current user.
	 */
	abstract EIMPictureAttributes getAttributes();

	/**
	 * Gets the attributes for the given user.
	 * @param uidUser the user for which to get the attributes.
	 * @throws EIMExceptionContainer if the user is not found.
	 * @return picture attributes for the indicated user.
	 */
	abstract EIMPictureAttributes getAttributesFor(final UidUser uidUser) throws EIMExceptionContainer;

	/**
	 * Sets the attributes.
	 * @param pictureAttributes the picture attributes.
	 */
	abstract void setAttributes(final EIMPictureAttributes pictureAttributes);

	/**
	 * Sets the attributes for the given user.
	 * @param uidUser the uid for which to set the attributes for.
	 * @param pictureAttributes the attributes of the user picture.
	 * @throws EIMExceptionContainer if the user uid is not found.
	 */
	abstract void setAttributesFor(final UidUser uidUser, final EIMPictureAttributes pictureAttributes) throws EIMExceptionContainer;

	/**
	 * Sets the attributes and data for the given user.
	 * @param uidUser the user for which to set the attributes and data for.
	 * @param pictureAttributes the picture attributes.
	 * @param pictureData the picture data.
	 */
	abstract void setPicture(final UidUser uidUser, final EIMPictureAttributes pictureAttributes, final EIMPictureData pictureData);

	/**
	 * Adds the picture attributes for the given uid.
	 * @param uidUser the uid to add.
	 * @param pictureAttributes the picture attributes.
	 */
	abstract void putAttributes(final UidUser uidUser, final EIMPictureAttributes pictureAttributes);
}
