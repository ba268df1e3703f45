/*
 * Picture storage that keeps nothing: saves are discarded, has always answers false, load always
 * throws EIMExceptionStorage and delete reports success. Open, close and delete-all do nothing, so
 * it can fill any place that needs a storage without persisting data.
 */
package com.zalrelix.eim.picture;

import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.storage.EIMExceptionStorage;

import java.io.IOException;

public final class EIMStoragePictureNull
	extends EIMStoragePicture
{
	public EIMStoragePictureNull(final EIMClientIdent clientIdentify,
		final IEIMFactoryObject factory)
	{
		super(clientIdentify, factory);
	}

	@Override
	protected void requestSave(final boolean isOwner, final UidUser uidUser,
		final EIMPictureData pictureData)
		throws IOException
	{
	}

	@Override
	protected EIMPictureData requestLoad(final boolean isOwner, final UidUser uidUser)
		throws EIMExceptionStorage, IOException
	{
		throw new EIMExceptionStorage("Cache is dummy");
	}

	@Override
	protected boolean requestHas(final boolean isOwner, final UidUser uidUser)
	{
		return false;
	}

	@Override
	protected boolean requestDelete(final boolean isOwner, final UidUser uidUser)
	{
		// Reports success because no picture for the user remains stored.
		return true;
	}

	@Override
	protected void requestDeleteAll()
	{
	}

	@Override
	protected void requestOpen()
	{
	}

	@Override
	protected void requestClose()
	{
	}

}
