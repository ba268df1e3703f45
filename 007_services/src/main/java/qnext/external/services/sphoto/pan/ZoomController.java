/*
 * Computes and applies zoom and pan for a PhotoView through a ZoomPanController. The zoom entry
 * points pass a scale multiplier to computeZoomRect, which sets the viewport's zoom and offsets.
 * buildViewImage then clamps the offsets into the crop bounds and wraps the visible region in an
 * ImageId. commitView hands that region to the PhotoView and pushes a viewport snapshot onto an
 * undo stack when the image changed; navigateHistory and resetView restore snapshots and republish
 * them. emitImage forwards regions to an optional ViewerCommandSender. computeZoomRect,
 * showRegion, getCurrentImage and panBy synchronize on the controller.
 */
package qnext.external.services.sphoto.pan;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Stack;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.util.common.ArrayUtils;
import qnext.external.services.lib.util.common.MathUtils;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.listener.EventSink;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.view2.RoiImageView;
import qnext.external.services.sphoto.sync.ViewerCommandSender;
import qnext.external.services.sphoto.view3.ImageGeometry;

public class ZoomController implements Disposable {

    public static final double MIN_SCALE = 1.0d;
    public static final double SQRT_2 = Math.sqrt(2);
    public static final double TWO = 2.0d;

    private ZoomPanController viewport;
    private PhotoView photoView;
    private ImageGeometry viewState;
    /**
     * Holds ViewState snapshots from viewport.copyState, with index 0 the oldest; navigateHistory
     * never pops below it.
     */
    private Stack history = new Stack();
    private ViewerCommandSender imageSink;
    private ImageId fitImage;
    /**
     * Set once registerListener has sent the empty marker, so the marker goes out only once per
     * controller.
     */
    private boolean listenerRegistered;
    static {
        // At class load, opens the debug log that computeZoomStep writes to, but only when
        // SELECTED_ALBUM is set.
        if( null != PhotoSettings.SELECTED_ALBUM ) {
            DebugLog.openLog( PhotoSettings.SELECTED_ALBUM, "./services/KDbg_Photo_ViewImageCompProc.txt", 0);
        }
	 }

    /**
     * Mantissas of one decade that snapZoomLevel steps through; an index outside the table moves
     * to a neighbouring decade.
     */
    private static final double[] ZOOM_LEVELS = {
            0.1d, 0.12d, 0.15d, 0.2d, 0.25d, 0.3d, 0.4d, 0.5d, 0.6d, 0.8d, 1.0d
    };

    private static final double EPSILON = 0.001d;

    public ZoomController( PhotoView photoView) {
        this.photoView = photoView;
        this.viewState = photoView.getCropModel();
        viewport = new ZoomPanController( photoView);
    }

    /**
     * Passing -1 for both coordinates tells computeZoomRect to zoom about the centre of the
     * visible region.
     */
    public int zoomCentered( double scale) {
        return zoomAt( scale, -1, -1);
    }

    /**
     * Returns 0 after committing and emitting the new region, or 3 when isWithinLimit rejects the
     * scale. The region is emitted even when commitView finds it unchanged.
     */
    public int zoomAt( double scale, int x, int y) {
        ImageId frame;
        int result;

        frame = computeZoomRect( scale, x, y);
        if( null != frame) {
            commitView( frame);
            result = 0;
            emitImage( frame);

        } else {
            result = 3;
        }

        return result;
    }

    /**
     * Same flow as zoomAt, using the multiplier from computeZoomStep(false), but a rejected scale
     * returns 2.
     */
    public int zoomOutAt( int x, int y) {
        ImageId frame;
        int result;

        frame = computeZoomRect( computeZoomStep(false), x, y);
        if( null != frame) {
            commitView( frame);
            result = 0;
            emitImage( frame);

        } else {
            result = 2;
        }

        return result;
    }

