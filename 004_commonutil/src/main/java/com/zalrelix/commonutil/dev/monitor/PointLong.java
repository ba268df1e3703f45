/*
 * Provides a time-stamped long value point for the collectors. Collectors can sum it in place,
 * copy it and average it, and compareValue orders points by value. All arithmetic stays in long.
 */
package com.zalrelix.commonutil.dev.monitor;

import com.zalrelix.commonutil.lang.math.MathUtil;

public class PointLong extends PointValue<Long, PointLong> {

    // =============================== Private Instance Fields ================================================
    // ----------------------------- Private Non-Final Fields ----------------------------
    private long value;

    // =============================== Public Constructors ====================================================
    public PointLong(long time, long value) {
        super(time);
        this.value = value;
    }

    // =============================== Public Instance Methods ================================================
    // --------------------------------- Override Public Instance Methods ----------------------------
    @Override
    public String toString() {
        return "time=" + time + ", value=" + value;
    }

    // ---------------------------- Public Instance Methods ----------------------------
    public long getValueLong() {
        return value;
    }
    // =============================== Protected Instance Methods =============================================
    protected long averageValueLong(int count) {
        // Integer division truncates toward zero: a sum of 10 over 4 points gives 2, and a count
        // of 0 throws ArithmeticException.
        return value / count;
    }

    // ==== Override Instance Methods ====
    @Override
    public int compareValue(PointLong pointLong) {
        return MathUtil.compare(value, pointLong.value);
    }

    @Override
    public Long getValue() {
        return value;
    }

    @Override
    protected void addValue(PointLong point) {
        // Long addition wraps silently if the running sum goes past Long.MAX_VALUE.
        value += point.value;
    }

    @Override
    protected PointLong copy() {
        return new PointLong(time, value);
    }

    @Override
    protected PointLong average(int count) {
        // The time is kept, so the average of a running total carries the first summed point's
        // time.
        return new PointLong(time, averageValueLong(count));
    }
}
