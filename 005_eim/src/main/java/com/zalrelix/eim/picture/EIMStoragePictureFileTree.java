/*
 * Keeps each user's picture as a file under a root folder. The file's path is made of encoded
 * prefix, service, optional server and owner name segments, and the file is named by the encoded
 * user name plus ".dat". fileFor derives every path. Passing a null user yields the owner folder,
 * which requestOpen creates, requestDeleteAll removes recursively and requestGetListUidUser lists.
 * A failed save removes any partly written file before the error is rethrown.
 */
package com.zalrelix.eim.picture;

import com.zalrelix.commonutil.io.file.FileFilterPattern;
import com.zalrelix.commonutil.io.file.FileIOUtil;
import com.zalrelix.commonutil.io.file.FileSystemUtil;
import com.zalrelix.commonutil.io.file.IOExceptionIllegalPath;
import com.zalrelix.commonutil.io.file.IOExceptionPathNotFound;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.storage.EIMExceptionStorage;

import java.io.File;
import java.io.IOException;

public class EIMStoragePictureFileTree
	extends EIMStoragePicturePrefixed
{
	private static final boolean useFiles = true;
	private static final String FILE_EXTENSION = ".dat";

	/**
	 * Used only when listing the owner folder's stored picture files.
	 */
	private static final FileFilterPattern datFilter = new FileFilterPattern(
		"Picture files", "\\.dat", false);

	private final File rootFolder;


	public EIMStoragePictureFileTree(final EIMClientIdent clientIdentify,
		final IEIMFactoryObject factory,
		final File folder)
		throws NullPointerException
	{
		super(clientIdentify, factory);
		if (null == folder) throw new NullPointerException("folder");
		rootFolder = folder;
	}

	private final static void validateFolder(final File folder)
		throws IOExceptionPathNotFound, IOExceptionIllegalPath
	{
		if (null == folder) throw new NullPointerException("folder");
		if (false == folder.exists()) throw new IOExceptionPathNotFound(folder);
		if (false == folder.isDirectory()) throw new IOExceptionIllegalPath(folder,
				IOExceptionIllegalPath.Reason.NOT_A_DIRECTORY);
	}

	/**
	 * Segments follow the same order as getPrefixConcatenated but each passes through encodePath,
	 * and an empty or null prefix or server is skipped. For example, service "svc", owner "me" and
	 * user "bob" give rootFolder/svc/me/bob.dat when encoding leaves them unchanged.
	 */
	private File fileFor(final UidUser uidUser)
	{
		final StringBuilder sb = new StringBuilder(64);
		final String prefix = getPrefix();
		if ((null != prefix) && (prefix.length() > 0))
		{
			sb.append(StringCodecUtil.encodePath(prefix, useFiles)).append('/');
		}
		sb.append(StringCodecUtil.encodePath(clientIdentify.getNameService(), useFiles))
			.append('/');

		final String server = clientIdentify.getServer();
		if ((null != server) && (server.length() > 0))
		{
			sb.append(StringCodecUtil.encodePath(server, useFiles)).append('/');
		}
		sb.append(StringCodecUtil.encodePath(clientIdentify.getNameOwner(), useFiles))
			.append('/');
		if (null != uidUser)
		{
			sb.append(StringCodecUtil.encodePath(uidUser.getName(), useFiles));
			sb.append(FILE_EXTENSION);
		}

		return new File(rootFolder, sb.toString());
	}

	private File getExistingFile(final UidUser uidUser)
		throws EIMExceptionStorage
	{
		final File file = fileFor(uidUser);
		// A missing picture surfaces as EIMExceptionStorage rather than as an IOException from the
		// read.
		if (false == file.exists())
		{
			throw new EIMExceptionStorage("Picture does not exits: " + file);
		}
		return file;
	}

	private final boolean deleteFile(final File file)
	{
		if (file.exists())
		{
			// A failed delete still counts as success if the file is gone. Otherwise deletion is
			// scheduled for JVM exit and false is returned, and a file that never existed also
			// gives false.
			if ((false == file.delete()) && file.exists())
			{
				LOG.traceWarn(LOC, "Cannot delete: " + file);
				file.deleteOnExit();
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	protected void requestSave(final boolean isOwner, final UidUser uidUser,
		final EIMPictureData pictureData)
		throws IOException
	{
		final File fileTarget = fileFor(uidUser);
		try
		{
			FileIOUtil.writeFileFull(pictureData.getData(), fileTarget);
		}
		catch (final IOException ex)
		{
			// Removes a partly written file so a later has or load does not find truncated data.
			deleteFile(fileTarget);
			throw ex;
		}
	}

	@Override
	protected EIMPictureData requestLoad(final boolean isOwner, final UidUser uidUser)
		throws EIMExceptionStorage, IOException
	{
		final File fileSource = getExistingFile(uidUser);
		final byte[] buff = FileIOUtil.readFileFull(fileSource);
		return new EIMPictureData(EIMTypePicture.UNKNOWN, buff);
	}

	@Override
	protected boolean requestHas(final boolean isOwner, final UidUser uidUser)
	{
		final File file = fileFor(uidUser);
		return file.exists();
	}

	@Override
	protected boolean requestDelete(final boolean isOwner, final UidUser uidUser)
	{
		final File file = fileFor(uidUser);
		return deleteFile(file);
	}

	@Override
	protected void requestDeleteAll()
	{
		// The null user makes fileFor return the owner folder instead of a picture file.
		final File folderRoot = fileFor((UidUser) null);
		if (folderRoot.exists())
		{
			try
			{
				FileSystemUtil.deletePath(folderRoot);
			}
			catch (final IOException ex)
			{
				// Errors are only logged, so delete-all never reports failure to its caller.
				LOG.traceErrError(LOC, ex);
			}
		}
	}

	@Override
	protected void requestOpen()
		throws IOException
	{
		final File folderRoot = fileFor((UidUser) null);
		// mkdirs returns false both when the folder already exists and when creation fails.
		// validateFolder separates these cases by throwing only if the path is missing or not a
		// directory.
		if (false == folderRoot.mkdirs())
		{
			validateFolder(folderRoot);
		}
	}

	@Override
	protected void requestClose()
	{
	}

	protected String[] requestGetListUidUser()
		throws EIMExceptionStorage
	{
		// With a null user this checks the owner folder and throws if it does not exist.
		final File folderRoot = getExistingFile(null);
		if (false == folderRoot.isDirectory()) throw new EIMExceptionStorage("No root folder: " +
			folderRoot);
		final String[] ret = folderRoot.list(datFilter);
		// File.list returns null on an I/O error, which is turned into a storage exception here.
		if (null == ret) throw new EIMExceptionStorage("Cannot list folder: " + folderRoot);
		return ret;
	}

	@Override
	public String toString()
	{
		return super.toString() + ", rootFolder=" + rootFolder;
	}

}
