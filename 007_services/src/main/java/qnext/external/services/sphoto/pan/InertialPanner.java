/*
 * Tracks a selection rectangle during a drag and keeps a fixed-size history of recent pointer
 * positions. animateTo forces the rectangle's dx:dy to a given ratio. clampMove builds on that and
 * caps the components by SpeedLimits while keeping the ratio. projectMove first projects the
 * pointer onto the line from the last recorded point along the current direction, then calls
 * clampMove. Each of these locks the inherited selectionRect, and the lock is reentrant, so the
 * nested calls proceed. Positions are recorded in moveTo and setExtent, but only when a history
 * exists.
 */
package qnext.external.services.sphoto.pan;

import java.awt.geom.Point2D;
import java.util.LinkedList;

import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.photoview.SelectionOverlay;
import qnext.external.services.sphoto.photoview.SpeedLimits;

class InertialPanner extends SelectionOverlay {

    /**
     * animateTo and clampMove act only when ratio lies strictly between 0.0001 and this value. A
     * zero, negative or extreme ratio leaves the rectangle as setExtent left it.
     */
    private final double MAX_RATIO = 10000;

    /**
     * Null after the no-argument constructor or after destroy; moveTo and setExtent then record
     * nothing.
     */
    private PointHistory pointHistory;


    public InertialPanner() {
        super();
    }

    /**
     * Preallocates motionSamples points, and the history keeps exactly that many, dropping the
     * oldest first.
     */
    public InertialPanner( int motionSamples) {
        pointHistory = new PointHistory( motionSamples);
    }


    /**
     * Records the position before moving the origin, so getPoint(0) returns this point until the
     * next record.
     */
    public void moveTo( int x, int y) {
        if( null != pointHistory) {
            pointHistory.record( x, y);
        }
        super.setOrigin( x, y);
    }

    /**
     * Every extent change, including both calls made by animateTo, is recorded before the
     * superclass applies it.
     */
    @Override
    public void setExtent( double x, double y) {
        if( null != pointHistory) {
            pointHistory.record( x, y);
        }
        super.setExtent( x, y);
    }

    /**
     * Sets the extent, then grows one component so that |dx| equals ratio times |dy|. If
     * |dy|·ratio is below |dx|, dy becomes |dx|/ratio; otherwise dx becomes |dy|·ratio. Example
     * with ratio 2: dx 10 and dy 3 give 6 < 10, so dy becomes 5; dx 4 and dy 3 give 6 ≥ 4, so dx
     * becomes 6.
     */
    public void animateTo( double x, double y, double ratio) {
        double dx;
        double dy;
        double adx;
        double ady;
        double adExpand;
        double adContract;

        // Reading dx and dy and writing the corrected value back happen under one lock on the
        // rectangle.
        synchronized( selectionRect) {
            setExtent( x, y);
            if( 0.0001d < ratio &&
                MAX_RATIO > ratio) {
                dx = selectionRect.getDx();
                dy = selectionRect.getDy();
                adx = Math.abs( dx);
                ady = Math.abs( dy);

                adExpand = ady * ratio;
                if( adExpand < adx) {
                    adContract = adx / ratio;
                    // Keeps the original sign; a dy of exactly zero counts as negative.
                    adContract = (dy > 0.0d) ? adContract : -adContract;
                    selectionRect.setDy( adContract);
                } else {
                    adExpand = (dx > 0.0d) ? adExpand : -adExpand;
                    selectionRect.setDx( adExpand);
                }
                // Passes the rectangle's adjusted getX and getY back through setExtent, so the
                // corrected position is recorded in the history as well.
                setExtent( selectionRect.getX(), selectionRect.getY());
            }
        }
    }

