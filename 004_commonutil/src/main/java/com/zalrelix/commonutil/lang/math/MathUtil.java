/*
 * Static numeric helpers: finiteness tests for float and double, validation and membership tests
 * for lists of integer [low, high] pairs, null-aware and primitive three-way comparisons, clamping
 * to a range, lexicographic comparison of int and long arrays, byte-range equality, decimal
 * rounding, base-2 logarithm and rounding to a power of two. The methods share no mutable state.
 * The rounding methods read a constant table of powers of ten and a precision cap, and log2
 * divides by the cached natural log of 2. isInBound indexes each pair without checks of its own,
 * so a list not first passed through checkListBound can raise NullPointerException or
 * ArrayIndexOutOfBoundsException.
 */
package com.zalrelix.commonutil.lang.math;

/** Math Utility */
public class MathUtil {

    /**
     * Natural log of 2, the divisor that turns a natural log into a base-2 log in log2.
     */
    public static final double LOG2 = Math.log(2.0D);

    //region check float/double/int etc
    public static final boolean isDeterminate(float a) {
        // True only for finite values; NaN and both infinities give false.
        return (false == Float.isNaN(a)) && (false == Float.isInfinite(a));
    }

    /**
     * Alias with the same result as isDeterminate(float); the double pair below works the same
     * way.
     */
    public static final boolean isDeterminated(float a) {
        return isDeterminate(a);
    }

    public static final boolean isDeterminate(double a) {
        return (false == Double.isNaN(a)) && (false == Double.isInfinite(a));
    }

    public static final boolean isDeterminated(double a) {
        return isDeterminate(a);
    }
    //endregion check float/double/int etc

    //region prepare and check listBound
    public static void checkListBound(int[][] listBound) throws NullPointerException, IllegalArgumentException {
        // Rejects a null or empty list, a null or non-two-element pair, and any pair whose low end
        // is negative or above its high end; e.g. {{0,5},{3,3}} passes and {{4,2}} fails at index
        // 0.
        if (null == listBound) {
            throw new NullPointerException("listBound");
        }
        if (0 == listBound.length) {
            throw new IllegalArgumentException("listBound is empty");
        }
        for (int i = 0; i < listBound.length; i++) {
            if (null == listBound[i]) {
                throw new NullPointerException("listBound[" + i + "] is null");
            } else if (2 != listBound[i].length) {
                throw new IllegalArgumentException("length of listBound[" + i + "] isn't 2");
            }
            if ((listBound[i][0] < 0) || (listBound[i][0] > listBound[i][1])) {
                throw new IllegalArgumentException("incorrect elements in" + "listBound[" + i + "]");
            }
        }
    }
    //endregion prepare and check listBound

    //region check is some value in range from listBound
    public static boolean isInBound(int value, int[][] listBound) {
        // Returns true only when value lies inside every pair, bounds inclusive: with
        // {{0,5},{3,9}}, 4 gives true and 2 gives false because 2 < 3. An empty list gives true.
        for (int i = 0; i < listBound.length; i++) {
            if ((listBound[i][0] > value) || (listBound[i][1] < value)) {
                return false;
            }
        }
        return true;
    }
    //endregion

    //region comparing
    public static final <T extends Comparable<T>> int compare(T v1, T v2) {
        int result;
        if (null == v1 || null == v2) {
            // A null sorts below any non-null value: (x, null) gives Integer.MAX_VALUE, (null, x)
            // gives Integer.MIN_VALUE and (null, null) gives 0, so callers must test the sign, not
            // equality with 1 or -1.
            result = (null != v1) ? Integer.MAX_VALUE : ((null != v2) ? Integer.MIN_VALUE : 0);
        } else {
            result = v1.compareTo(v2);
        }
        return result;
    }

    public static final int compare(long v1, long v2){
        // Uses comparisons rather than subtraction, so extreme pairs such as Long.MIN_VALUE and
        // Long.MAX_VALUE cannot overflow the result.
        return v1 < v2 ? -1 : (v1 > v2 ? 1 : 0);
    }

