/*
 * Keeps a tile buffer for the current viewport (roi) of a layered, tiled image, asks for the tiles
 * that cover it, and sends render state to an output listener. Rois arrive through
 * SelectionRepresentation.onInput, which stores the latest one and dispatches it again. onSelect
 * then checks the roi with checkRoi and hands it to updateRoi, which picks the tiles to request
 * through collectVisibleTiles and convertTileIds. Results come back in onResult: the root node
 * goes through initImageRoot, a TileContainer is stored and the roi replayed, and each BinaryTile
 * is pasted into the shared buffer, or rendered alone in container mode. notifyRenderDone and
 * buildTileTask wrap the buffer into ViewerState or ViewerSession objects for the output listener,
 * and most shared state is changed under the instance lock.
 */
package qnext.external.services.sphoto.view2;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.ref.CachedValue;
import qnext.external.services.common.data.interf.Callback;
import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeContainer.ChildList;
import qnext.external.services.common.data.view.DataView;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.command.core.SubTreeListener;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.listener.EventSink;
import qnext.external.services.sphoto.listener.PhotoListener;
import qnext.external.services.sphoto.pyramid.ImageBuffer;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.LevelState;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.pyramid.TileGrouper;
import qnext.external.services.sphoto.pyramid.TileId;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;
import qnext.external.services.sphoto.view3.ImageGeometry;
import qnext.external.services.sphoto.viewer2.ViewerSession;
import qnext.external.services.sphoto.viewer2.ViewerState;

