/*
 * Represents a time-stamped sample whose value type subclasses define. Natural ordering, equals
 * and hashCode all use only the time, so sorting and binary search in the collectors go by time.
 */
package com.zalrelix.commonutil.dev.monitor;

import com.zalrelix.commonutil.lang.math.MathUtil;

abstract public class Point<Q, P extends Point<Q, P>> implements Comparable<P> {

    // ============================ Instance fields ============================
    /** Time of the point */
    protected final long time;

    // ============================ Constructors ============================
    public Point(long time) {
        this.time = time;
    }

    // ============================ Pubic Instance methods ============================
    public final long getTime() {
        return time;
    }

    public abstract Q getValue();

    @Override
    public String toString() {
        return "time=" + time + ", value=" + getValue();
    }

    @Override
    public int compareTo(P d) {
        return compareTime(d);
    }

    public final int compareTime(P d) {
        return MathUtil.compare(time, d.time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || false == (o instanceof Point)) return false;
        // Two points with the same time are equal even if their values or subclasses differ.
        return time == ((Point) o).time;
    }

    @Override
    public int hashCode() {
        // Folds the long time into an int the same way Long.hashCode does, matching equals.
        return (int) (time ^ (time >>> 32));
    }

}
