/*
 * Picture cache over a temporary file cache of size 8192 that it closes itself, falling back to an
 * EIMCacheNull when the temporary cache cannot be created. Keys are plain user names with no
 * prefix, so the prefix regex is empty and delete-all's pattern ".*" matches every entry in the
 * cache.
 */
package com.zalrelix.eim.picture;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.storage.EIMCache;
import com.zalrelix.eim.storage.EIMCacheFileTemp;
import com.zalrelix.eim.storage.EIMCacheNull;
import com.zalrelix.eim.storage.EIMExceptionStorage;

import java.io.IOException;

public final class EIMStoragePictureCacheTemp
	extends EIMStoragePictureCache
{
	private static final int TEMP_CACHE_SIZE = 8192;


	private EIMStoragePictureCacheTemp(final EIMClientIdent clientIdentify,
		final IEIMFactoryObject factory,
		final EIMCache cache)
	{
		super(clientIdentify, factory, cache, true);
	}

	@Override
	protected String getUserKey(final boolean isOwner, final UidUser uid)
	{
		// Unlike the parent, the key leaves out the prefix; a null uid throws NullPointerException
		// at this call.
		return uid.getName();
	}

	@Override
	protected String getPrefixRegex()
	{
		return "";
	}

	protected String[] requestGetListUidUser()
		throws EIMExceptionStorage
	{
		try
		{
			// Every key here is a user name, so the full key list serves as the user list.
			return this.getListKeyAll();
		}
		catch (final IOException ex)
		{
			throw new EIMExceptionStorage(ex);
		}
	}


	public static final EIMStoragePictureCacheTemp createStorage(final EIMClientIdent clientIdentify,
		final IEIMFactoryObject factory)
	{
		if (null == clientIdentify) throw new NullPointerException("clientIdentify");
		if (null == factory) throw new NullPointerException("factory");
		EIMCache cache;
		try
		{
			cache = EIMCacheFileTemp.createCache(TEMP_CACHE_SIZE);
		}
		catch (Exception ex)
		{
			LOG.traceWarnWithError(EIMLogger.LogModule.GLOBAL,
				"Cannot create temporary EIM cache", ex);
			// The warning is logged and EIMCacheNull is used instead, so createStorage still
			// returns a storage object.
			cache = new EIMCacheNull();
		}
		return new EIMStoragePictureCacheTemp(clientIdentify, factory, cache);
	}

}