    /**
     * Zooms about the rectangle's centre by the ratio of the square roots of the panel area and
     * the rectangle area. Example: a 200x150 rectangle in an 800x600 panel gives
     * sqrt(480000)/sqrt(30000) = 4. An empty rectangle returns 2 without zooming; otherwise
     * zoomAt's result is returned.
     */
    public int zoomToRect( Rectangle rect) {
        int nWid;
        int nHyt;
        double nZoomExpand;
        double imagArea;
        double screenArea;
        int nCenX;
        int nCenY;
        int result;

        nWid = rect.width;
        nHyt = rect.height;
        if( 0 < nWid &&
            0 < nHyt) {
            // The shift halves the size, rounding down.
            nCenX = rect.x + (nWid >> 1);
            nCenY = rect.y + (nHyt >> 1);
            screenArea = photoView.getPanel().getWidth() * (double) photoView.getPanel().getHeight();
            imagArea = nWid*nHyt;

            nZoomExpand = Math.sqrt( screenArea) / Math.sqrt( imagArea);

            result = zoomAt( nZoomExpand, nCenX, nCenY);

        } else {
            result = 2;
        }

        return result;
    }

    /**
     * Uses the multiplier from computeZoomStep(true) and returns 0 on success or 3 when the scale
     * is rejected.
     */
    public int zoomInAt( int x, int y) {
        ImageId frame;
        int result;

        frame = computeZoomRect( computeZoomStep(true), x, y);
        if( null != frame) {
            commitView( frame);
            result = 0;
            emitImage( frame);
        } else {
            result = 3;
        }

        return result;
    }

    /**
     * Zoom at a point, or at the current center when x and y are -1
     *
     * @param scale as determined by caller
     * @return region that represents clipped image vision, or null if the scale is beyond the limit
     */
    private synchronized ImageId computeZoomRect( double scale, int x, int y) {
        double cropWidth;
        double cropHeight;
        double px1;
        double py1;
        double zoom;
        int zoomSteps;
        double stepX;
        double stepY;
        ImageId vision;

        if( false == isWithinLimit( scale)) {
            vision = null;

        } else {
            // The new zoom is the viewport's zoom limit times scale, raised to at least MIN_SCALE.
            zoom = viewport.getZoomLimit() * scale;
            if( MIN_SCALE > zoom) {
                zoom = MIN_SCALE;
            }

            cropWidth = viewport.getVisibleWidth();
            cropHeight = viewport.getVisibleHeight();
            // The anchor is measured before setZoom, so toImageX, toImageY and the visible size
            // still use the old mapping. Without x and y, the anchor is the centre of the current
            // visible region.
            if( -1 != x &&
                -1 != y) {
                px1 = viewport.toImageX( x);
                py1 = viewport.toImageY( y);

            } else {
                px1 = viewport.getOffsetX();
                py1 = viewport.getOffsetY();
                px1 += 0.5d * cropWidth;
                py1 += 0.5d * cropHeight;
            }

            viewport.setZoom( zoom);

            zoomSteps = viewport.getZoomSteps();
            stepX = photoView.getPanel().getWidth() / (double) zoomSteps;
            stepY = photoView.getPanel().getHeight() / (double) zoomSteps;

            // Moves the anchor back by half the panel size divided by the new zoom steps, and the
            // result becomes the new top-left offset.
            px1 -= 0.5d * stepX;
            py1 -= 0.5d * stepY;

            viewport.setOffsetX( px1);
            viewport.setOffsetY( py1);

            // buildViewImage clamps these offsets into the crop bounds and writes them back to the
            // viewport.
            vision = buildViewImage();
        }

        return vision;
    }

