/*
 * Provides the base for collectors of value points. The isAbsolute flag is fixed at construction
 * and tells whether points are readings or deltas; CollectorGeneral checks it to choose what
 * getPointTotal returns.
 */
package com.zalrelix.commonutil.dev.monitor;

/**
 * Collector of value points.
 */
public abstract class CollectorValue<Q extends Comparable<Q>, P extends PointValue<Q, P>> extends Collector<Q, P> {

    // -------------------- Protected finals --------------------
    protected final boolean isAbsolute;

    // ============================ Constructors ============================
    protected CollectorValue(boolean isAbsolute) {
        this.isAbsolute = isAbsolute;
    }

    // =============================== Pubic Instance methods ========================
    public abstract int getCountPoint();

    public abstract P getPointLast();
}
