package com.zalrelix.eim.model.picture;

import com.zalrelix.eim.util.EIMChecksum;

import javax.swing.Icon;

/**
 * Picture (avatar) of the owner or of a contact: its format, its bytes and their checksum.
 */
public interface IEIMPictureData {

	EIMTypePicture getType();

	byte[] getData();

	EIMChecksum getChecksum();

	/**
	 * @return the picture as an icon, or null if the data cannot be shown.
	 */
	Icon getIcon();
}
