package com.zalrelix.commonutil.dev.monitor;

/**
 * Self-typed, mutable quantity: add and reset change this object. copy must be independent,
 * because PointQuantity sums into a copy.
 */
public interface  IQuantity<T extends IQuantity> extends Comparable<T>{
    /**
     * Sets the value to the sum of <code>other</code> and the
     * current value (this).
     * @param other the other quantity to add to current quantity.
     */
    void add(T other);

    /**
     * Resets this quantity value.
     */
    void reset();

    /**
     * Returns a copy of this quantity
     *
     * @return a copy of this quantity
     */
    T copy();

    /**
     * Returns the quantity value average (i.e. mean) for the specified number of points.
     *
     * @param count the number of points.
     */
    T average(int count);
}