    /**
     * Fits the viewport's offset and visible size inside viewState's normalized bounds. A region
     * running past crop.width or crop.height is shifted back first, then its start is raised to
     * crop.x and crop.y, and a region that is still too large is shortened. Example with crop
     * 0..1: start 0.8 and width 0.5 move to start 0.5, while width 1.2 moves to start 0 and is cut
     * to 1. The clamped start is written back, so even getCurrentImage can move the view.
     */
    private ImageId buildViewImage() {
        Rectangle2D.Double   crop;
        Rectangle2D.Double   clip;
        double   cropWidth;
        double   cropHeight;
        double   px1;
        double   py1;
        double   px2;
        double   py2;
        double   over;
        ImageId vision;

        crop = viewState.getNormalizedBounds();
        cropWidth = viewport.getVisibleWidth();
        cropHeight = viewport.getVisibleHeight();
        px1 = viewport.getOffsetX();
        py1 = viewport.getOffsetY();
        px2 = px1 + cropWidth;
        py2 = py1 + cropHeight;

        over = px2 - crop.width;
        if( 0 < over) {
            px1 -= over;
        }

        over = py2 - crop.height;
        if( 0 < over) {
            py1 -= over;
        }

        if( crop.x > px1) {
            px1 = crop.x;
        }
        if( crop.y > py1) {
            py1 = crop.y;
        }

        if( crop.getWidth() < (px1 + cropWidth)) {
            cropWidth = crop.getWidth() - px1;
        }
        if( crop.getHeight() < (py1 + cropHeight)) {
            cropHeight = crop.getHeight() - py1;
        }

        clip = new Rectangle2D.Double();
        clip.setRect( px1, py1, cropWidth, cropHeight);

        vision = new ImageId();
        vision.setRegion( clip);
        // The region's scale is the viewport's integer zoom steps at build time.
        vision.setScale( viewport.getZoomSteps());
        viewport.setOffsetX( px1);
        viewport.setOffsetY( py1);

        return vision;
    }

    /**
     * Centres the given region in the panel at a scale that fits it, then commits the view. Does
     * nothing while the panel has no size.
     */
    public synchronized void showRegion( ImageId rect) {
        int scaleFactor;
        double screenX;
        double screenY;
        double zoomScaleX;
        double zoomScaleY;
        int cxPanel;
        int cyPanel;

        cxPanel = photoView.getPanel().getWidth();
        cyPanel = photoView.getPanel().getHeight();
        if( 0 < cxPanel &&
            0 < cyPanel) {
            scaleFactor = ImageUtils.computeRegionIndex( cxPanel, cyPanel, viewState.getPixelWidth(), viewState.getPixelHeight() );
            Rectangle2D.Double   zoomRoi;

            zoomRoi = rect.getBounds();

            double zoomStep = rect.getScale();
            // In RoiOnly mode the region is fitted to the panel whatever its stored scale.
            // Otherwise the stored scale is kept unless the region overflows an axis at that
            // scale, in which case that axis's fitting scale applies. Example: an 800x600 panel, a
            // 400x200 region and scale 3 give 2 for X (1200 overflows) and 3 for Y, so 2 is used.
            if (PhotoSettings.SYNCH_MODE.equals("RoiOnly")) {
                zoomStep = Math.min(cxPanel / zoomRoi.width, cyPanel / zoomRoi.height);
            } else {

                if (cxPanel < (zoomRoi.width * zoomStep)) {
                    zoomScaleX = cxPanel / zoomRoi.width;
                } else {
                    zoomScaleX = zoomStep;
                }
                if (cyPanel < (zoomRoi.height * zoomStep)) {
                    zoomScaleY = cyPanel / zoomRoi.height;
                } else {
                    zoomScaleY = zoomStep;
                }
                zoomStep = Math.min(zoomScaleX, zoomScaleY);
            }

            double px = zoomRoi.getCenterX();
            double py = zoomRoi.getCenterY();
            
            // Panel size divided by the scale is the span of region units that fits on screen;
            // half of it before the centre becomes the offset.
            screenX = cxPanel / zoomStep;
            screenY = cyPanel / zoomStep;
            px -= (screenX / 2);
            py -= (screenY / 2);

            viewport.setOffsetX( px);
            viewport.setOffsetY( py);

            // Offsets are set in region units before the scale is divided by
            // ImageUtils.computeRegionIndex and applied as the viewport zoom.
            zoomStep /= scaleFactor;
            viewport.setZoom( zoomStep);

            commitView( buildViewImage());
        }
    }