    /**
     * After animateTo fixes the ratio, caps dx by the X limits and derives the Y magnitude as
     * moveX/ratio. If that exceeds the Y limit in dy's direction, the Y magnitude is pinned to the
     * limit and X is recomputed from it, so the ratio survives clamping. Negative limits are
     * negated to give magnitudes. Example with ratio 2, X limits ±8, Y limits ±3, dx 10 and dy 5:
     * moveX is 8, scaled 4 exceeds 3, so moveY is 3 and moveX is 6.
     */
    public void clampMove( double x, double y, double ratio, SpeedLimits limits) {
        double moveX;
        double moveY;
        double scaledMoveX;
        double speedLimitX;
        double speedLimitY;
        double speedLimitXNegative;
        double speedLimitYNegative;
        double dx;
        double dy;
        double newDx;
        double newDy;

        synchronized( selectionRect) {
            animateTo( x, y, ratio);

            if( 0.0001d < ratio &&
                MAX_RATIO > ratio) {
                speedLimitXNegative = limits.getNegativeLimitX();
                speedLimitYNegative = limits.getNegativeLimitY();
                speedLimitX = limits.getPositiveLimitX();
                speedLimitY = limits.getPositiveLimitY();

                dx = selectionRect.getDx();
                dy = selectionRect.getDy();

                if( dx > speedLimitX) {
                    moveX = speedLimitX;

                } else if( dx < speedLimitXNegative) {
                    moveX = -speedLimitXNegative;

                } else {
                    // Within the limits only the magnitude is kept; signs are restored from dx and
                    // dy at the end.
                    moveX = Math.abs( dx);
                }

                scaledMoveX = moveX / ratio;
                if( 0 < dy &&
                    scaledMoveX > speedLimitY) {
                    // excess condition
                    moveY = speedLimitY;
                    // speed should be maintained - adjust X
                    moveX = moveY * ratio;

                } else if( 0 > dy &&
                           -scaledMoveX < speedLimitYNegative) {
                    // excess condition
                    moveY = -speedLimitYNegative;
                    // speed should be maintained - adjust X
                    moveX = moveY * ratio;

                } else { // no change
                    moveY = Math.abs( scaledMoveX);
                }

                // A zero dx or dy takes the negative sign.
                newDx = (0 < dx)
                    ? moveX
                    : -moveX;

                newDy = (0 < dy)
                    ? moveY
                    : -moveY;

                selectionRect.setDx( newDx);
                selectionRect.setDy( newDy);
            }
        }
    }

    /**
     * With a nonzero motion vector, replaces (x, y) by its projection onto the line through the
     * latest history point along (dx, dy), using t = ((x-px1)dx + (y-py1)dy)/(dx²+dy²). This drops
     * sideways jitter before clampMove. Example: point (1, 1), dx 4, dy 0 and input (5, 7) give t
     * = 1 and (5, 1).
     */
    public void projectMove( int x, int y, double ratio, SpeedLimits limits) {
        Point2D.Double m;
        double dx;
        double dy;
        double scale;
        double px1;
        double py1;
        double px2;
        double py2;

        synchronized( selectionRect) {
            dx = selectionRect.getDx();
            dy = selectionRect.getDy();

            scale = (dx * dx) + (dy * dy);
            if (0 < scale) {
                // retrieve previous x, y coordinates
                m = pointHistory.getPoint( 0);
                px1 = m.x;
                py1 = m.y;
                // project the point onto the current direction of motion
                scale = (((x - px1) * dx) + ((y - py1) * dy)) / scale;

                px2 = px1 + (scale * dx);
                py2 = py1 + (scale * dy);

                clampMove( px2, py2, ratio, limits);
            } else {
                clampMove( x, y, ratio, limits);
            }
        }
    }

    /**
     * Disposes and nulls the history first, so later moveTo and setExtent calls skip recording;
     * then the superclass cleans up.
     */
    @Override
    public void destroy() {
        Disposer.dispose( pointHistory);
        pointHistory = null;

        super.destroy();
    }

    /**
     * Fixed-length list of points used as a ring, with the newest at index 0 and the oldest at the
     * end.
     */
    protected class PointHistory implements Disposable {
        private LinkedList points = new LinkedList();

        public PointHistory( int ptStorage) {
            Point2D.Double m;

            for( int i=0;i<ptStorage;i++) {
                m = new Point2D.Double();
                points.addFirst( m);
            }
        }

        /**
         * Reuses the oldest point object instead of allocating: it overwrites the object, adds it
         * at the front and removes its old tail slot, so the length never changes. Points returned
         * by getPoint are therefore live and get overwritten later. With zero samples, getLast
         * throws NoSuchElementException.
         */
        public void record( double x, double y) {
            Point2D.Double extracted;

            extracted = (Point2D.Double) points.getLast();

            extracted.x = x;
            extracted.y = y;
            points.addFirst( extracted);
            points.removeLast();
        }

        /**
         * Index 0 is the latest record; positions out of range throw IndexOutOfBoundsException
         * from LinkedList.get.
         */
        public Point2D.Double getPoint( int position) {
            return( Point2D.Double) points.get( position);
        }

        public void destroy() {
            points.clear();
            points = null;
        }
    }
}
