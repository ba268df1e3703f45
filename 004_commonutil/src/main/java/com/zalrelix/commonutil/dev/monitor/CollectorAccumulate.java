package com.zalrelix.commonutil.dev.monitor;

import com.zalrelix.commonutil.dev.DbgEx;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps the added points in time order, because Point.compareTo compares times. When countMax or
 * timeDeltaMax is exceeded, points are trimmed from the head.
 */
public class CollectorAccumulate<Q extends Comparable<Q>, P extends PointValue<Q, P>> extends CollectorGeneral<Q, P> {

    // ============================ Instance fields ============================
    // -------------------- Private finals --------------------
    /** Points kept sorted by time */
    private final LinkedList<P> points;

    // -------------------- Private non-finals --------------------
    /**
     * Maximum # of data points to allow in list, before trimming from the head
     * <= 0: no limit
     */
    private int countMax;
    /**
     * Maximum time delta between head and added data point, before trimming from the head
     * <= 0: no limit
     */
    private long timeDeltaMax;

    // ============================ Constructors ============================
    public CollectorAccumulate(boolean absolute, int countMax, long timeDeltaMax) {
        super(absolute);
        this.countMax = countMax;
        // Values are not validated; zero or a negative value turns that limit off.
        this.timeDeltaMax = timeDeltaMax;
        points = new LinkedList<P>();
    }

    // ============================ Pubic Instance methods ============================
    @Override
    public String toString() {
        return super.toString()
            + DbgEx.toString(" points:", points, 0);
    }

    public final int getCountMax() {
        return countMax;
    }

    public void setCountMax(int countMax) {
        this.countMax = countMax;
    }

    public final long getTimeDeltaMax() {
        return timeDeltaMax;
    }

    public void setTimeDeltaMax(long timeDeltaMax) {
        this.timeDeltaMax = timeDeltaMax;
    }

    @Override
    public void reset() {
        super.reset();
        points.clear();
    }

    // ============================ Protected Instance methods ============================
    protected void onRemoveBefore(P point) {}

    // ============================ Pubic Instance methods ============================
    @Override
    public void addPoint(P point) throws NullPointerException {
        if (null == point) {
            LOG.traceWarn(LOC, "Null point");
            return;
        }

        // The running statistics in the superclass cover every point added since reset, including
        // points later trimmed from this list.
        super.addPoint(point);
        if (points.size() <= 0) {
            // Simple case: 1st point to accumulate
            points.add(point);
            return;
        }

        // A point with an equal time is inserted just after the match found. For times [10,20,30],
        // adding 20 gives index0 1 and index 2, and adding 25 gives index0 -3 and index 2.
        final int index0 = Collections.binarySearch(points, point);
        final int index = (index0 >= 0 ? (index0 + 1) : -(index0 + 1));
        final P head = points.getFirst();

        points.add(index, point);
        if ((countMax <= 0 || points.size() <= countMax)
        && (timeDeltaMax <= 0 || point.time - head.time <= timeDeltaMax)) {
            // Nothing to trim
            return;
        }

        // Trim head
        P remove0;
        // Removes from the head until both limits hold, reading the size again on each pass. A new
        // point inserted at the head can itself be removed.
        for (Iterator<P> iter = points.iterator(); iter.hasNext();) {
            remove0 = iter.next();

            // Trim only if not already satisfying rules
            if ((countMax <= 0 || points.size() <= countMax)
            && (timeDeltaMax <= 0 || point.time - remove0.time <= timeDeltaMax)) {
                break;
            }

            iter.remove();
        }
    }

    public int getCountPointAcc() {
        return points.size();
    }

    public P getPointFirst() {
        // LinkedList.getFirst throws NoSuchElementException when no point is held.
        return points.getFirst();
    }

    public Collection<P> getListPoint() {
        // Read-only live view that shows later adds and trims.
        return Collections.unmodifiableList(points);
    }

    /**
     * Point with the median value of the accumulated points, or null if none.
     */
    public P getMedian() {
        // Sorts a copy by value and returns the upper middle for an even count: with 4 points it
        // returns index 2. The array takes the runtime class of the last point, so every held
        // point must be of that class.
        final int countPoint = points.size();
        if (countPoint <= 0) {
            return null;
        }

        final P templatePoint = getPointLast();

        @SuppressWarnings("unchecked")
        final P[] pointsRaw = points.toArray((P[]) Array.newInstance(templatePoint.getClass(), countPoint));

        Arrays.sort(pointsRaw, new ValueComparator<P>());

        return pointsRaw[pointsRaw.length / 2];
    }

    // ============================ Inner Classes ============================
    /** Orders points by value */
    private class ValueComparator<P extends PointValue<Q, P>> implements Comparator<P> {
        @Override
        public int  compare(P point, P point2) {
            return point.compareValue(point2);
        }
    }
}
