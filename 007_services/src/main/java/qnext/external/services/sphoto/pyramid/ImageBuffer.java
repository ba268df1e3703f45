/*
 * Keeps a canvas of pixels for one region of a tiled multi-resolution image and records, per grid
 * cell, which pyramid layer has been painted there. updateBufferRegion grows the viewed region by
 * a screen-based safety border. resizeBuffer then reallocates or retransforms the canvas and moves
 * the TileGrid to the layer matching the zoom. computeTilesToDraw asks the grid which tiles still
 * improve the picture, and pasteTile decodes a tile, draws it and records it in the grid.
 * tileToRect reads bufferRegion, so updateBufferRegion must run before the first tile is pasted.
 */
package qnext.external.services.sphoto.pyramid;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Vector;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.LibConfig;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageCanvas;
import qnext.external.services.lib.image.ImageCanvasOwner;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.image.RectRotation;
import qnext.external.services.lib.image.TransformedImageCanvas;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.view3.ImageGeometry;
import qnext.external.services.sphoto.pan.PhotoPanTool;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;

public class ImageBuffer implements ImageCanvasOwner, Disposable, PhotoSettings {

    /**
     * Debug flag read once at class load; when true, every successful paste dumps the tile grid to
     * standard output.
     */
    public static final boolean PRINT_TILE_METADATA = DebugLog.getFlag("PrintImageBufferTileMetaData", false);

    /**
     * Both interpolation settings are read once at class load and handed to the canvas by the
     * constructor.
     */
    private static final int INTERPOLATION_TYPE = DebugLog.getInt("PhotoInterpolationType", 0);
    public static final double INTERPOLATION_THRESHOLD = DebugLog.getDouble("PhotoInterpolationThreashold", 1.1);


    /**
     * Layer the canvas currently represents; it is -1 until the first resizeBuffer and is set only
     * at the end of a successful resize.
     */
    private byte currentLayer = -1;
    private ImageCanvas imageBuffer;
    private boolean initialized = false;

    private PyramidParams pyramid;
    private PyramidParam layout;
    private TileGrid tileGrid;
    /**
     * Ratio from the pyramid, used for the canvas transform and for the image's normalized bounds.
     * Its sign also chooses which tile size resizeBuffer multiplies.
     */
    private double scale;

    /**
     * The imageBuffer buffer width in pixels
     */
    private int bufferWidth;

    /**
     * The imageBuffer buffer height in pixels
     */
    private int bufferHeight;

    /**
     * Only compared in drawTile so that pastes above it are traced; it does not stop the paste.
     */
    private byte maxLayer       = 0;

    /**
     * Region and zoom the canvas covers. It is null until updateBufferRegion first stores it, and
     * is then updated in place, so every reference already returned sees later changes.
     */
    private ImageId bufferRegion;

    private ImageGeometry view;

    /**
     * When true, updateBufferRegion records the new region without resizing the canvas or changing
     * the grid's layer.
     */
    private boolean forceRefresh;

    /**
     * Only stored and returned here.
     */
    protected ImageRectUniTile listener;

    /**
     * Result codes of pasteTile and resizeBuffer; updateBufferRegion tests the literal 2, which is
     * RESULT_TRANSFORM_FAILED.
     */
    public static final int RESULT_OK                        = 0;
    public static final int RESULT_ERROR                     = 1;
    public static final int RESULT_TRANSFORM_FAILED          = 2;
    public static final int RESULT_NO_IMAGE                  = 3;

    public ImageCanvas getImageBuffer() {
        return this.imageBuffer;
    }

    public ImageBuffer(ImageGeometry view, PyramidParams pyramid, AffineTransform at)
    {
        this.view = view;
        this.pyramid = pyramid;

        this.layout = pyramid.getLayout();
        // The grid starts as one empty cell with no layer; its first setLayer call comes from
        // resizeBuffer.
        this.tileGrid = new TileGrid(pyramid);

        this.scale = pyramid.getRatio();
        this.imageBuffer = new TransformedImageCanvas(at, scale);
        ((TransformedImageCanvas)this.imageBuffer).setInterpolation(INTERPOLATION_TYPE, INTERPOLATION_THRESHOLD);
    }