    /**
     * Stores the region that resetView returns to and shows it at once; null clears it without
     * changing the view.
     */
    public void setFitImage(ImageId vision) {
        fitImage = vision;
        if (fitImage != null) {
            showRegion(fitImage);
        }
    }

    /**
     * Synchronized because buildViewImage writes clamped offsets back to the viewport.
     */
    public synchronized ImageId getCurrentImage() {
        return buildViewImage();
    }

    /**
     * Converts the screen delta to image units and subtracts it, so the image follows the pointer.
     * Returns the clamped region but neither commits it nor pushes history.
     */
    public synchronized ImageId panBy( int ax, int ay) {
        int viewWidth;
        int viewHeight;
        double offsetX;
        double offsetY;
        ImageId vision;

        viewWidth = ax;
        viewHeight = ay;

        offsetX = viewport.toImageUnits( viewWidth);
        offsetY = viewport.toImageUnits( viewHeight);

        offsetX = viewport.getOffsetX() - offsetX;
        offsetY = viewport.getOffsetY() - offsetY;

        viewport.setOffsetX( offsetX);
        viewport.setOffsetY( offsetY);

        vision = buildViewImage();
        return vision;
    }

    /**
     * Accepts a scale only when (zoom steps × scale) divided by the larger pixel side stays under
     * 2 + EPSILON. Example: 1000 steps, a 2000-pixel side and scale 3 give 1.5 and pass; scale 5
     * gives 2.5 and fails. If either dimension is -1, the scale passes.
     */
    protected boolean isWithinLimit( double scale) {
        int w;
        int h;
        int max;
        double pixelsScaled;
        boolean within;

        w = viewState.getPixelWidth();
        h = viewState.getPixelHeight();
        if( -1 != w &&
            -1 != h) {
            max = Math.max( w, h);
            pixelsScaled = (viewport.getZoomSteps() * scale) / max;
            within = (pixelsScaled - TWO) < EPSILON;

        } else { // Don't know the dimensions of image, so assume it's fine to zoom to scale
            within = true;
        }

        return within;
    }

    public ZoomPanController getViewport()
    {
        return viewport;
    }
    /**
     * Restores the fit region if one is set, or else zooms to at least 1 and publishes. The
     * history is then cleared and this view pushed as its only entry. The clear must follow
     * showRegion, whose commitView may push.
     */
    public void resetView() {
                // reset to fit the initial window
                if (fitImage != null) {
                    showRegion(fitImage);
                } else {
                    double zoom = Math.max(1.0, viewport.getZoomLimit());
                    viewport.setZoom(zoom);
                    publishView();
                }               
                history.clear();
                pushHistory();
    }

    /**
     * Sends an AsyncResult wrapping RoiImageView.EmptyMarker on the first call only; later calls
     * do nothing.
     */
    private void registerListener( EventSink out) {
        if( false == listenerRegistered) {
            listenerRegistered = true;
            out.send(new AsyncResult( new RoiImageView.EmptyMarker() ));
        }
    }

    /**
     * Sets the current region on the photo view unconditionally and emits it, without touching
     * history. Does nothing when the view has no output sink.
     */
    protected void publishView() {
        EventSink out;
        ImageId vision;

        out = photoView.getOutSelectView();
        if( null != out) {
            registerListener( out);
            vision = getCurrentImage();
            photoView.setImage(vision);
            emitImage(vision);
        }
    }

