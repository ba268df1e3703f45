/*
 * Contract for reading pictures and their attributes for a named user or for the owner, and for
 * requesting those pictures. It also covers setting the owner's picture from a Swing Icon or raw
 * bytes, clearing it, and registering listeners for picture events. The declared exceptions let
 * methods reject null or invalid user names and requests made in an unsuitable state.
 */
package com.zalrelix.eim.picture;

import com.zalrelix.eim.model.exception.EIMException;

import java.io.IOException;

import javax.swing.Icon;

public interface IEIMManipulatorPicture
{
	EIMPicture getPicture(final String nameUser)
		throws NullPointerException, IllegalArgumentException, EIMException;

	EIMPictureAttributes getPictureAttr(final String nameUser)
		throws NullPointerException, IllegalArgumentException, EIMException;

	boolean requestPicture(final String nameUser)
		throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMException;


	EIMPicture getPictureOwner()
		throws EIMException;

	EIMPictureAttributes getPictureAttrOwner()
		throws EIMException;

	boolean requestPictureOwner()
		throws IllegalStateException, EIMException;


	void setPictureOwner(Icon icon)
		throws NullPointerException, IOException, EIMException;

	void setPictureOwner(byte[] dataPicture)
		throws IOException, EIMException;

	void clearPictureOwner()
		throws EIMException;


	void addListener(final IEIMListenerPicture listener)
		throws NullPointerException;

	void removeListener(final IEIMListenerPicture listener)
		throws NullPointerException;

}
