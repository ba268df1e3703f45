/*
 * Abstract factory for per-client storage: a subclass turns a client identity and an object
 * factory into a data store and a picture store.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.picture.EIMStoragePicture;

public abstract class EIMProviderStorage
{
    static final EIMLogger    LOG = EIMLogger.getInstance();
    static final EIMLogger.LogModule LOC = EIMLogger.LogModule.STORAGE_DB;

    /**
     * Computed once when the class loads, so later changes to the log level do not switch tracing
     * on or off.
     */
    static final boolean toTRACE = LOG.canLogInfo(LOC);

    public abstract EIMStorageData createStorageData(EIMClientIdent clientId, IEIMFactoryObject factory);
    
    public abstract EIMStoragePicture createStoragePicture(EIMClientIdent clientId, IEIMFactoryObject factory);
}
