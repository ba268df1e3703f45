/*
 * Stores each user's picture bytes as an item in an EIMCache, keyed by the parent's prefix string
 * followed by the user id. Save, load, has and delete each build the key through getUserKey and
 * forward to the cache, while delete-all removes every key matching a lazily compiled prefix
 * pattern. Storage errors on save are rethrown as IOException, but load lets them pass through
 * unchanged.
 */
package com.zalrelix.eim.picture;

import com.zalrelix.commonutil.io.base.IOExceptionEx;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.storage.EIMCache;
import com.zalrelix.eim.storage.EIMExceptionStorage;

import java.io.IOException;
import java.util.regex.Pattern;

public class EIMStoragePictureCache
	extends EIMStoragePicturePrefixed
{
	private final EIMCache cache;
	/**
	 * When false, requestClose leaves the cache open so another holder can keep using it;
	 * requestOpen opens it either way.
	 */
	private final boolean ownsCache;
	/**
	 * Compiled on first use by getPrefixPattern and reused afterwards.
	 */
	private Pattern prefixPattern = null;

	public EIMStoragePictureCache(
		final EIMClientIdent clientIdentify,
		final IEIMFactoryObject factory,
		final EIMCache cache,
		final boolean ownsCache)
	{
		super(clientIdentify, factory);
		if (null == cache) throw new NullPointerException("cache");
		this.cache = cache;
		this.ownsCache = ownsCache;
	}

	protected String getUserKey(final boolean isOwner, final UidUser uid)
	{
		if (null == uid) throw new NullPointerException("uidUser");
		// For a concatenated prefix of "p/svc/me/" the key becomes "p/svc/me/" followed by the
		// id's string form.
		return getPrefixConcatenated() + uid;
	}

	protected String getPrefixRegex()
	{
		// Quoting makes every character of the prefix match literally instead of as regex syntax.
		return Pattern.quote(getPrefixConcatenated());
	}

	protected final Pattern getPrefixPattern()
	{
		// The pattern is built only once, so an overriding getPrefixRegex must return the same
		// value on every call.
		if (null != prefixPattern) return prefixPattern;
		prefixPattern = Pattern.compile(getPrefixRegex() + ".*",
			Pattern.UNICODE_CASE);
		return prefixPattern;
	}

	@Override
	protected void requestSave(final boolean isOwner, final UidUser uidUser,
		final EIMPictureData pictureData)
		throws IOException
	{
		final String key = getUserKey(isOwner, uidUser);
		try
		{
			cache.setItem(key, pictureData.getData());
		}
		catch (EIMExceptionStorage ex)
		{
			throw new IOExceptionEx(ex);
		}
	}

	@Override
	protected EIMPictureData requestLoad(final boolean isOwner, final UidUser uidUser)
		throws EIMExceptionStorage, IOException
	{
		final String key = getUserKey(isOwner, uidUser);
		final byte[] buff = cache.getItem(key);
		// The cache keeps only raw bytes, so the picture type is set to UNKNOWN.
		return new EIMPictureData(EIMTypePicture.UNKNOWN, buff);
	}

	@Override
	protected boolean requestHas(final boolean isOwner, final UidUser uidUser)
	{
		final String key = getUserKey(isOwner, uidUser);
		return cache.hasItem(key);
	}

	@Override
	protected boolean requestDelete(final boolean isOwner, final UidUser uidUser)
		throws IOException
	{
		final String key = getUserKey(isOwner, uidUser);
		return cache.deleteItem(key);
	}

	@Override
	protected void requestDeleteAll()
	{
		final Pattern prefix = getPrefixPattern();
		cache.deleteListItem(prefix);
	}

	@Override
	protected void requestOpen()
		throws IOException
	{
		cache.open();
	}

	@Override
	protected void requestClose()
	{
		if (ownsCache) cache.close();
	}

	final String[] getListKeyAll()
		throws IOException
	{
		return cache.getListKey();
	}

}
