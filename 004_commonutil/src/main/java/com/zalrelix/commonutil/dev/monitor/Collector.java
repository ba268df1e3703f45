package com.zalrelix.commonutil.dev.monitor;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLogger;

/**
 * Base class of the collectors receiving data points.
 */
public abstract class Collector<Q, P extends Point<Q, P>> {

    // ------------------------------ Package-protected static fields ------------------------------
    static final ILogger LOG = CommonUtilLogger.getInstance();
    /**
     * Every monitor collector traces under the MON category of the shared common-util logger.
     */
    static final String LOC = CommonUtilLogger.MON;

    // ============================ Pubic Instance methods ============================
    public abstract void addPoint(P point);

    // ============================ Protected Instance methods ============================
    protected abstract void reset();
}
