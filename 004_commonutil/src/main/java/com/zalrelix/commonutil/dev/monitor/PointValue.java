/*
 * Adds value handling to a time-stamped point. It compares values by their natural ordering, and
 * it declares the copy, in-place add and average hooks that CollectorGeneral uses to keep min,
 * max, total and mean.
 */
package com.zalrelix.commonutil.dev.monitor;

public abstract class PointValue<Q extends Comparable<Q>, P extends PointValue<Q, P>> extends Point<Q, P> {

    // =============================== Public Constructors =================================================
    public PointValue(long time) {
        super(time);
    }

    // =============================== Public Instance Methods ================================================
    public int compareValue(P pointGen) {
        // Uses the natural ordering of the value type; a null value here throws
        // NullPointerException.
        return getValue().compareTo(pointGen.getValue());
    }
    // =============================== Protected Instance Methods =============================================
    protected abstract P copy();

    protected abstract void addValue(P other);

    protected abstract P average(int count);
}
