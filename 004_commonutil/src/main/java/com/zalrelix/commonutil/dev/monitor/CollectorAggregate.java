package com.zalrelix.commonutil.dev.monitor;

/**
 * Collector decorator, creating aggregation of data points.
 * When the count or time window is exceeded, the average of the accumulated points is pushed to the delegate collector.
 */
public class CollectorAggregate<Q extends Comparable<Q>, P extends PointValue<Q, P>> extends CollectorAccumulate<Q, P> {

    // ============================ Instance fields ============================
    // -------------------- Private finals --------------------
    private final CollectorValue<Q, P> delegate;

    // ============================ Constructors ============================
    public CollectorAggregate(int countMax, long timeDeltaMax, CollectorValue<Q, P> delegate) {
        // Reuses the delegate's absolute or delta mode. The delegate must not be null because it
        // is dereferenced here.
        super(delegate.isAbsolute, countMax, timeDeltaMax);
        this.delegate = delegate;
    }

    public final CollectorValue<Q, P> getCollectorDelegate() {
        return delegate;
    }

    // ============================ Protected Instance methods ============================
    @Override
    protected void onRemoveBefore(P point) {
    }

    // ============================ Pubic Instance methods ============================
    @Override
    public void addPoint(P point) throws NullPointerException {
        if (null == point) {
            LOG.traceWarn(LOC, "Null point");
            return;
        }

        final int countMax = getCountMax();
        final long timeDeltaMax = getTimeDeltaMax();
        final P head = (getCountPointAcc() > 0 ? getPointFirst() : null);

        // getPointAverage covers every point added since the last reset, including points already
        // trimmed from the accumulated list.
        if ((countMax > 0 && getCountPointAcc() > countMax)
        ||  (timeDeltaMax > 0 && null != head && head.time - point.time > timeDeltaMax)) {
            // Push the average aggregate to the delegate
            final P pointAgr = getPointAverage();
            // The average is null until at least one point has been added.
            if (null != pointAgr) {
                delegate.addPoint(pointAgr);
            }
        }

        // The incoming point is added after the check, so it is never part of the aggregate pushed
        // for this call.
        super.addPoint(point);
    }
}