    public static final int compare(int v1, int v2){
        return v1 < v2 ? -1 : (v1 > v2 ? 1 : 0);
    }
    //endregion

    //region limitInRange
    public static int limitInRange(int v, final int min, final int max) throws IllegalArgumentException {
        // An inverted range is rejected; min equal to max is allowed and pins every input to that
        // value.
        if (min > max) {
            throw new IllegalArgumentException("Invalid range " + min + '-' + max);
        }
        v = (v > max) ? max : ((v < min) ? min : v);
        return v;
    }

    public static long limitInRange(long v, final long min, final long max) throws IllegalArgumentException {
        if (min > max) {
            throw new IllegalArgumentException("Invalid range " + min + '-' + max);
        }
        v = (v > max) ? max : ((v < min) ? min : v);
        return v;
    }

    public static double limitInRange(double v, final double min, final double max) throws IllegalArgumentException {
        // NaN bounds would slip past the min > max test because every NaN comparison is false, so
        // they are checked explicitly.
        if (Double.isNaN(min) || Double.isNaN(max) || min > max) {
            throw new IllegalArgumentException("Invalid range " + min + '-' + max);
        }
        // A NaN input is mapped to min, since it would pass through both comparisons below
        // unchanged.
        if (Double.isNaN(v)) {
            v = min;
        } else {
            v = (v > max) ? max : ((v < min) ? min : v);
        }
        return v;
    }
    //endregion limitInRange

    //region compareArrays
    public static final int compareArrays(int[] v1, int[] v2) throws NullPointerException {
        if(null == v1){
            throw new NullPointerException("array1");
        }
        if(null == v2){
            throw new NullPointerException("array2");
        }
        int result = 0;
        // Lexicographic: the loop stops at the first differing element, and if the shared prefix
        // is equal the shorter array is smaller, so {1,2} vs {1,2,3} gives -1 and {1,3} vs {1,2,9}
        // gives 1.
        for(int i = 0; i < v1.length && i < v2.length && 0 == result; i++){
            result = (v1[i] < v2[i]) ? -1 : ((v1[i] > v2[i]) ? 1 : 0);
        }
        if(0 == result){
            result = (v1.length < v2.length) ? -1 : ((v1.length > v2.length) ? 1 : 0);
        }
        return result;
    }

    public static final int compareArrays(long[] v1, long[] v2) throws NullPointerException {
        if(null == v1){
            throw new NullPointerException("array1");
        }
        if(null == v2){
            throw new NullPointerException("array2");
        }
        int result = 0;
        for(int i = 0; i < v1.length && i < v2.length && 0 == result; i++){
            result = (v1[i] < v2[i]) ? -1 : ((v1[i] > v2[i]) ? 1 : 0);
        }
        if(0 == result){
            result = (v1.length < v2.length) ? -1 : ((v1.length > v2.length) ? 1 : 0);
        }
        return result;
    }
    //endregion compareArrays

    //region equalArray
    public static final boolean equalArray(byte[] array1, int offset1, byte[] array2, int offset2, int length) throws NullPointerException, IllegalArgumentException {
        if(null == array1){
            throw new NullPointerException("array1");
        }
        if(null == array2){
            throw new NullPointerException("array2");
        }
        // Zero or negative length is an error rather than a trivial match, and both ranges are
        // bounds-checked before the loop touches either array.
        if (length <= 0) {
            throw new IllegalArgumentException("Invalid length " + length);
        }
        if(offset1 < 0){
            throw new IllegalArgumentException("Negative offset1: " + offset1);
        }
        if(array1.length < offset1+length){
            throw new IllegalArgumentException("Invalid offset/length1: " + offset1+'+'+length+'>'+array1.length);
        }
        if(offset2 < 0){
            throw new IllegalArgumentException("Negative offset2: " + offset2);
        }
        if(array2.length < offset2+length){
            throw new IllegalArgumentException("Invalid offset/length2: " + offset2+'+'+length+'>'+array2.length);
        }
        // The same array at the same offset equals itself, so the element loop is skipped.
        if(array1 == array2 && offset1 == offset2){
            return true;
        }
        if(null == array1 || null == array2){
            return false;
        }
        for(int i = 0; i < length; i++){
            if(array1[i+offset1] != array2[i+offset2]){
                return false;
            }
        }
        return true;
    }
    //endregion equalArray

