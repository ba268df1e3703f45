package com.zalrelix.eim.storage;

import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMStoragePicture;
import com.zalrelix.eim.picture.EIMStoragePictureCacheTemp;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Storage kept only while the program runs: contact lists in an in-memory HSQLDB database,
 * pictures in a temporary file cache. Used when a client is created without a storage provider.
 */
public final class TempStorageProvider extends EIMProviderStorage
{
    /** Scripts creating the tables and routines of the database. */
    static final String[] QUERIES_CREATE = { "CreateTables", "CreateRoutines" };

    private static final AtomicInteger counter = new AtomicInteger();

    private final EIMDBExecutorImpl executor;
    private boolean created = false;

    public TempStorageProvider()
    {
        // Each provider gets its own in-memory database.
        this.executor = new HsqldbExecutor(
            new ConnectionDataSource("jdbc:hsqldb:mem:eimtemp" + counter.incrementAndGet()), true);
    }

    @Override
    public synchronized EIMStorageData createStorageData(EIMClientIdent clientId, IEIMFactoryObject factory)
    {
        try
        {
            if (false == created)
            {
                executor.executeListQuery(QUERIES_CREATE);
                created = true;
            }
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
        return EIMStoragePictureCacheTemp.createStorage(clientId, factory);
    }
}