    public void setForceRefresh(boolean value)
    {
        this.forceRefresh = value;
    }

    /**
     * Synchronized on this instance, so two pastes never interleave their drawing and grid
     * updates; the other methods take no lock.
     */
    public synchronized int pasteTile(BinaryTile binaryTile)
    {
        return insertTile(binaryTile);
    }
    private int insertTile(BinaryTile binaryTile)
    {
        TileId aTile = binaryTile.resolveTile();

        int rst = this.drawTile(binaryTile);
        // The grid is updated only after a successful draw, so a failed tile still counts as
        // needed on the next computeTilesToDraw.
        if ( RESULT_OK == rst )
        {
            this.tileGrid.putTile(aTile);

            if (PRINT_TILE_METADATA == true)
                this.tileGrid.printGrid();
        }
        return rst;
    }

    /**
     * Returns the grid's choice of tiles that still improve the buffer, built from both
     * collections by TileGrid.mergeRequiredTiles.
     */
    public Collection computeTilesToDraw(Collection tilesInRegion, Collection tilesToDraw)
    {
        return this.tileGrid.mergeRequiredTiles(tilesInRegion, tilesToDraw);
    }

    public byte getCurrentLayer()
    {
        return this.currentLayer;
    }

    /**
     * Draws the decoded tile into the image buffer.
     *
     * @return one of the RESULT_ codes
     */
    private int drawTile(BinaryTile binaryTile)
    {
        TileId aTile = binaryTile.resolveTile();

        int rst = RESULT_OK;
        String procTileMsg = null;
        if( true == PRINT_IMPROVING_TILES )
        {
            procTileMsg = "pasteTile: " + aTile;
        }

        boolean refreshed = false;

        Object _topLayer = null;
        byte targetLayerIndex = aTile.getLayer();

        // A tile above maxLayer is only traced; drawing continues.
        if ( this.maxLayer < targetLayerIndex )
        {
            String mess = "ImageBuffer.pasteTileIntoImage cannot paste tile into layer higher than max pyramid layer.";
            DebugLog.trace(mess);
        }

        DecodedImage decoded = null;
        BufferedImage image = null;
        try
        {
            decoded = binaryTile.decodeImage();
            // A return inside the try still runs the finally block, which logs the code as a
            // warning and destroys the decoded image.
            if ( null == decoded )
            {
                {
                    rst =  RESULT_NO_IMAGE;
                    return rst;
                }
            }

            image = decoded.getImage();
            if ( null == image )
            {
                {
                    rst =  RESULT_NO_IMAGE;
                    return rst;
                }
            }

            int imageWidth  = image.getWidth(null);
            int imageHeight = image.getHeight(null);

            // Debug overlay: the tile's own pixels are replaced by a fill coloured by layer, white
            // and blue borders and the layer number. For example, layer 0 gives (255,0,0) and
            // layer 2 gives (129,126,0). Errors here are printed, and the real paste still
            // proceeds.
            if( VIEW_SOLID_TILES ) {
                Graphics g = null;
                try {
                    g = image.getGraphics();
                    int colorInk = 255 / 4;
                    g.setColor(new Color (255 - aTile.getLayer()*colorInk, aTile.getLayer()*colorInk, 0) );
                    g.fillRect(0, 0, imageWidth, imageHeight);
                    g.setColor(Color.WHITE);

                    int borderSize = 4;
                    // draw the border
                    for (int i=0; i < borderSize; i++)
                    {
                        if ((i < imageWidth) && (i < imageHeight) && ((imageWidth - i) > 0 ) && ((imageHeight - i) > 0 ))
                        {
                            g.drawRect(i,i,imageWidth - i,imageHeight-i);
                        }
                    }

                    // draw immediate border
                    g.setColor( Color.BLUE );
                    g.drawRect( 0, 0, imageWidth, imageHeight );

                    // print the tile's layer
                    Skin.prepareGraphics(g);
                    Font defaultFont = g.getFont();
                    g.setFont(defaultFont.deriveFont(Font.BOLD, defaultFont.getSize() * 1.5f ) );
                    g.drawString( Integer.toString(aTile.getLayer()), imageWidth/2, imageHeight/2 );

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != g) g.dispose();
                }
            }

            // The tile's layer is below the canvas layer, so it spans several cells of the current
            // layer. It is cut into one slice per covered cell, and only slices over cells that
            // are empty or hold a lower layer are drawn, so better content already there is kept.
            if( this.currentLayer > targetLayerIndex )
            {
                if ( null != LibConfig.traceLog )
                {
                    DebugLog.logTo( LibConfig.traceLog,
                            "pasteTile: " +
                                    "targetLayerIndex=" + targetLayerIndex + "; " +
                                    "Pyramid: " + pyramid.toString() );
                }

                Collection<TileId> covered = this.layout.childrenAtLevel(aTile, this.currentLayer);
                byte col, row;

                // Seeded at opposite byte limits so that the covered tiles pull them in.
                TileId minTile = TileId.create((byte)0,(byte)127,(byte)127);
                TileId maxTile = TileId.create((byte)0,(byte)-128,(byte)-128);
                // find the bounding cells of the covered area
                for(TileId tile : covered)
                {
                    // A tile replaces minTile when either its column or its row is smaller, and
                    // replaces maxTile when either is larger.
                    if ( tile.getColumn() < minTile.getColumn() || tile.getRow()  < minTile.getRow() )
                    {
                        minTile = tile;
                    }

                    if ( tile.getColumn() > maxTile.getColumn() || tile.getRow()> maxTile.getRow()  )
                    {
                        maxTile = tile;
                    }
                }

                // Span of covered cells: for example, columns 4..5 and rows 6..7 give 2 x 2, so a
                // 256x256 tile image yields 128-pixel slices.
                int maxColumn = maxTile.getColumn() - minTile.getColumn() + 1;
                int maxRow = maxTile.getRow() - minTile.getRow() + 1;

                double tileWidth = (double)imageWidth  / (double) maxColumn;
                double tileHeight = (double)imageHeight  / (double)maxRow;

                for(TileId tile: covered )
                {
                    col = tile.getColumn();
                    row = tile.getRow();

                    // True when the grid cell is empty or holds a lower layer than aTile.
                    boolean set = this.tileGrid.needsReplace ( aTile, row, col);
                    if ( true ==  set)
                    {
                        Rectangle2D aRect = this.tileToRect(tile);
                        int posX = col - minTile.getColumn();
                        int posY = row - minTile.getRow();

                        // Slice origin in the decoded image: with 128-pixel slices, the cell at
                        // posX 1, posY 0 starts at (128, 0).
                        int xx = (int) Math.round( tileWidth * posX );
                        int yy = (int) Math.round( tileHeight * posY );

                        if( true == PRINT_IMPROVING_TILES )
                        {
                            DebugLog.trace("improve sub-tile posX: " + posX + " posY: " + posY);
                        }

                        // Passes the cell's canvas rectangle from tileToRect, then the slice
                        // bounds in the decoded image.
                        imageBuffer.drawScaled(image,
                                (int)aRect.getX(),
                                (int)aRect.getY(),
                                (int)aRect.getX() + (int)aRect.getWidth(),
                                (int)aRect.getY() + (int)aRect.getHeight(),
                                xx,
                                yy,
                                xx + (int)tileWidth,
                                yy + (int)tileHeight);

                        refreshed = true;
                    }
                }
            }
            else
            {
                // Tile at or above the canvas layer: the whole decoded image is drawn into the
                // tile's rectangle.
                if ( null != LibConfig.traceLog )
                {
                    DebugLog.logTo( LibConfig.traceLog,
                            "pasteTile: " +
                                    "targetLayerIndex=" + targetLayerIndex + "; " +
                                    "Pyramid: " + pyramid.toString() );
                }
                if( true == PRINT_IMPROVING_TILES )
                {
                    DebugLog.trace("improve tile");
                }

                // tileToRect reads bufferRegion's zoom. If updateBufferRegion has not stored a
                // region yet, the resulting exception is caught below and the paste returns
                // RESULT_ERROR.
                Rectangle2D rEffective = tileToRect(aTile);
                imageBuffer.drawRegion(image,
                        (int)rEffective.getX(),
                        (int)rEffective.getY(),
                        (int)rEffective.getWidth(),
                        (int)rEffective.getHeight());

                refreshed = true;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // An exception turns a still-OK result into RESULT_ERROR, which the finally block then
            // logs.
            if( RESULT_OK == rst )
            {
                rst = RESULT_ERROR;
            }
        }
        finally
        {
            if( RESULT_OK != rst )
            {
                String mmsg = "PasteTile failed with:" + rst;
                DebugLog.log( mmsg, DebugLog.LogLevel.WARNING, false );
            }
            // The decoded image is destroyed on every path, including the early RESULT_NO_IMAGE
            // returns.
            if( null != decoded )
            {
                decoded.destroy();
                decoded = null;
            }

            if( true == PRINT_IMPROVING_TILES )
            {
                DebugLog.trace( procTileMsg );
            }
        }

        return rst;
    }