    //region Rounds

    /**
     * Max precision.
     */
    private static final int MAX_PRECISION = 16;

    /**
     * Storage of 10^0, 10^1, 10^2, ..., 10^n value
     */
    private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000};

    public static final float roundPrecision(float value, int precision) throws IllegalArgumentException {
        if (false == isDeterminate(value)) {
            throw new IllegalArgumentException("Cannot round not determined " + value);
        }
        if (precision < 0) {
            throw new IllegalArgumentException("Negative precision " + precision);
        }
        if (0 == precision) {
            // Precision 0 rounds to a whole number with Math.round(float), which yields an int, so
            // values beyond the int range are returned as given.
            return (Math.abs(value) > Integer.MAX_VALUE) ? value : Math.round(value);
        }
        // Precisions above 16 are capped at 16; 1 to 6 read the table and 7 to 16 use Math.pow.
        if (precision > MAX_PRECISION) {
            precision = MAX_PRECISION;
        }
        double power;
        if (precision < POWERS_OF_TEN.length) {
            power = POWERS_OF_TEN[precision];
        } else {
            power = Math.pow(10, precision);
        }
        // Scales, rounds half up to a long, then scales back: 1.2345 at precision 2 becomes about
        // 123.45, rounds to 123 and returns 1.23. If the scaled value exceeds the long range the
        // input is returned unrounded.
        return (Math.abs(value * power) > Long.MAX_VALUE) ? value : (float) (Math.round(value * power) / power);
    }

    public static final double roundPrecision(double value, int precision) throws IllegalArgumentException {
        if (false == isDeterminate(value)) {
            throw new IllegalArgumentException("Cannot round not determinate " + value);
        }
        if (precision < 0) {
            throw new IllegalArgumentException("Negative precision " + precision);
        }
        if (0 == precision) {
            return (Math.abs(value) > Long.MAX_VALUE) ? value : Math.round(value);
        }
        if (precision > MAX_PRECISION) {
            precision = MAX_PRECISION;
        }
        double power;
        if (precision < POWERS_OF_TEN.length) {
            power = POWERS_OF_TEN[precision];
        } else {
            power = Math.pow(10, precision);
        }
        // Same scale, round and unscale as the float version; the result is a binary double, so it
        // can differ slightly from the exact decimal.
        value = (Math.abs(value * power) > Long.MAX_VALUE) ? value : Math.round(value * power) / power;
        return value;
    }
    //endregion Rounds

    //region auxiliary log2, power to nearest bound
    public static final double log2(double v) {
        double res = Math.log(v);
        // For v of 0, negative or NaN the natural log is negative infinity or NaN, and for
        // positive infinity it is infinite; such results are returned as they are, without
        // dividing.
        if (isDeterminate(res)) {
            res = Math.log(v) / LOG2;
        }
        return res;
    }

    public static final int pow2NearestCeil(int n) throws IllegalArgumentException{
        if (n == 0) {
            throw new IllegalArgumentException("Nearest Power of 0 is undefined");
        } else if (n > (1 << 30) || n < -(1 << 30)) {
            throw new IllegalArgumentException("Cannot find nearest power of " + n);
        }
        boolean negative = false;
        if (n < 0) {
            negative = true;
            n = -n;
        }
        // Decrementing first keeps exact powers unchanged; the shifts copy the highest set bit
        // into every lower bit and the increment carries into the next power: 5 becomes 4 (100),
        // smears to 7 (111), then 8; 8 becomes 7, stays 7, then 8; 1 becomes 0 and returns 1.
        n--;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        n++;
        // The sign is restored, so -5 gives -8.
        return  negative ? -n : n;
    }
    //endregion auxiliary log2, power to nearest bound


}
