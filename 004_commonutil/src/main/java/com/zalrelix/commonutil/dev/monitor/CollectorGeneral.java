/*
 * Keeps running statistics over the value points it receives: a count, the smallest and largest
 * point, the last point and a running total. The total starts as a copy of the first point and
 * then grows in place through addValue, which keeps the first point's time. getPointTotal depends
 * on isAbsolute: absolute readings report the last point, and deltas report the summed total.
 */
package com.zalrelix.commonutil.dev.monitor;

public class CollectorGeneral<Q extends Comparable<Q>, P extends PointValue<Q, P>> extends CollectorValue<Q, P> {

    // ============================ Instance fields ============================
    // -------------------- Private non finals --------------------
    private int count;
    private P min;
    private P max;
    private P total;
    private P last;

    // ============================ Constructors ============================
    public CollectorGeneral(boolean isAbsolute) {
        super(isAbsolute);
    }

    // ============================ Pubic Instance methods ============================
    @Override
    public String toString() {
        return (isAbsolute? "Absolute": "Delta") + ", count=" + count + "; min: " + min +  "; max: " + max
            + "; sum: " + total + "; last: " + last;
    }

    @Override
    public void reset() {
        count = 0;
        min = null;
        max = null;
        last = null;
        total = null;
    }

    @Override
    public void addPoint(P point) throws NullPointerException {
        if (null == point) {
            LOG.traceWarn(LOC, "Null point");
            return;
        }

        count++;
        last = point;
        // The comparison is strict, so when two points have equal values the earlier one stays min
        // (and likewise max below).
        if (null == min || point.compareValue(min) < 0) {
            min = point;
        }
        if (null == max || point.compareValue(max) > 0) {
            max = point;
        }
        if (null == total) {
            // A copy is made so that later addValue calls never change the caller's point.
            total = point.copy();
        } else {
            total.addValue(point);
        }
    }

    public P getPointMin() {
        return min;
    }

    public P getPointMax() {
        return max;
    }

    public P getPointTotal() {
        // For absolute readings the latest value already is the running figure; for deltas the sum
        // is.
        return (isAbsolute? last: total);
    }

    @Override
    public P getPointLast() {
        return last;
    }

    @Override
    public int getCountPoint() {
        return count;
    }

    public P getPointAverage() {
        // A total of 30 over 3 points gives a point with value 10, stamped with the first point's
        // time; before any point arrives, the result is null.
        return null != total && count > 0? total.average(count): null;
    }
}
