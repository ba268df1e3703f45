/*
 * Paints one photo thumbnail from cached tile data, choosing between the image, a loading
 * placeholder and a no-image text. When a fit is pending it asks for a cropped image sized to its
 * content bounds. fitPending is raised at construction, by new dimensions over cached data, or by
 * a placeholder paint with a finished range, and onPaint clears it when it sends the request.
 * Rotation starts from the stored RotationDegree, taken at construction or on the first layout;
 * later layouts rotate when the stored angle differs from the target. A soft-referenced converted
 * image serves non-key-enabled painting and is dropped whenever new data arrives.
 */
package qnext.external.services.sphoto.view3;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.lang.ref.SoftReference;

import qnext.external.services.common.gui.skin.SkinnedView;
import qnext.external.services.common.gui.skin.SkinImages;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageRenderer;
import qnext.external.services.sphoto.pyramid.ImageBuffer;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.photoview.ThumbnailBase;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.photoview.ZoomLevel;
import qnext.external.services.sphoto.slideshow.AbstractPhotoView;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.viewer2.ViewerState;

public class PhotoView extends ThumbnailBase {
    private static final boolean debugEnabled;
    /**
     * True while a cropped image request should be sent on the next ready paint.
     */
    private boolean fitPending;
    /**
     * True until the stored angle has been taken as the base angle.
     */
    private boolean firstRotation;
    /**
     * Cleared by onDataReady and refilled lazily by paintContent; as a soft reference, the
     * collector may also clear it under memory pressure.
     */
    private SoftReference cachedImage;

    public PhotoView(AbstractPhotoView abstractPhotoView, Photo photo, ThumbnailView thumbnailView) {
        super(abstractPhotoView, thumbnailView, photo);
        fitPending = true;
        firstRotation = true;
        // A photo whose properties came before its thumbnail has its first layout here: else its
        // first turn would become the base angle, and the thumbnail would lag one turn behind.
        if (true == cropModel.hasSize())
        {
            firstRotation = false;
            targetAngle = currentAngle = baseAngle = photo.getInt("RotationDegree", 0);
        }
    }

    /**
     * Cached data at the old size needs refitting, so the next ready paint requests a new cropped
     * image; with no data the flag is left as it was.
     */
    @Override
    public void setDimensions(ZoomLevel dimensions) {
        super.setDimensions(dimensions);
        if (null != getCachedData())
            fitPending = true;
    }

    @Override
    protected void onPanelChanged(InstancePanel panel) {
        updateTooltip(true);
    }

    @Override
    public void onPaint(Graphics graphics) {
        boolean ready = isReady();
        paintImage(graphics);
        Object obj = getCachedData();
        int rangePending = 0;
        int noImage = 0;
        ImageBuffer imageBuffer = null;
        // rangePending is 1 while the range's current index has not reached its end; a non-zero index in
        // the state selects the no-image text. The same object is then read as a TileImageHolder,
        // so ViewerState data must also be one.
        if (obj instanceof ViewerState) {
            IndexRange indexRange = ((ViewerState)obj).getSourceRange();
            rangePending = 0;
            if(indexRange.getEnd() != indexRange.getCurrent())
                rangePending = 1;

                noImage = 0 != ((ViewerState)obj).getIndex() ? 1 : 0;
            DecodedImage decodedImage = ((TileImageHolder)obj).getSource();
            if(null != decodedImage)
                imageBuffer = (ImageBuffer)decodedImage.getBuffer();
        }
        // A ready view whose load is still pending shows the no-image text and cancels any fit
        // request for this paint.
        if(true == ready && true == isPendingLoad()) {
            noImage = 1;
            fitPending = false;
        }
        Rectangle rectangle = getContentBounds();
        int x = rectangle.x;
        int y = rectangle.y;
        int width = rectangle.width;
        int height = rectangle.height;
        if(1 == noImage)
            drawNoImageText(graphics);
        else
        if(null != obj && 1 != rangePending)
        {
            Graphics2D graphics2d = (Graphics2D)graphics;
            int imageWidth = ((TileImageHolder)obj).getImage().getWidth();
            int imageHeight = ((TileImageHolder)obj).getImage().getHeight();
            // Centers the image in the content bounds, clamps it to the top-left corner and clips
            // its size to the bounds. Example: bounds at x 10 and 200 wide with an image 300 wide
            // give 10 + (-100)/2 = -40, which is clamped to 10 and drawn 200 wide; an image 100
            // wide lands at 60.
            int imageX = x + (width - imageWidth) / 2;
            int imageY = y + (height - imageHeight) / 2;
            if(imageY < y)
                imageY = y;
            if(imageX < x)
                imageX = x;
            paintRotated(graphics2d, imageX, imageY, Math.min(width, imageWidth), Math.min(height, imageHeight));
        } else
        {
            drawPlaceholder(graphics);
            // Only a finished range, or no data at all, marks a fit; a placeholder shown while the
            // range is still advancing does not.
            if(0 == rangePending)
                fitPending = true;
        }
        if(true == isMovie())
            paintOverlayIcon(graphics);
        // The request goes out once per raised flag, sized to the content bounds.
        if(true == ready && true == fitPending)
        {
            fitPending = false;
            requestCroppedImage(new Dimension(width, height));
        }
    }