    /**
     * Sizes the canvas for region: the pixel size is the normalized rectangle times the zoom, so
     * width 0.25 at zoom 2000 gives 500 pixels. Returns RESULT_TRANSFORM_FAILED, with no field
     * changed, if the canvas cannot be retransformed; otherwise it returns RESULT_OK.
     */
    private int resizeBuffer(ImageId region)
    {
        Rectangle2D.Double rect = region.getRect();
        int width = region.getZoom();
        byte targetLayerIndex = this.pyramid.layerForSize(width);
        int acap = (int) Math.round( rect.getWidth() * width );
        int aheight = (int) Math.round( rect.getHeight() * width );

        // A size that rounds to zero is raised to 1, so the canvas is never sized empty.
        if ( 0 == acap )
            acap = 1;
        if ( 0 == aheight )
            aheight = 1;
        if ( null != LibConfig.traceLog )
        {
            DebugLog.logTo( LibConfig.traceLog,
                    "Before ImageBuffer.transformImageBuffer: " +
                            "LayerCur=" + currentLayer + "; " +
                            "LayerNew=" + targetLayerIndex + "; " +
                            "Init=" +  this.initialized + "; " +
                            "ResizeTo=" + acap +"x" + aheight + "; " +
                            "FreeMem=" + Disposer.freeMemoryMb() + " MB");
        }

        // Later resizes keep the existing pixels: old content is scaled by newZoom/oldZoom and
        // shifted by the change of origin in new pixels. Going from x 0.2 at zoom 1000 to x 0.25
        // at zoom 2000 gives scale 2 and shift -0.05*2000 = -100, so old pixel u lands at 2u-100.
        // This needs bufferRegion to be set, which updateBufferRegion does after the first resize.
        if ( true == initialized )
        {
            double nSuperScale =  (double) region.getZoom()/bufferRegion.getZoom();
            double aLeft =  region.getRect().getX() - bufferRegion.getRect().getX();
            double mTop =  region.getRect().getY() - bufferRegion.getRect().getY();
            double aleltaX = -aLeft*region.getZoom();
            double mdY = -mTop*region.getZoom();
            AffineTransform tran = new AffineTransform();
            tran.translate(aleltaX,mdY);
            tran.scale(nSuperScale,nSuperScale);
            if ( false == imageBuffer.retransform(acap, aheight, tran) )
                return RESULT_TRANSFORM_FAILED;
        }
        else
        {
            this.imageBuffer.allocate(acap, aheight);
            initialized = true;
        }

        this.imageBuffer.setRegion(region);
        this.bufferWidth = acap;
        this.bufferHeight = aheight;

        // Carries the loaded-tile records over to the new layer before any clearing.
        this.tileGrid.setLayer(targetLayerIndex);

        // Skipped on the first resize, when there is no previous region.
        if( null != bufferRegion )
        {
            // One tile's size in normalized units at the new layer; the sign of scale selects
            // which of the two is multiplied by it.
            double tileWidth = this.layout.tileScale(targetLayerIndex);
            double tileHeight = this.layout.tileSizeRatio(targetLayerIndex);

            if( scale < 0 )
                tileHeight *= scale;
            else
                tileWidth  *= scale;

            // Uses the previous bufferRegion, because updateBufferRegion stores the new one only
            // after this method returns; the rectangle is rotated by the reverse of the view
            // angle.
            Rectangle2D.Double imageRect = rotateRegion(true, this.bufferRegion.getRect());

            // Shrinks the old region by one tile on each side: width 0.5 with 0.1-wide tiles
            // leaves 0.3, starting 0.1 in.
            Rectangle2D.Double subrect = new Rectangle2D.Double(
                    imageRect.getX() + tileWidth,
                    imageRect.getY() + tileHeight,
                    imageRect.getWidth() - 2 * tileWidth,
                    imageRect.getHeight() - 2 * tileHeight);

            Collection tiles = null;
            // If the region is narrower or shorter than two tiles, the list is empty and
            // clearTilesOutside forgets every cell.
            if ( subrect.getWidth() < 0 || subrect.getHeight() < 0 )
                tiles = new Vector();
            else
            {
                tiles = pyramid.getTilesInRegion(subrect, targetLayerIndex).getTiles();
            }

            // Cells whose tiles are not in the inner area lose their record, so they count as
            // needed again.
            this.tileGrid.clearTilesOutside(tiles);
            // downgrade the tiles of the current layer when zooming in so that
            // once a tile is loaded it will replace the existing tile
            if ( this.currentLayer == targetLayerIndex && this.bufferRegion.getZoom()  < region.getZoom() )
            {
                this.tileGrid.downgradeLayer(this.currentLayer);
            }
        }


        // Set last so that the comparison above still sees the old layer.
        this.currentLayer = targetLayerIndex;

        if ( null != LibConfig.traceLog )
        {
            DebugLog.logTo( LibConfig.traceLog,
                    "After resize: Layer=" + currentLayer + "; FreeMem=" + Disposer.freeMemoryMb() + " MB");
        }

        return RESULT_OK;
    }

