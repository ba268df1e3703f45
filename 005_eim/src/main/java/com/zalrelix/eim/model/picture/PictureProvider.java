package com.zalrelix.eim.model.picture;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Interface that represents object which can request/takes external pictures.
 */
public interface PictureProvider {

	/**
	 * Loads (requests) picture for given user by uid contact / this user
	 *
	 * @throws EIMExceptionNet If can't obtain the server-side data
	 */
	public IEIMPictureData loadPicture(UidUser forUid, boolean thisUser) throws EIMExceptionNet;

	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	/**
	 * Checks the picture of the given user against the given checksum.
	 */
	public boolean checkPicture(UidUser forUid, String oldChecksum);
}