    @Override
    public void paintContent(Graphics2D graphics2d, int x, int y, int width, int height)
    {
        Object obj = getCachedData();
        // Nothing is drawn when there is no cached data or no decoded source.
        if(null == obj)
            return;
        DecodedImage decodedimage = ((TileImageHolder) (obj)).getSource();
        if(null == decodedimage)
            return;
        ImageRenderer imagerenderer = decodedimage.getRenderer();
        // Key-enabled path renders through the renderer with a region covering the whole image at
        // the origin at its scale; otherwise the source image is converted once and reused
        // from the soft cache.
        if(host.isKeyEnabled())
        {
            java.awt.geom.Rectangle2D.Double bounds = ((TileImageHolder) (obj)).getImage().getBounds();
            ImageId imageid = new ImageId(new java.awt.geom.Rectangle2D.Double(0.0D, 0.0D, bounds.width, bounds.height), ((TileImageHolder) (obj)).getImage().getScale());
            imagerenderer.drawImage(imageid, false, graphics2d, x, y, width, height, null);
        } else
        {
            Image image = null;
            synchronized(this)
            {
                // The read and the refill share the view's lock with the clear in onDataReady.
                image = null == cachedImage ? null : (Image)cachedImage.get();
                if(null == image)
                {
                    image = SkinImages.toImage(imagerenderer.getSourceImage());
                    cachedImage = new SoftReference(image);
                }
            }
            graphics2d.drawImage(image, x, y, width, height, null);
        }
    }

    /**
     * Centers the loading label horizontally on the image width with its baseline at half the
     * image height; unlike drawNoImageText, it first prepares the graphics through the skin.
     */
    public void drawPlaceholder(Graphics graphics)
    {
        Skin.prepareGraphics(graphics);
        graphics.setFont(SkinnedView.getFont());
        String text = SkinLabels.getString(host.getSkinContext().getSkinApi(), PhotoSkinLocale.LOADING_ID);
        int textWidth = graphics.getFontMetrics().stringWidth(text);
        graphics.drawString(text, (getImageWidth() - textWidth) / 2, getImageHeight() / 2);
    }

    public void drawNoImageText(Graphics graphics)
    {
        graphics.setFont(SkinnedView.getFont());
        String text = SkinLabels.getString(host.getSkinContext().getSkinApi(), SkinLabels.NO_IMAGE_ID);
        int textWidth = graphics.getFontMetrics().stringWidth(text);
        graphics.drawString(text, (getImageWidth() - textWidth) / 2, getImageHeight() / 2);
    }

    /**
     * Drops the converted image so the next non-key paint converts the new source, then repaints
     * and refreshes the tooltip.
     */
    @Override
    public void onDataReady(TileImageHolder tileimageholder)
    {
        synchronized(this)
        {
            cachedImage = null;
        }
        requestRepaint();
        updateTooltip(false);
    }

    @Override
    public void onAfterLayout()
    {
        super.onAfterLayout();
        // On the first layout the stored angle becomes target, current and base at once, so no
        // rotation runs. Afterwards a stored angle that differs from the target is passed to
        // rotateBy, and an unchanged one only repaints.
        int storedAngle = item.getInt("RotationDegree", 0);
        if(true == firstRotation)
        {
            firstRotation = false;
            targetAngle = storedAngle;
            currentAngle = storedAngle;
            baseAngle = storedAngle;
        }
        if(storedAngle != targetAngle)
            rotateBy(storedAngle);
        else
            getPanel().repaint();
        updateTooltip(false);
    }

    static 
    {
        debugEnabled = false;
    }
}