    public void setMaxLayer(byte layer)
    {
        maxLayer  = layer;
    }

    public void destroy()
    {
        // Disposes the canvas and the grid and drops both; any later paste or resize would meet
        // null fields.
        Disposer.disposeAll( new Object[] { this.imageBuffer, this.tileGrid } );

        this.imageBuffer = null;
        this.tileGrid = null;
        this.layout = null;

    }

    /**
     * Rotates the given normalized rectangle by the rotation of the view;
     * reverseDir applies the opposite angle.
     */
    public Rectangle2D.Double rotateRegion(boolean reverseDir, Rectangle2D.Double aRect)
    {
        return rotateRegionForView(reverseDir, aRect, this.view);
    }

    /**
     * Rotates the given normalized rectangle by the rotation of the given view;
     * reverseDir applies the opposite angle.
     */
    public static Rectangle2D.Double rotateRegionForView(boolean reverseDir, Rectangle2D.Double aRect, ImageGeometry v)
    {
        int angle = v.getRotation();
        if (true == reverseDir) {
            // For example, a view rotation of 90 is reversed as 270, and 0 becomes a full 360
            // turn.
            angle = 360 - angle;
        }

        Rectangle2D.Double rect = null;
        rect = RectRotation.apply(RectRotation.createTransform(angle, true,
                        v.getNormalizedBounds().width, v.getNormalizedBounds().height,
                        v.getPixelWidth(), v.getPixelHeight()), aRect);

        return rect;
    }