    /**
     * Pushes a snapshot only when updateImageIfNeeded reports a change, so repeating the same
     * region adds no duplicate. With no output sink, nothing is applied or recorded.
     */
    public void commitView( ImageId vision) {
        EventSink out;
        boolean updated;

        out = photoView.getOutSelectView();
        if( null != out) {
            registerListener( out);
            updated = photoView.updateImageIfNeeded(vision);
            if( true == updated) {
                pushHistory();
            }
        }
    }

    protected void pushHistory() {
        ViewState state;

        state = viewport.copyState();
        history.push( state);
    }

    /**
     * A positive nSteps pops at most size-1 entries and restores the new top, which stays on the
     * stack, so the oldest entry is never popped. Example: five entries with nSteps 10 pop four
     * and restore the first. -1 keeps and restores only the oldest entry. 0 and other negatives do
     * nothing, as do empty or single-entry stacks with positive steps.
     */
    public void navigateHistory( int nSteps) {
        int top;
        ViewState state;
        int available;

        top = history.size();

        state = null;
        if( 0 < nSteps) {
            available = Math.min( nSteps, top - 1);
            if( 0 < available) {
                for( int i=0;i<available;i++) {
                    history.pop();
                }
                state = (ViewState) history.peek();
            }

        } else if( -1 == nSteps) {
            if( 0 < top) {
                // Stack extends Vector, so index 0 is the bottom, the oldest snapshot.
                state = (ViewState) history.get( 0);
                history.clear();
                history.push( state);
            }
        }

        if( null != state) {
            photoView.clearImage();
            viewport.setState( state);

            publishView();
        }
    }

    /**
     * Zoom steps divided by the larger image resolution, via computeScaleFor.
     */
    public double getZoomLevel() {
        double scale;

        scale = computeScaleFor( viewport.getZoomSteps());
        return scale;
    }

    /**
     * Fits by width when viewState.getScale() exceeds the panel's width/height ratio, and by
     * height otherwise. Example: an 800x600 panel (about 1.33), getScale 2 and horizontal
     * resolution 4000 give 800/4000 = 0.2.
     */
    public double computeFitScale( int cxPanel, int cyPanel) {
        double scale;
        double screenRatio;

        screenRatio = viewState.getScale();
        if( screenRatio > (cxPanel / (double) cyPanel)) {
            scale = cxPanel / (double) viewState.getMaxHorizontalResolution();

        } else {
            scale = cyPanel / (double) viewState.getMaxVerticalResolution();
        }

        return scale;
    }

    /**
     * Divides by the larger of the two maximum resolutions, falling back to getMaxDimension when
     * either one is -1. Example: 500 steps on 4000x3000 give 0.125.
     */
    private double computeScaleFor( int zoomSteps) {
        double scale;
        int basis;
        int x;
        int y;

        basis = viewState.getMaxDimension();

        x = viewState.getMaxHorizontalResolution();
        y = viewState.getMaxVerticalResolution();
        if( -1 != x &&
            -1 != y) {
            basis = Math.max( x, y);
        }

        scale = zoomSteps / (double) basis;

        return scale;
    }

    /**
     * Divides z by 10^ceil(decimalExponent(z)), rounds the mantissa to three decimals and lets
     * ArrayUtils.search pick a table entry in the requested direction. A negative index drops to
     * 0.8 of the decade below, and an index past the end rises to 0.12 of the decade above. The
     * result is the chosen entry times its decade.
     */
    private static double snapZoomLevel( double z, boolean increment) {
        double zoomRule;
        double base10exp;
        int index;
        double zoomStep;
        double rounded;

        base10exp = MathUtils.decimalExponent( z);
        zoomRule = Math.pow( 10.0d, Math.ceil( base10exp));

        rounded = z / zoomRule;
        // Rounding to steps of EPSILON turns 0.2499999 into 250 × 0.001, absorbing small floating
        // error before the table search.
        rounded = Math.round( rounded / EPSILON) * EPSILON;

        index = ArrayUtils.search( ZOOM_LEVELS, rounded, increment);
        if( 0 > index) {
            index = ZOOM_LEVELS.length - 2;
            zoomRule /= 10.0d;
        } else if( ZOOM_LEVELS.length <= index) {
            index = 1;
            zoomRule *= 10.0d;
        }
        zoomStep = zoomRule * ZOOM_LEVELS[index];

        return zoomStep;
    }

