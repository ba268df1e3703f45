/*
 * Wraps an IQuantity as a value point. The copy, add and average operations are passed on to the
 * quantity itself, so the collectors can treat any quantity type like a number.
 */
package com.zalrelix.commonutil.dev.monitor;

/**
 * Value point wrapper of {@link IQuantity}
 */
public class PointQuantity<Q extends IQuantity<Q>> extends PointValue<Q, PointQuantity<Q>> {

    // ============================ Instance fields ============================
    // ------------------------------ Protected final fields ------------------------------
    protected final Q value;

    // ============================ Constructors ============================
    public PointQuantity(long time, Q value) {
        super(time);
        this.value = value;
    }

    // ============================ Pubic Instance methods ============================
    @Override
    public final Q getValue() {
        return value;
    }

    // =============================== Protected Instance Methods =============================================
    // --------------------------------- Override Protected Instance Methods ----------------------------
    @Override
    protected PointQuantity<Q> copy() {
        // Copies the quantity as well as the point, so adding into the copy leaves the original
        // point's value untouched.
        return new PointQuantity<Q>(time, value.copy());
    }

    @Override
    protected void addValue(PointQuantity<Q> quantityPoint) {
        // The field is final, but the quantity it refers to is changed in place by add.
        value.add(quantityPoint.getValue());
    }

    @Override
    protected PointQuantity<Q> average(int count) {
        // The point keeps this point's time, and its value is the quantity's own average for
        // count.
        return new PointQuantity<Q>(time, value.average(count));
    }


}