    /**
     * Returns a pixel size, not a layer: the zoom capped at the largest dimension of the layer
     * picked for it. Zoom 3000 with a 2048-pixel layer gives 2048.
     */
    private int computeTargetLevel(ImageId region)
    {
        int width = region.getZoom();
        byte targetLayerIndex = this.pyramid.layerForSize(width);
        int targetLevelWidth = this.layout.maxDimensionAt(targetLayerIndex);

        int ntainSpot = Math.min(targetLevelWidth, width);

        return ntainSpot;
    }

    /**
     * Computes the buffer region for the given region, grown by the safety border
     * and kept inside the image, and resizes the buffer to it unless a refresh is forced.
     */
    public ImageId updateBufferRegion(ImageId region)
    {
        Rectangle2D.Double aRect = region.getRect();

        int tton = region.getZoom();

        // Screen size divided by zoom gives how much of the normalized image one screen spans;
        // 1920 pixels at zoom 3840 is 0.5.
        Dimension pixelSize = Toolkit.getDefaultToolkit().getScreenSize();
        double width2 = pixelSize.getWidth()/tton;
        double height2 = pixelSize.getHeight() / tton;

        // The capped zoom becomes the zoom of the desired region.
        int currentLayer =  this.computeTargetLevel(region);

        // Normalized bounds of the whole image in view orientation, used to keep the buffer inside
        // the image.
        Rectangle2D rRotated = this.rotateRegion(false, ImageUtils.normalizedBounds(this.scale));

        // Total border per axis; half of it goes on each side through xPos and yPos below.
        double xout = width2 * PhotoPanTool.SAFETY_BORDER_X;
        double yout = height2 * PhotoPanTool.SAFETY_BORDER_Y;
        double width3 = aRect.getWidth() + xout;
        double height3 = aRect.getHeight() + yout;

        width3 = Math.min(rRotated.getWidth(), width3);
        height3= Math.min(rRotated.getHeight(), height3);

        //Account for safety border in top left position.
        double xPos = Math.max(aRect.getX() - xout/2.0, 0);
        double yPos = Math.max(aRect.getY() - yout/2.0, 0);

        //Keep safty border in bounds.
        xPos = Math.min(xPos, rRotated.getWidth() - width3);
        yPos = Math.min(yPos, rRotated.getHeight() - height3);

        // Example: x 0.9, width 0.2, border 0.2 and image width 1.0 give width 0.4 and xPos
        // max(0.8, 0) = 0.8, then min(0.8, 0.6) = 0.6, so the buffer ends at the image edge.
        Rectangle2D.Double bufferBounds = new Rectangle2D.Double(xPos,yPos,width3,height3);

        ImageId desired = new ImageId(bufferBounds, currentLayer);

        // With forceRefresh set, the canvas and the grid are left as they are and only the stored
        // region changes. A transform failure (2) keeps the previous region; any other result
        // falls through to store desired.
        if (false == forceRefresh) {
            if ( 2 == this.resizeBuffer(desired) )
            {
                return bufferRegion;
            }
        }

        // Created on first use, then mutated in place.
        if ( null == this.bufferRegion )
            this.bufferRegion = new ImageId();
        this.bufferRegion.setZoom(desired.getZoom());
        this.bufferRegion.setRect(desired.getRect());

        if ( true == PRINT_IMPROVING_TILES )
        {
            DebugLog.trace(
                    "imageBuffer: " + this.bufferWidth + "x" + this.bufferHeight +
                            "\r\nbufferRegion: " + this.bufferRegion);
        }

        return this.bufferRegion;
    }

    public ImageId getBufferRegion() {
        return this.bufferRegion;
    }

    private Rectangle2D tileToRect(TileId tile)
    {
        // The buffer's zoom gives the whole image's pixel size, in which the layout places the
        // tile; bufferRegion must already be set.
        int lastKnowIntZoom = this.bufferRegion.getZoom();
        Rectangle2D.Double aRect = ImageUtils.normalizedBounds(this.scale);
        int tileWidth = (int)Math.round( aRect.getWidth() * lastKnowIntZoom );
        int tileHeight = (int)Math.round( aRect.getHeight() * lastKnowIntZoom );

        Rectangle2D nTmp = this.layout.tileRectAt(tile, tileWidth, tileHeight);

        return nTmp;
    }

    public ImageRectUniTile getListener() {
        return listener;
    }

    public void setListener(ImageRectUniTile aListener) {
        this.listener = aListener;
    }

}