    /**
     * Returns a multiplier for computeZoomRect. The current level (zoom steps over the larger
     * pixel side) is snapped to the next table level up or down, then divided by the current
     * level. Example: 300 steps on a 1000-pixel side is 0.3, and a snap to 0.4 gives about 1.33.
     * Unknown dimensions or a zero side give 1.0.
     */
    protected double computeZoomStep(boolean increasing) {
        int w;
        int h;
        int max;
        double actualResX;
        double currentZoom;
        double zoomInc;
        double zoomScaleInc;
        double tempZoomScaleInc;

        w = viewState.getPixelWidth();
        h = viewState.getPixelHeight();
        if( -1 != w &&
            -1 != h) {
            actualResX = viewport.getZoomSteps();
            currentZoom = actualResX;
            max = Math.max( w, h);
            if( 0 < max) {
                currentZoom /= max;
                tempZoomScaleInc = currentZoom;
                tempZoomScaleInc = snapZoomLevel( currentZoom, increasing);

                // Small levels are forced onto a 0.01 grid. Below 0.01 becomes 0.01. Between 0.01
                // and 0.02 becomes 0.02 in or 0.01 out. Between 0.02 and 0.03 becomes 0.03 in or
                // 0.02 out.
                if( 0.03d > tempZoomScaleInc) {
                    if( 0.02d > tempZoomScaleInc) {
                        if( 0.01d > tempZoomScaleInc) {
                            tempZoomScaleInc = 0.01d;
                        } else {
                            tempZoomScaleInc = (increasing)
                                ? 0.02d
                                : 0.01d;
                        }
                    } else {
                        tempZoomScaleInc = (increasing)
                            ? 0.03d
                            : 0.02d;
                    }
                }

                zoomScaleInc = tempZoomScaleInc;
                zoomScaleInc /= currentZoom;

                if( null != PhotoSettings.SELECTED_ALBUM) {
	                DebugLog.log( PhotoSettings.SELECTED_ALBUM
                                , "; Zoom Cur: "
                                  + currentZoom
                      + "; Zoom Next: "
                      + tempZoomScaleInc
                      + "; Scale Increase Rounded: "
                      + zoomScaleInc
                                );
	            }
                zoomInc = Math.round( zoomScaleInc * actualResX);
                // the rounded step would not change the zoom, so snap once more
                if( zoomInc == actualResX) {
                    // This second snap starts from the already snapped target rather than the
                    // current level.
                    tempZoomScaleInc = snapZoomLevel( zoomScaleInc * currentZoom, increasing);

                    zoomScaleInc = tempZoomScaleInc / currentZoom;
                }
            } else {
                zoomScaleInc = 1.0d;
            }
        } else { // Don't know the dimensions of image, so assume it's fine to zoom to scale
            zoomScaleInc = 1.0d;
        }

        return zoomScaleInc;
    }

    public ImageGeometry getViewState() {
        return viewState;
    }

    public void setImageSink( ViewerCommandSender out) {
        imageSink = out;
    }

    /**
     * Drops the region silently when no sink is set or the sink is not ready; nothing is queued.
     */
    public void emitImage( ImageId vision) {
        if( null != imageSink &&
            imageSink.isReady()) {
            imageSink.sendImage( -1, vision);
        }
    }

    /**
     * Disposes the viewport and history that this controller created. photoView and viewState came
     * from the constructor's argument and are only dereferenced.
     */
    public void destroy() {
        Disposer.dispose( new Object[] { viewport, history });
        viewport = null;
        history = null;
        photoView = null;
        viewState = null;
    }
}
