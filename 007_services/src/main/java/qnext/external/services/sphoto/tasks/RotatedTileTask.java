/*
 * Collects the tiles needed to show a photo at a given size and pastes each arriving tile into a
 * rotated image buffer, which becomes the task's result. collectTiles runs when MultiTileTask
 * receives the photo info: it builds the ImageBuffer and chooses the tile ids. setResult then
 * pastes tiles into that buffer and records any tile error codes. The size, or an explicit image
 * source, must be set before the photo info arrives, because collectTiles reads them.
 */
package qnext.external.services.sphoto.tasks;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.image.RotatableImageBuffer;
import qnext.external.services.lib.image.TransformedImageCanvas;
import qnext.external.services.sphoto.pyramid.ImageBuffer;
import qnext.external.services.sphoto.pyramid.PyramidParam;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.view3.ImageGeometry;

//=============================================================================
/**
 *   Tile request that pastes the received tiles into a rotated image buffer.
 */
public class RotatedTileTask
    extends MultiTileTask
//=============================================================================
{
    /**
     * Created in collectTiles; setResult pastes tiles into it and hands it on as the result.
     */
    private ImageBuffer renderer;
    private int rotation;
    private int interpolation;
    private Dimension size;
    private ImageId   imageSource;
    /**
     * The last non-zero error code seen on a tile; it stays 0 while every tile is fine.
     */
    private int errorCode;

//-----------------------------------------------------------------------------
    public RotatedTileTask( final RequestQueue aQueue, final Sender aSender )
//-----------------------------------------------------------------------------
    {
        super( aQueue, aSender );
    }

//-----------------------------------------------------------------------------
    public void setRotation( final int aValue )
//-----------------------------------------------------------------------------
    {
        rotation = aValue;
    }

//-----------------------------------------------------------------------------
    public void setInterpolation( final int aValue )
//-----------------------------------------------------------------------------
    {
        interpolation = aValue;
    }

//-----------------------------------------------------------------------------
    public void setSize( final Dimension aDimension )
//-----------------------------------------------------------------------------
    {
        size = aDimension;
    }

//-----------------------------------------------------------------------------
    public void setImageSource( final ImageId aImage )
//-----------------------------------------------------------------------------
    {
        imageSource = aImage;
    }

//-----------------------------------------------------------------------------
    @Override
    protected void collectTiles(
        final Collection aCollection,
        final ImageRectUniTile aPhotoInfo )
//-----------------------------------------------------------------------------
    {
        // Reads the pyramid layout and the photo's geometry, takes the layer that layerForSize
        // gives for the image size, and adds every tile id at that layer to the collection.
        PyramidParams lParams = aPhotoInfo.getTileInfo();
        PyramidParam  lArena  = lParams.getLayout();

         ImageGeometry lSourceParams = new ImageGeometry();
                    lSourceParams.applyConfig( aPhotoInfo.getProperty(), true );

        ImageId          lImage       = createTileImage( aPhotoInfo, lSourceParams );
        int              lMaxLayer      = lParams.layerForSize( lImage.getSize() );
        Collection       lTileIds        = lArena.tilesAtLevel( lMaxLayer );

        aCollection.addAll( lTileIds );

        // The buffer's base transform uses the rotation stored in the photo's geometry, converted
        // from degrees to radians.
        AffineTransform lAt = AffineTransform.getRotateInstance( Math.toRadians( lSourceParams.getRotation() ) );

        renderer = new ImageBuffer( lSourceParams, lParams, lAt );

        RotatableImageBuffer lRotatableBuffer = (RotatableImageBuffer)renderer.getImageBuffer();
        // The requested rotation is then set on the buffer in addition to that base transform.
        lRotatableBuffer.setRotation( rotation );
        // The requested interpolation replaces the type ImageBuffer set; its threshold stays.
        ((TransformedImageCanvas)lRotatableBuffer).setInterpolation( interpolation, ImageBuffer.INTERPOLATION_THRESHOLD );
        // The max layer comes from the pyramid and is set before the buffer region is updated for
        // the image.
        renderer.setMaxLayer( lParams.getMaxLayerIndex() );
        renderer.updateBufferRegion( lImage );
    }

//-----------------------------------------------------------------------------
    private ImageId createTileImage(
        final ImageRectUniTile aImageInfo,
        final ImageGeometry aParams )
//-----------------------------------------------------------------------------
    {
        // An explicit image source takes precedence; otherwise size must be set, or size.width
        // throws NullPointerException.
        if ( null != imageSource )
        {
            return imageSource;
        }

        PyramidParams   lImageParams = aImageInfo.getTileInfo();
        PyramidParam    lPyramid  = lImageParams.getLayout();
        // The region index comes from the requested width and height together with the geometry's
        // column and row counts.
        int             lSize     = ImageUtils.computeRegionIndex( size.width, size.height,
                                                                      aParams.getColumns(), aParams.getRows() );

        // The source rectangle follows the pyramid's aspect ratio.
        Rectangle2D.Double lSource = ImageUtils.boundsForRatio(
                                                lImageParams.getRatio()  );
        ImageId           lResult = new ImageId( lSource, lSize );

        return lResult;
    }

//-----------------------------------------------------------------------------
    @Override
    public void setResult( final Object aInfo )
//-----------------------------------------------------------------------------
    {
        // Every result passed here must be a BinaryTile, or the cast throws ClassCastException.
        BinaryTile lTile = (BinaryTile)aInfo;
        if ( 0 != lTile.getErrorCode() )
        {
            errorCode = lTile.getErrorCode();
        }
        else
        {
            renderer.pasteTile((BinaryTile)aInfo);
        }
        // The parent always receives the buffer rather than the tile, so the task's result is the
        // image being built, whether or not this tile was pasted.
        super.setResult( renderer );
    }
//-----------------------------------------------------------------------------
    @Override
    public void setDone( final boolean aDone )
    //-----------------------------------------------------------------------------
    {
        super.setDone( aDone );

        // Only the root task, the one with no parent, wakes threads waiting on it.
        if ( null == parent  )
        {
            synchronized (this)
            {
                notifyAll();
            }
        }
    }

    //-----------------------------------------------------------------------------
    public int getErrorCode()
    //-----------------------------------------------------------------------------
    {
        return errorCode;
    }

//=============================================================================
}//class RotatedTileTask
//=============================================================================
