/*
 * Base for picture stores that namespace entries by client identity, using a '/'-joined prefix of
 * the optional prefix, service name, optional server and owner name. The string is computed once
 * and cached, so later changes to the identity are not reflected in it; toString returns it.
 */
package com.zalrelix.eim.picture;

import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;

public abstract class EIMStoragePicturePrefixed
	extends EIMStoragePicture
{
	private static final char PATH_SEPARATOR = '/';

	private String prefixConcatenated = null;


	public EIMStoragePicturePrefixed(final EIMClientIdent clientIdentify,
		final IEIMFactoryObject factory)
	{
		super(clientIdentify, factory);
	}

	protected String getPrefix()
	{
		return clientIdentify.getPrefix();
	}

	protected final String getPrefixConcatenated()
	{
		if (null != prefixConcatenated) return prefixConcatenated;

		final StringBuilder sb = new StringBuilder(32);
		final String prefix = getPrefix();
		if ((null != prefix) && (prefix.length() > 0))
		{
			// A null or empty prefix or server is skipped. For example, prefix "p", service "svc",
			// no server and owner "me" give "p/svc/me/".
			sb.append(prefix).append(PATH_SEPARATOR);
		}
		sb.append(clientIdentify.getNameService()).append(PATH_SEPARATOR);

		final String server = clientIdentify.getServer();
		if ((null != server) && (server.length() > 0))
		{
			sb.append(server).append(PATH_SEPARATOR);
		}
		sb.append(clientIdentify.getNameOwner()).append(PATH_SEPARATOR);

		prefixConcatenated = sb.toString();
		return prefixConcatenated;
	}

	@Override
	public String toString()
	{
		return getPrefixConcatenated();
	}

}