public class RoiImageView extends DataView
    implements PhotoSettings
{
    private static final boolean debugFlagA = false;

    private static final boolean debugMode = false;

    /**
     * Roi last applied by updateRoi; its resolution decides whether the current buffer can be
     * reused for the next roi.
     */
    private ImageId currentRoi = null;

    /**
     * Set by the first roi that reaches onInput; once set, onResult replays latestImageRoi as soon
     * as the image root arrives.
     */
    private boolean hasImage = false;

    /**
     * Most recent roi from onInput, dispatched again after the root is initialised, a
     * TileContainer arrives, or rendering resumes.
     */
    private ImageId latestImageRoi = null;

    /**
     * Duid of the root's first child; when a new root reports a different one, the tile sets and
     * the buffer are dropped.
     */
    private Duid imageRootDuid;

    /**
     * Cache holder for the root node; its remove-at-clear flag is set while a roi is being served
     * and cleared once no selected tiles remain.
     */
    protected CachedValue imageRootRepr = null;

    // Output for render updates.
    private PhotoListener outUpdateRepr;

    // Instance of the tile buffer.
    protected CachedValue roiRepr = null;

    // Whether we're updating or not.
    private boolean updating = false;
    
    /**
     * Both start and current are set to the negative count of selected tiles, and each task gets a
     * copy of it.
     */
    private IndexRange tileOffset = new IndexRange(-10, -10, 0);
    
    /**
     * Target holds the highest layer index and current holds the layer picked for the roi
     * resolution; both are set in collectVisibleTiles.
     */
    private LevelState tileState = new LevelState();

    private ImageGeometry imageRootParams;

    private ImageGeometry roiParams;
    
    private int selectedCount = 0;
    
    /**
     * Tiles chosen for the current roi and not yet received; onResult removes each arriving tile,
     * so the set is synchronized.
     */
    private Set selectedTiles = Collections.synchronizedSet(new TreeSet());
    
    /**
     * Tile ids of root children that the request tracker already reports as requested, given to
     * computeTilesToDraw with the visible tiles.
     */
    private Set pendingTiles = Collections.synchronizedSet(new TreeSet());

    private PyramidParams imageInfo;

    private AffineTransform rotation;
    
    private SelectionRepresentation selectRepr;

    /**
     * 2 marks an image root with no children, which makes onSelect ignore rois; a tile's nonzero
     * error code is copied here too, and every task carries the value.
     */
    private int errorCode = 0;

    /**
     * Set when a TileContainer node arrives; convertTileIds uses it for tile ids the root cannot
     * map to duids.
     */
    private TileContainer tileContainer;

    private TileGrouper tileConverter = new TileGrouper();

    /**
     * Makes sure selectRepr is added to roiSource only once, on the first roi from onInput.
     */
    private boolean listenerAdded;
    
    /**
     * Maps TileId to a Reference; renderTile skips a tile whose reference still holds a value, and
     * in container mode each session gets this map.
     */
    private Map roiCache = new TreeMap();
    
    // 0 while alive, 1 once destroy() has started.
    private int destroyState = 0;
    
    /**
     * Set when a resume pair arrives in onInput.
     */
    private boolean needsRedraw;
    
    /**
     * Set and cleared by BooleanPair input; while set, updateRoi sends a render notice at once.
     */
    private boolean paused;
    
    /**
     * Turned on by an EmptyMarker input and not turned off here; tiles are then rendered one by
     * one, new buffers force refresh, and the buffer-reuse path and pending-tile step are skipped.
     */
    private boolean containerMode;
    
    private static final boolean traceEnabled = false;
    
    /**
     * Counter placed in the file name of each image written by dumpRoiImage.
     */
    private static int dumpIndex;

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Whether we are updating or not.
     * 
     * @return whether we're updating or not.
     */
    public boolean getUpdating()
    {
        return updating;
    }
    
    
    /**
     * Set true after a tile is pasted or fails; onResult then calls notifyRenderDone, which sets
     * it back to false.
     */
    public void setUpdating( boolean updating )
    {
        this.updating = updating;
    }
    
    
    /**
     * Chooses the tiles to request for a roi and returns their duids; the caller must have created
     * the buffer first, since it is read without a null check.
     */
    private synchronized Collection collectVisibleTiles( ImageId roi )
    {
        final byte maxLayer = imageInfo.getMaxLayerIndex();

        Collection containedTiles = null;
        
        // Contains region information for the current pan area.
        ImageBuffer buffer = getRoiContext();

        // The buffer is moved to cover the roi first, then that region is rotated into image
        // coordinates, so tiles are looked up in unrotated image space.
        Rectangle2D.Double bufferRegion = buffer.updateBufferRegion( roi ).getRect();
        Rectangle2D.Double imageRegion = buffer.rotateRegion( true, bufferRegion );
        byte roiLayer = imageInfo.layerForSize( roi.getResolution() );
        
        tileState.setTarget( maxLayer );
        tileState.setCurrent( roiLayer );

        // Tiles come from the layer that matches the roi resolution, not from every layer.
        containedTiles = imageInfo.getTilesInRegion(
            imageRegion, roiLayer ).getTiles();
        
        if( false == containerMode )
            collectPendingTiles();
        
        // The buffer removes tiles it does not need, using the pending set to drop tiles already
        // asked for.
        containedTiles = buffer.computeTilesToDraw( containedTiles, pendingTiles );
        selectedTiles.clear();
        selectedTiles.addAll( containedTiles );
        selectedCount = selectedTiles.size();
        // With 5 selected tiles, start and current become -5; with none, start becomes -1 and
        // current 0.
        tileOffset.setStart( -selectedCount );
        if( 0 == selectedCount )
            tileOffset.setStart( -1 );
        tileOffset.setCurrent( -selectedCount );

        return convertTileIds( containedTiles );
    }


    /**
     * Maps tile ids to duids through the image root and returns null for a null or empty input. On
     * a count mismatch, say 6 ids and 4 duids, it adds more duids. Without a container it adds the
     * root's last child unless the root reports error 2. With a container it adds the container's
     * duids for the tiles.
     */
    private synchronized Collection convertTileIds( Collection tileIds )
    {
        if( null == tileIds || 0 == tileIds.size() )
            return null;
        
        // Only group by layer when the collection is big enough.
        if( tileIds.size() > 3 )
            tileIds = tileConverter.groupByLayer( tileIds );

        final ImageRectUniTile imageRoot = getImageRoot();
        Collection duids = imageRoot.mapToDuids( tileIds );
        if( duids.size() != tileIds.size() )
        {
            if( null == tileContainer )
            {
                if( 2 != imageRoot.getErrorCode() )
                {
                    final ChildList childList = imageRoot.getChildList();
                    final int lastChildIndex = childList.getCount() - 1;
                    // A warning is logged when the root's last child is not a TileContainer, but
                    // that child's duid is still added.
                    if( false == childList.getTuid( lastChildIndex ).equals( TileContainer.TUID ) )
                    {
                        DebugLog.report( "Not all tileIds are converted to duids "
                            + "and we are not in TileContainer mode. "
                            + "lastChildIndex: " + lastChildIndex, 
                            DebugLog.LogLevel.WARNING, false );
                    }
                    duids.add( childList.getDuid( lastChildIndex ) );
                }
                
            }
            else if( 2 != tileContainer.getErrorCode() )
            {
                duids.addAll( tileContainer.tilesFor( tileIds ) );
                if( duids.size() != tileIds.size() )
                {
                    DebugLog.report( "Not all tileIds are converted even after "
                        + "TileContainer was used",
                        DebugLog.LogLevel.WARNING, false );
                }
            }
        }
        return duids;

    }
    
    /**
     * Retrieve the root of the image.
     * 
     * @return image root
     */
    public ImageRectUniTile getImageRoot()
    {
        // Returns null until initImageRoot has stored a node with the expected duid.
        if( null == imageRootRepr )
        {
            return null;
        }
        return ( (ImageRectUniTile)imageRootRepr.get() );
    }
    
    
    /**
     * Stores a node as the image root and derives geometry, rotation and buffer from it. It
     * returns false for a node with the wrong duid, for a root with no children (after setting
     * errorCode 2 and sending a render notice), when the root geometry config is rejected, and
     * when any exception is thrown.
     */
    private boolean initImageRoot( AbstractNode node )
    {
        try
        {
            Duid expectedDuid = getRootDuid();
            if( true != node.getDuid().equals( expectedDuid ) )
            {
                System.out.println( "Unsuccessful imageRoot initialization. Received "
                    + node );
                System.out.println( "Waiting for duid: " + getRootDuid() );
                return false;
            }
            imageRootRepr = new CachedValue( node );
            imageRootRepr.setRemoveAtClear( true );
            ImageRectUniTile imageRoot = getImageRoot();
            final ChildList imageRootChildList = imageRoot.getChildList();
            if( 0 == imageRootChildList.getCount() )
            {
                errorCode = 2;
                notifyRenderDone();
                return false;
            }
            // A root that now has children clears the empty-root state.
            if( 2 == errorCode )
                errorCode = 0;

            Duid rootSerId = imageRootChildList.getDuid( 0 );

            // If imageRoot changes, we clear all tiles.
            if( null != imageRootDuid && false == imageRootDuid.equals( rootSerId ) )
            {
                selectedTiles.clear();
                loadedItems.clear();
                requestedItems.clear();
                roiRepr = null;
            }
            imageRootDuid = rootSerId;
            imageInfo = imageRoot.getTileInfo();
            imageRootParams = new ImageGeometry();
            if( false == imageRootParams.applyConfig(
                imageRoot.getProperty(), true ) )
                return false;

            roiParams = new ImageGeometry();
            roiParams.applyConfig( imageRoot.getProperty(), false );
            // The rotation stored in the geometry is in degrees and is turned into an affine
            // rotation for the buffers.
            rotation = AffineTransform.getRotateInstance( Math
                .toRadians( imageRootParams.getRotation() ) );
            ImageBuffer buffer = getRoiContext();
            if( null == buffer )
            {
                buffer = createRoiContext();
            }
            // An existing buffer is pointed at the new root so it reports to the current node.
            buffer.setListener( imageRoot );
            
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
    
    @Override
    public void setOutUpdateRepresentation( Observer updateObs )
    {
        this.outUpdateRepr = (PhotoListener)updateObs;
    }

    
    /**
     * Input for RoiImageView.  Provides a viewport update for the tile buffer
     * to do its job.
     * 
     * @return the interface that allows for setting the viewport, aka roi.
     */
    @Override
    public Callback getInSelectRepresentation()
    {
        // Created on first use with mode 1, and later returned as the same instance.
        if( null == selectRepr )
        {
            selectRepr = new SelectionRepresentation( this );
            selectRepr.setMode( 1 );
        }
        return selectRepr;
    }
    
    
    @Override
    protected CommandFactory createCommandFactory()
    {
        return new RoiHandler( this );
    }
    
    
    /**
     * Applies a roi: it creates the buffer if missing, otherwise marks the buffer removable. If
     * the current buffer still covers the roi at the same resolution outside container mode, it
     * sends a render notice first. It always stores the roi and requests tiles, and returns 0.
     */
    private synchronized int updateRoi( ImageId roi )
    {
        ImageBuffer buffer = getRoiContext();
        if( null == buffer )
        {
            buffer = createRoiContext();
        }
        else
        {
            setBufferedRendering( true );
        }

        // If the buffered data still covers the requested roi, the display
        // is updated right away.
        final ImageId bufferRoi = buffer.getBufferRegion();
        if( null != bufferRoi
            && roi.getResolution() == currentRoi.getResolution()
            && false == containerMode
            && true == ImageUtils.isCovered( roi,
                ImageUtils.regionForScale( imageRootParams.getScale() ),
                bufferRoi, new ImageId() ) )
        {
            currentRoi = roi;
            notifyRenderDone();

            // With no tile left to wait for, the root cache flag is cleared after the early
            // notice.
            if( true == ( 0 == selectedTiles.size() ) )
                imageRootRepr.setRemoveAtClear( false );
        }

        // While paused a render notice is sent, and the roi is still stored and tiles still
        // requested.
        if( true == paused )
            notifyRenderDone();

        currentRoi = roi;

        refreshTiles();
        return 0;
    }
    
    
    /**
     * Requests the tiles for currentRoi with the root duid always first. The casts need
     * convertTileIds to have returned a Vector, and nothing is requested when it returns null.
     */
    private void refreshTiles()
    {
        final Collection tilesToRefresh = collectVisibleTiles( currentRoi );
        if( null == tilesToRefresh )
            return;
        // Example: [a, root, b] becomes [root, a, b], and [a, b] becomes [root, a, b].
        if( false == tilesToRefresh.contains( imageRootDuid ) )
        {
            // If we don't contain it, just add it at top.
            final Vector tilesToRefreshSequential = ( Vector )tilesToRefresh;
            tilesToRefreshSequential.add( 0, imageRootDuid );
        }
        else
        {
            // If in between, we gotta remove it first.
            tilesToRefresh.remove( imageRootDuid );
            final Vector tilesToRefreshSequential = ( Vector )tilesToRefresh;
            tilesToRefreshSequential.add( 0, imageRootDuid );
        }
        setVersion( tilesToRefresh, true );
    }
    
    
    /**
     * Validates layer information, correct the width and the height of the
     * roi rectangle to fit the image if necessary.
     * 
     * @return 0 if the roi can be used, 1 if it lies outside the image
     */
    private int checkRoi( ImageId roi )
    {
        final Rectangle2D.Double R = roi.getRect();
        final Rectangle2D.Double imageRegion = ImageUtils.regionForScale(
            imageRootParams.getScale() );

        final double w = imageRegion.getWidth() / roi.getResolution();
        final double h = imageRegion.getHeight() / roi.getResolution();

        double x1 = R.getX();
        double y1 = R.getY();
        double x2 = R.getX() + R.getWidth();
        double y2 = R.getY() + R.getHeight();
        
        if( x1 > 1.0 || y1 > 1.0 || x2 < 0.0 || y2 < 0.0 )
            return 1;
        
        if( x1 < w )
            x1 = 0;
        if( y1 < h )
            y1 = 0;

        if( imageRegion.getWidth() - w < x2 )
            R.width = imageRegion.getWidth() - R.getX();

        if( imageRegion.getHeight() - h < y2 )
            R.height = imageRegion.getHeight() - R.getY();

        return 0;
    }
    
    
    /**
     * Handles a loaded node by its kind: the image root, a TileContainer, or a BinaryTile. After a
     * tile, a render notice is sent only if applying it set the updating flag.
     */
    @Override
    protected synchronized void onResult( AsyncResult is )
    {
        final AbstractNode resultNode = ( AbstractNode )is.getValue();
        
        Duid expectedDuid = getRootDuid();
        if( true == resultNode.getDuid().equals( expectedDuid ) )
        {
            // If the root cannot be initialised, the replay is skipped and the node is ignored.
            if( false == initImageRoot( resultNode ) )
                return;
            if( true == hasImage )
                selectRepr.dispatch( new AsyncResult(
                    new ImageId[] {latestImageRoi} ) );
            return;
        }
        
        if( resultNode instanceof TileContainer )
        {
            tileContainer = ( TileContainer )resultNode;
            // Force the container to update its list.
            selectRepr.dispatch( new AsyncResult(
                new ImageId[] {latestImageRoi} ) );
            return;
        }

        if( resultNode instanceof BinaryTile )
        {
            BinaryTile tile = ( BinaryTile )resultNode;
            TileId tileId = tile.resolveTile();
            // The tile is removed from the selected set before it is applied, so the render notice
            // sees the smaller count.
            selectedTiles.remove( tileId );
            applyTileResult( tile );
            if( true == ( 0 == selectedTiles.size() ) )
                imageRootRepr.setRemoveAtClear( false );
        }

        if( getUpdating() )
            notifyRenderDone();
    }
    
    
    /**
     * Applies a received tile. A tile error is copied into errorCode and marks updating, so
     * onResult sends a notice carrying it. In container mode the tile is rendered alone and
     * pasteResult stays 0. Otherwise it is pasted into the buffer, and only a paste result of 0
     * marks updating.
     */
    private void applyTileResult( BinaryTile tile )
    {
        int pasteResult = 0;
        if( 0 != tile.getErrorCode() )
        {
            errorCode = tile.getErrorCode();
            setUpdating( true );
            return;
        }
        if( true == containerMode )
            renderTile( tile );
        else if( null == getRoiContext() )
            // A new image root dropped the buffer (initImageRoot): the region it replays asks for
            // the tile again.
            return;
        else
            pasteResult = getRoiContext().pasteTile( tile );

        if( 0 == pasteResult )
            setUpdating( true );
    }

    
    /**
     * We do not have a place to hold these extra images, so render them
     * right away.
     */
    private void renderTile( BinaryTile tile )
    {
        final TileId tileId = tile.resolveTile();
        // don't even bother doing anything if we have the tile.
        Reference cacheRef = ( Reference )roiCache.get( tileId );
        if( null != cacheRef && null != cacheRef.get() )
            return;
        // A separate buffer is sized to this one tile's region, rotated into view coordinates with
        // roiParams, so the shared buffer is left alone.
        final ImageBuffer buffer =
            new ImageBuffer( imageRootParams, imageInfo, rotation );
        buffer.setMaxLayer( imageInfo.getMaxLayerIndex() );
        final ImageId imageId = imageInfo.getLayout().regionOf( tileId );
        final Rectangle2D.Double imageRect =
            ImageBuffer.rotateRegionForView( false, imageId.getRect(), roiParams );
        buffer.updateBufferRegion( new ImageId( imageRect, imageId.getResolution() ) );
        buffer.pasteTile( tile );
        buildTileTask( buffer, tileId );
    }

    
    /**
     * Wraps a buffer holding one tile into a ViewerSession and sends it to the output listener if
     * one is set. It returns null, and sends nothing, when the buffer has no region or no image.
     */
    private ViewerSession buildTileTask(
        ImageBuffer buffer, TileId tileId )
    {
        ImageId bufferRoiParam = buffer.getBufferRegion();
        if( null == bufferRoiParam )
        {
            DebugLog.debug( "null == bufferRoiParam      @  "
                + DebugLog.idOf( this ) );
            return null;
        }
        if( null == buffer.getImageBuffer() )
        {
            DebugLog.debug( "image not initialized!      @  "
                + DebugLog.idOf( this ) );
            return null;
        }

        tileOffset.setCurrent( -selectedTiles.size() );
        DecodedImage decodedImage = new DecodedImage();
        decodedImage.setSource( buffer );
        ViewerSession task = new ViewerSession( tileId );
        task.setSource( decodedImage );
        // The pyramid info is attached as handler only for tiles of layer 0.
        if( 0 == tileId.getLayer() )
            task.setHandler( imageInfo );
        // A copy of tileOffset is passed, so later changes to the field do not reach a task
        // already sent.
        task.setSource( new IndexRange( tileOffset ) );
        task.setTarget( tileState );
        if( containerMode )
            task.setProperties( roiCache );
        task.setIndex( errorCode );
        task.setImage( bufferRoiParam );
        if( null != outUpdateRepr )
        {
            outUpdateRepr.onChange( new AsyncResult(
                new TileImageHolder[] {task} ) );
        }
        return task;
    }
    
    
    /**
     * Sends a ViewerState with the offset, layer state and error code. If a buffer exists, its
     * decoded image and region are added, and the buffer stays removable only while tiles are
     * still outstanding. The updating flag is reset only when the notice is actually sent; a
     * buffer without region or image returns early.
     */
    private void notifyRenderDone()
    {
        ViewerState task = new ViewerState();
        
        final ImageBuffer buffer = getRoiContext();
        if( null != buffer )
        {
            ImageId bufferRoiParam = buffer.getBufferRegion();
            if( null == bufferRoiParam )
            {
                DebugLog.debug( "null == bufferRoiParam      @  "
                    + DebugLog.idOf( this ) );
                return;
            }
            if( null == buffer.getImageBuffer() )
            {
                DebugLog.debug( "image not initialized!      @  "
                    + DebugLog.idOf( this ) );
                return;
            }
    
            tileOffset.setCurrent( -selectedTiles.size() );
            DecodedImage decodedImage = new DecodedImage();
            decodedImage.setSource( buffer );
            task.setImage( bufferRoiParam );
            task.setSource( decodedImage );
            setBufferedRendering( 0 != selectedTiles.size() );
        }
        task.setSource( new IndexRange( tileOffset ) );
        task.setTarget( tileState );
        task.setIndex( errorCode );
        if( null != outUpdateRepr )
        {
            outUpdateRepr.onChange( new AsyncResult(
                new TileImageHolder[] {task} ) );
        }
        setUpdating( false );
    }
    
    
    /**
     * creates the tile buffer.
     * 
     * @return the newly created tile buffer.
     */
    private ImageBuffer createRoiContext()
    {
        final ImageBuffer buffer = new ImageBuffer( imageRootParams, imageInfo, rotation );
        if( true == containerMode )
        {
            buffer.setForceRefresh( true );
        }
        buffer.setMaxLayer( imageInfo.getMaxLayerIndex() );
        roiRepr = new CachedValue( buffer );
        roiRepr.setRemoveAtClear( true );
        buffer.setListener( getImageRoot() );
        return buffer;
    }
    
    
    /**
     * Sets the buffer cache's remove-at-clear flag to the argument; roiRepr must already exist.
     */
    private void setBufferedRendering(boolean deathSentence) 
    {
        if( true == deathSentence )
        {
            getRoiContext();
            roiRepr.setRemoveAtClear( deathSentence );
        }
        else
        {
            roiRepr.setRemoveAtClear( deathSentence );
        }
    }
    

    /** 
     * Retrieve the zoom buffer
     * 
     * @return zoom buffer
     */
    protected ImageBuffer getRoiContext()
    {
        ImageBuffer targetBuffer = null;
        if( null != roiRepr )
        {
            targetBuffer = ( ImageBuffer )roiRepr.get();
        }
        return targetBuffer;        
    }

    
    /**
     * Refills pendingTiles with the TileIds of root children that the request tracker reports as
     * requested; a child that maps to no TileId is skipped.
     */
    private void collectPendingTiles()
    {
        pendingTiles.clear();
        final ImageRectUniTile imageRoot = getImageRoot();
        final ChildList childList = imageRoot.getChildList();
        final int childCount = childList.getCount();
        for( int idx = 0; idx < childCount; ++idx )
        {
            Duid childDuid = childList.getDuid( idx );
            if( true == getRequestTracker().isRequested( getRootDuid(), childDuid ) )
            {
                TileId childTileId = imageRoot.getItemByDuid( childDuid );
                if( null != childTileId )
                    pendingTiles.add( childTileId );
            }
        }
    }
    
    
    /**
     * Releases the view once. The unlocked check lets repeat calls return quickly, and the check
     * inside the lock makes sure only one of two racing callers goes on. Afterward the listener,
     * root, roi and tile state are nulled.
     */
    @Override
    public void destroy()
    {
        // Only the first call gets through.
        if( 0 == destroyState )
        {
            // Check again, with a synch surrounding it.
            synchronized( this )
            {
                if( 0 == destroyState )
                {
                    destroyState = 1;
                }
                else
                {
                    return;
                }
            }
        }
        else if( 1 == destroyState )
        {
            return;
        }
        super.destroy();
        Disposer.disposeAll( new Object[] {
            selectedTiles, tileConverter, tileState, tileOffset, selectRepr } );
        selectedTiles = null;
        tileConverter = null;
        tileState = null;
        tileOffset = null;
        selectRepr = null;
        imageInfo = null;
        outUpdateRepr = null;
        imageRootRepr = null;
        currentRoi = null;
    }
    
    
    /**
     * Listener that receives rois and pause inputs, turns dispatched rois into buffer updates
     * under the view's lock, and forwards child changes.
     */
    private class SelectionRepresentation extends SubTreeListener
        implements EventSink
    {
        public SelectionRepresentation( Event owner )
        {
            super( owner );
        }
        
        
        /**
         * Uses the first roi of the array. Without a root it asks for the root and drops the roi;
         * onResult replays latestImageRoi once the root arrives.
         */
        public void onSelect( AsyncResult evt )
        {
            final ImageId result[] = ( ImageId[] )evt.getValue();
            final ImageId roi = result[0];
                
            synchronized( RoiImageView.this )
            {
                if( null == getImageRoot() )
                {
                    // Without the image root, the image buffer can't be changed.
                    requestRoot();
                    return;
                }
                imageRootRepr.setRemoveAtClear( true );
                
                if( errorCode == 2 )
                    return;
                
                int statusCode = checkRoi( roi );
                if( statusCode != 0 )
                    return;
                updateRoi( roi );
            }
        }

        
        /**
         * Accepts three input kinds: an EmptyMarker turns on container mode, a BooleanPair pauses
         * or resumes, and anything else must be an ImageId array. A resolution of 0 or below is
         * only reported, and the roi is still stored and dispatched.
         */
        public void onInput( AsyncResult evt )
        {
            if( evt.getValue() instanceof EmptyMarker )
            {
                containerMode = true;
                return;
            }
            
            if( evt.getValue() instanceof BooleanPair )
            {
                BooleanPair pair = ( ( BooleanPair )evt.getValue() );
                // Pause wins when first is true; resume clears the pause and replays the latest
                // roi so the view catches up.
                if( true == pair.getFirst() )
                    paused = true;
                else if( true == pair.getSecond() )
                {
                    paused = false;
                    needsRedraw = true;
                    this.dispatch( 
                        new AsyncResult( new ImageId[]{latestImageRoi} ) );
                }
                return;
            }
                
            final ImageId[] roiResult = ( ImageId[] )evt.getValue();
            
            final ImageId roi = roiResult[0];
            if( roi.getResolution() <= 0 )
            {
                DebugLog.report( "Negative resolution: " + roi.getResolution(),
                    DebugLog.LogLevel.ERROR, true );
            }
            hasImage = true;
            latestImageRoi = roi;
            if( false == listenerAdded )
            {
                // Now that we're sure we have the image, start
                // listening for updates.
                roiSource.addListener( selectRepr );
                listenerAdded = true;
            }
            dispatch( evt );
        }
        
        
        /**
         * Forwards a child duid change to the view's childChanged.
         */
        public void onChildChanged( Duid child )
        {
            childChanged( child );
        }
    }

    
    /**
     * Command handler that removes the selection listener from the roi
     * source when it is released.
     */
    protected class RoiHandler
        extends DataView.CommandHandler
    {
        public RoiHandler( CommandHost roi )
        {
            super( roi );
        }


        /**
         * Removes the selection listener before the base release runs; nothing is removed when the
         * listener was never created.
         */
        @Override
        public CommandResult release()
        {
            if( null != selectRepr )
            {
                roiSource.removeListener( selectRepr );
            }
            return super.release();
        }
    }
    
    
    /**
     * Dump the image of a tile result for debugging.
     * 
     * @param tile The tile whose image is dumped
     */
    private void dumpRoiImage( BinaryTile tile )
    {
        BufferedImage roiImage = tile.decodeImage().getImage();
        try
        {
            ImageIO.write(
                roiImage, "jpeg", new File( "s:\\test\\roi" + dumpIndex
                    + ".jpg" ) );
        }
        catch( IOException e )
        {
            DebugLog.logException( e );
        }
        dumpIndex++;
    }

    
    /**
     * Two flags where exactly one is true, because the constructor rejects equal values; onInput
     * reads first as pause and second as resume.
     */
    public static class BooleanPair
    {
        private boolean first;
        
        private boolean second;
        
        
        public BooleanPair( boolean first, boolean second )
        {
            this.first = first;
            this.second = second;
            if( first == second )
                throw new IllegalArgumentException( "Values can't be the same" );
        }
        
        
        public boolean getFirst()
        {
            return first;
        }
        
        
        public boolean getSecond()
        {
            return second;
        }
    }
    
    
    /**
     * Input marker: sending an instance through onInput switches the view to container mode.
     */
    public static class EmptyMarker 
    {
    }
}
