/*
 * Persistent storage provider that pairs a database driver with a picture store, which is either a
 * plain directory or a file cache. Callers build it through createProvider and call open() to
 * connect and to check or open the picture store. They then create per-client data and picture
 * stores, and call close() to disconnect and close the cache. createStorageData registers the
 * client as an owner in the database the first time it is seen, before it hands out a DB-backed
 * data store.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.io.file.IOExceptionIllegalPath;
import com.zalrelix.commonutil.io.file.IOExceptionPathNotFound;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMStoragePicture;
import com.zalrelix.eim.picture.EIMStoragePictureCache;
import com.zalrelix.eim.picture.EIMStoragePictureFileTree;
import com.zalrelix.eim.picture.EIMStoragePicturePrefixed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public final class EIMProviderStoragePersistent extends EIMProviderStorage
                                                implements Closeable
{
    private final DbDriver   database;
    /**
     * Either a File directory or an EIMCache; open, close and createStoragePicture branch on its
     * runtime type, and any other value makes createStoragePicture return null.
     */
    private final Object     pictureStore;

    private EIMProviderStoragePersistent(DbDriver database, Object pictureStore)
    {
        this.database     = database;
        this.pictureStore = pictureStore;

        if (toTRACE)
        {
            LOG.traceInfo(LOC, "Created persistent storage provider " + this);
        }
    }

    @Override
    public EIMStorageData createStorageData(EIMClientIdent clientId, IEIMFactoryObject factory)
    {
        // Registers the client as owner on first use, then returns a DB-backed store on the same
        // executor; both checked failures become an IllegalStateException that names the client.
        EIMDBExecutorImpl executor = database.getExecutor();
        try
        {
            if (false == executor.isOwnerRegistered(clientId))
            {
                executor.registerOwner(clientId);
            }
        }
        catch (SQLException excp)
        {
            throw new IllegalStateException("Cannot register: " + clientId, excp);
        }
        catch (EIMExceptionContainer excp)
        {
            throw new IllegalStateException("Cannot register: " + clientId, excp);
        }
        return new EIMStorageDataDB(clientId, factory, executor);
    }

    @Override
    public EIMStoragePicture createStoragePicture(EIMClientIdent clientId, IEIMFactoryObject factory)
    {
        EIMStoragePicturePrefixed picture = null;
        if (pictureStore instanceof File)
        {
            File directory = (File)pictureStore;
            picture = new EIMStoragePictureFileTree(clientId, factory, directory);
        }
        else
        if (pictureStore instanceof EIMCache)
        {
            EIMCache cache = (EIMCache)pictureStore;
            picture = new EIMStoragePictureCache(clientId, factory, cache, false);
        }
        return picture;
    }

    /**
     * Connects the database first, so it is already connected when a missing path or a
     * non-directory throws; a directory is only checked, while a cache is opened.
     */
    public void open()  throws IOException, SQLException
    {
        database.connect();
        if (pictureStore instanceof File)
        {
            File directory = (File)pictureStore;
            if (false == directory.exists())
            {
                throw new IOExceptionPathNotFound(directory);
            }
            else
            if (false == directory.isDirectory())
            {
                throw new IOExceptionIllegalPath(directory, IOExceptionIllegalPath.Reason.NOT_A_DIRECTORY);
            }
        }
        else
        if (pictureStore instanceof EIMCache)
        {
            EIMCache cache = (EIMCache)pictureStore;
            cache.open();
        }
    }

    /**
     * A plain directory holds no open resources, so only a cache is closed after disconnecting.
     */
    public void close()
    {
        database.disconnect();
        if (pictureStore instanceof EIMCache)
        {
            EIMCache cache = (EIMCache)pictureStore;
            cache.close();
        }
    }

    @Override
    public String toString()
    {
        return DbgEx.toString(this) +
               ", DB "      + this.database +
               ", Picture " + this.pictureStore;
    }

    /**
     * Shared by both createProvider variants; DbDriver.create receives the driver id, database,
     * user and password, and nothing connects until open().
     */
    private static final EIMProviderStoragePersistent buildProvider(String uidDriver, String database, String user, String password, Object pictureStore)
    {
        if (null == uidDriver)
        {
            throw new NullPointerException("uidDriver");
        }

        DbDriver dbDriver = DbDriver.create(uidDriver, database, user, password);
        EIMProviderStoragePersistent provider =
            new EIMProviderStoragePersistent(dbDriver, pictureStore);

        return provider;
    }

    public static final EIMProviderStoragePersistent createProvider(String uidDriver, String database, String user, String password, File directory, int maxSize)
    {
        if (null == uidDriver)
        {
            throw new NullPointerException("driverDB");
        }

        // The cache is created here but opened only in open(); maxSize is passed through to it
        // unchanged.
        EIMCacheFile cache = new EIMCacheFile(directory, maxSize, false);
        return buildProvider(uidDriver, database, user, password, cache);
    }

    /**
     * The directory is not checked here; open() reports a missing path or a non-directory.
     */
    public static final EIMProviderStoragePersistent createProvider(String uidDriver, String database, String user, String password, File directory)
    {
        return buildProvider(uidDriver, database, user, password, directory);
    }

}
