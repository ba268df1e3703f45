/*
 * Provides a time-stamped double value point for the collectors. copy, addValue and average let
 * CollectorGeneral keep a running sum and produce a mean, and compareValue orders points by value
 * for min, max and median.
 */
package com.zalrelix.commonutil.dev.monitor;

import com.zalrelix.commonutil.lang.math.MathUtil;

public class PointDouble extends PointValue<Double, PointDouble> {

    // =============================== Private Instance Fields ================================================
    // ----------------------------- Private Non-Final Fields ----------------------------
    private double value;

    // =============================== Public Constructors ====================================================
    public PointDouble(long time, double value) {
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
    @Override
    public Double getValue() {
        return value;
    }

    public double getValueDouble() {
        return value;
    }
    // =============================== Protected Instance Methods =============================================
    // --------------------------------- Override Protected Instance Methods ----------------------------
    @Override
    protected PointDouble copy() {
        // The copy keeps this point's time, so a running total keeps the time of the first point
        // it was copied from.
        return new PointDouble(time, value);
    }

    @Override
    protected void addValue(PointDouble point) {
        // Changes this point in place; only the collector's private total copy is meant to grow
        // this way.
        value += point.value;
    }

    @Override
    protected PointDouble average(int count) {
        // Floating division: a sum of 7.5 over 3 points gives 2.5, and a count of 0 gives infinity
        // or NaN rather than an exception.
        return new PointDouble(time, value / count);
    }

    // ----------------------------- Override Public Instance Methods ----------------------------------------
    @Override
    public int compareValue(PointDouble pointDouble) {
        // Both values are boxed so that MathUtil.compare receives Double objects.
        return MathUtil.compare(Double.valueOf(value), Double.valueOf(pointDouble.value));
    }
}
