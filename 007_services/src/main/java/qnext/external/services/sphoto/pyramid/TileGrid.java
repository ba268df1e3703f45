/*
 * Records, for each cell of the current pyramid layer, the layer of the tile whose pixels fill it,
 * or null when nothing is loaded, and answers which tiles still add something. A tile replaces a
 * cell only if its layer is strictly higher. setLayer rebuilds the table when the buffer changes
 * layer, and putTile records pasted tiles. clearTilesOutside and downgradeLayer invalidate cells,
 * while needsLoad, filterNeeded, mergeRequiredTiles and scanLayers choose the tiles to fetch. All
 * state lives in the inherited model and currentLayer.
 */
package qnext.external.services.sphoto.pyramid;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import qnext.external.services.develop.debug.DebugLog;

/**
 * Grid of the tile ids loaded for the current pyramid layer, used to decide which tiles still need loading.
 */
public class TileGrid extends LayeredTileGrid {
    /**
     * Returned by setLayer when the layer is unchanged, so a caller can tell that nothing
     * happened.
     */
    public static final int NO_LAYER = -1;

    private PyramidParams pyramid;
    private PyramidParam layout;

    public TileGrid(PyramidParams pyramid)
    {
        // Starts as one empty cell with currentLayer -1, so the first setLayer takes the
        // increasing path over an empty grid.
        super(1, 1);
        this.pyramid = pyramid;
        this.layout = pyramid.getLayout();
    }

    /**
     * Switches the grid to the given layer and carries the loaded tiles over.
     * Returns NO_LAYER if the layer is already the current one.
     */
    public byte setLayer(byte nextLayer)
    {
        if ( this.currentLayer == nextLayer )
        {
            return NO_LAYER;
        }
        else
        {
            // Any layer above the current one, including the first layer after -1, takes the
            // increasing branch.
            int bIncreasing = this.currentLayer < nextLayer ? 1 : 0;
            // The row count comes from scaleXPow and the column count from coeffXPow, since
            // DefaultTableModel takes rows first.
            byte scaleXPow = this.layout.scaleXPow(nextLayer);
            byte scaleYPow = this.layout.coeffXPow(nextLayer);

            DefaultTableModel newTilesGrid = new DefaultTableModel(scaleXPow, scaleYPow);

            TileId ancestor = null;

            // Get a flat Array view of the current grid.
            TileId[][] currentGridASlot = super.toTileArray(this.model);
            // Moving to a higher layer: each recorded cell is spread over its children, which keep
            // the ancestor's recorded layer. A cell holding a layer-1 tile fills its children at
            // layer 2 with layer-1 ids, so layer-2 tiles still count as improvements there.
            if( 1 == bIncreasing )
            {
                int newTilesGridColumnCount = newTilesGrid.getColumnCount();  // this is NumberOfColumns, not maxColumns
                int newTilesGridRowCount = newTilesGrid.getRowCount();   // this is NumberOfRows,    not maxRows

                for ( byte row = 0; row < currentGridASlot.length; row++)
                {
                    for (byte col = 0; col < currentGridASlot[row].length; col++)
                    {
                        ancestor = currentGridASlot[row][col];
                        if ( null != ancestor )
                        {
                            TileId currentTileId = TileId.create(this.currentLayer, col, row);

                            Collection<TileId> covered = this.layout.childrenAtLevel(currentTileId, nextLayer);
                            for( TileId tileId : covered )
                            {
                                byte c = tileId.getColumn();
                                byte r = tileId.getRow();

                                // Out-of-range children are only logged here; the store below is
                                // still attempted.
                                if ( newTilesGridRowCount <= r || newTilesGridColumnCount <= c )
                                {
                                    String errMsg = "Covered tile not in grid " + tileId + " @ " + newTilesGridColumnCount + " x " + newTilesGridRowCount + "   currentTileId: " + currentTileId + "  newTilesGrid: " + newTilesGridColumnCount  + " x " + newTilesGridRowCount;
                                    DebugLog.log(errMsg, DebugLog.LogLevel.ERROR, false);
                                }

                                TileId value = TileId.create(ancestor.getLayer(), c, r);
                                newTilesGrid.setValueAt(value, r, c);
                            }
                        }
                    }
                }
            }
            else	/* decrease */
            {
                // Moving to a lower layer: the empty new table only supplies the loop bounds.
                TileId[][] gridTiles = super.toTileArray(newTilesGrid);
                for ( byte row = 0; row < gridTiles.length; row++)
                {
                    for (byte col = 0; col < gridTiles[row].length; col++)
                    {

                        TileId currentTileId = TileId.create(nextLayer, col, row);
                        // cells of the current layer covered by this tile
                        Collection<TileId> covered = this.layout.childrenAtLevel(currentTileId, this.currentLayer);

                        // 127 marks incomplete coverage: one empty covered cell leaves the new
                        // cell empty. Otherwise the lowest covered layer is kept, capped at
                        // nextLayer: layers 3, 2, 3, 3 going to layer 1 store 1, and layers 0, 2,
                        // 2, 2 store 0.
                        byte nMinLayer = 127;
                        for(TileId covId : covered)
                        {
                            byte c = covId.getColumn();
                            byte r = covId.getRow();

                            // Reads the old table directly by the child's row and column, without
                            // offsets.
                            TileId bst = (TileId) this.model.getValueAt(r, c);
                            if (null == bst)
                            {
                                nMinLayer = 127;
                                break;
                            }
                            nMinLayer = (byte) Math.min(nMinLayer, bst.getLayer());
                        }
                        /* every covered cell is loaded:
						 * use the lowest layer found, capped at the new layer
						 */
                        if (127 != nMinLayer)
                        {
                            nMinLayer = (byte) Math.min(nMinLayer, nextLayer);
                            byte tileRow = currentTileId.getRow();
                            byte tileCol = currentTileId.getColumn();
                            newTilesGrid.setValueAt(TileId.create(nMinLayer, tileCol, tileRow), tileRow, tileCol);
                        }
                    }
                }
            }

            // The old table is replaced wholesale, and rows and columns follow the new dimensions.
            this.model = newTilesGrid;
            this.rows = scaleXPow;
            this.columns = scaleYPow;
            this.currentLayer = nextLayer;

            return nextLayer;
        }
    }


    /**
     * Places the tile in every cell of the current layer it covers
     * where it is better than the tile already there.
     */
    public void putTile(TileId aTile)
    {
        // Each covered cell at the current layer gets aTile unless it already holds an equal or
        // higher layer.
        Collection<TileId> covered = this.layout.childrenAtLevel(aTile, this.currentLayer);

        for (TileId tileId: covered)
        {
            byte row = tileId.getRow();
            byte col = tileId.getColumn();

            if ( this.needsReplace(aTile, row, col) )
            {
                setTile(aTile, row, col);
            }
        }
    }

    /*
     * discards values outside the viewport(of the desired level).
     */
    public void clearTilesOutside(Collection viewportTiles) {
        // Each cell is rebuilt as a TileId at the current layer and looked up with contains, so
        // TileId equality decides membership; an empty collection clears every cell.
        TileId[][] currentGridASlot = super.toTileArray(this.model);

        for ( byte row = 0; row < currentGridASlot.length; row++)
        {
            for (byte col = 0; col < currentGridASlot[row].length; col++)
            {
                TileId currentTileId = TileId.create(this.currentLayer, col, row);
                if( viewportTiles.contains(currentTileId) == false)
                {
                    setTile(null, row, col);
                }
            }
        }

    }

    /**
     * Cells holding exactly layer are marked one layer lower, so a new tile of that layer passes
     * the strictly-higher test and is redrawn; at layer 0 they are emptied instead. Cells holding
     * any other layer are untouched.
     */
    public void downgradeLayer(byte layer)
    {
        int nLayer = layer - 1;

        TileId oldTileId = null;
        TileId newTileId = null;
        TileId[][] currentGridASlot = super.toTileArray(this.model);

        for ( byte row = 0; row < currentGridASlot.length; row++)
        {
            for (byte col = 0; col < currentGridASlot[row].length; col++)
            {
                oldTileId = currentGridASlot[row][col];

                if( null != oldTileId && layer == oldTileId.getLayer() )
                {
                    if( nLayer < 0 ) // e.g. layer == 0
                    {
                        setTile(null, row, col);
                    }
                    else
                    {
                        newTileId = TileId.create((byte)nLayer, col, row);
                        setTile(newTileId, row, col);
                    }
                }
            }
        }
    }

    /**
     * Debug dump to standard output: one line per row, showing each cell's layer, or -1 when the
     * cell is empty.
     */
    public void printGrid()
    {
        System.out.println();
        TileId tileId;
        String tile;
        TileId[][] currentGridASlot = super.toTileArray(this.model);

        for ( byte row = 0; row < currentGridASlot.length; row++)
        {
            for (byte col = 0; col < currentGridASlot[row].length; col++)
            {
                tileId = currentGridASlot[row][col];
                if( null == tileId )
                {
                    tile = " -1";
                }
                else
                {
                    tile = "  " + tileId.getLayer();
                }
                System.out.print(tile);
            }
            System.out.println();
        }
    }

    /**
     * Tiles above the current layer always load. At the current layer the cell check decides, and
     * a lower tile loads if any covered cell is empty or holds a layer below it.
     */
    @Override
    public boolean needsLoad(TileId aTile)
    {
        if ( this.currentLayer < aTile.getLayer() )
        {
            return true;
        }
        else
        {
            boolean result = false;

            if ( aTile.getLayer() == this.currentLayer )
            {
                result = super.needsLoad( aTile);
            }
            else
            {
                Collection<TileId> coveredTiles = this.layout.childrenAtLevel(aTile, this.currentLayer);
                for (TileId tileId: coveredTiles)
                {
                    byte row = tileId.getRow();
                    byte col = tileId.getColumn();
                    boolean canReplaceTile = super.needsReplace ( aTile, row, col);
                    if( true == canReplaceTile )
                    {
                        /*
                         * at least one covered cell would be improved;
                         * let the tile be loaded
                         */
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }
    }


    /**
     * Keeps the needed tiles, in input order, in a new Vector; the input collection is not
     * changed.
     */
    public Collection filterNeeded(Collection arg) {
        Vector result = new Vector();
        Iterator iter = arg.iterator();
        while (iter.hasNext()) {
            TileId tempTile = (TileId)iter.next();
            if (needsLoad(tempTile)) {
                result.add(tempTile);
            }
        }
        return result;
    }

    /**
     * Both collections are filtered by needsLoad. With no needed work, the empty filtered Vector
     * is returned; with no needed expert tiles, the filtered work alone is returned. Otherwise it
     * gathers the needed expert ancestors of the needed work plus that work. It then replaces each
     * gathered tile by the needed expert tiles below it, unless some branch reaches the last layer
     * without one, in which case the tile itself is kept. The root tile is added first if needed.
     */
    public Collection mergeRequiredTiles(Collection work, Collection expert)
    {
        Collection neededWork = filterNeeded(work);
        work = neededWork;
        if (0 != neededWork.size())
        {
            Collection expertRef = filterNeeded(expert);
            if (0 != expertRef.size())
            {
                // TreeSet sorts and removes duplicates, so TileId must be Comparable.
                Collection todo = new TreeSet();
                // The upward scan collects the needed ancestors of the needed work that appear in
                // expertRef; the starting tiles themselves are not collected.
                scanLayers(neededWork, true, expertRef, todo);
                todo.addAll(neededWork);
                work = new TreeSet();
                // maybe root is required
                TileId ancestor = TileId.getOrigin();
                if ( true == needsLoad(ancestor) )
                {
                    work.add(ancestor);
                }
                // now for each tile put either itself or adjustment
                for (Iterator wij = todo.iterator(); wij.hasNext();)
                {
                    TileId tmpProc = (TileId)wij.next();
                    Collection son = new TreeSet();
                    // Downward scan from this tile alone. A result below the layer count means
                    // every branch stopped at an expertRef tile; with 4 layers, a branch reaching
                    // layer 3 without a match returns 4, and the tile is kept as it is.
                    int tmpLevel = scanLayers(Collections.singleton(tmpProc), false, expertRef, son);
                    if( tmpLevel < this.pyramid.getLayerCount())
                    {
                        work.addAll(son);
                    }
                    else
                    {
                        work.add(tmpProc);
                    }
                }
            }
        }
        return work;
    }

    /*
     * Walks the pyramid from the given tiles (up to parents if upward is true,
     * down to children otherwise), collecting tiles found in targets into found.
     * Returns the lowest (upward) or highest layer met.
     */
    public int scanLayers(Collection tiles, boolean upward, Collection targets, Collection found)
    {
        // Upward scans start high to track the minimum layer; downward scans start low to track
        // the maximum.
        int targetLevel  = upward ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        int tmpLevel;
        int nCount = 0;
        byte layer;
        TileId tile, parent, subtree;
        Collection nextSubs;
        // Each pass moves one pyramid level. A tile found in targets stops its own branch, and the
        // loop ends when no tile yields a parent or children.
        do
        {
            nextSubs = new Vector();
            for( Iterator maj = tiles.iterator(); maj.hasNext();)
            {
                tile = (TileId)maj.next();
                layer = tile.getLayer();
                if( upward )
                {
                    /*
                     * track the lowest layer
                     */
                    if( layer < targetLevel )
                    {
                        targetLevel = layer;
                    }
                }
                else
                {
                    /*
                     * track the highest layer
                     */
                    if( targetLevel < layer )
                    {
                        targetLevel = layer;
                    }
                }
                // nCount is 0 on the first pass, so upward scans never collect their starting
                // tiles while downward scans can; a collected tile's branch stops.
                if( true == targets.contains(tile) && (0 < nCount || false == upward ))
                {
                    found.add(tile);
                }
                else
                {
                    if( true == upward )
                    {
                        /*
                         * Tile's parent
                         */
                        parent = this.layout.parentOf(tile);
                        // The root has no parent, so upward branches end there.
                        if( null != parent )
                        {
                            nextSubs.add( parent );
                        }
                    }
                    else
                    {
                        /*
                         * Tile's children
                         */
                        tmpLevel = (byte) (layer + 1);
                        // A branch reaching the last layer without a match sets the result to the
                        // layer count, which mergeRequiredTiles reads as keeping the tile itself.
                        if( tmpLevel < this.pyramid.getLayerCount() )
                        {
                            Collection tileChildren = this.layout.childrenAtLevel(tile, (byte)tmpLevel);
                            nextSubs.addAll( tileChildren );
                        }
                        else	/* no deeper layer exists */
                        {
                            targetLevel = tmpLevel;
                        }
                    }
                }
            }
            // Only the parameter tiles is rebound; the caller's collection is not changed.
            tiles = nextSubs;
            nCount++;
        }
        while( 0 < nextSubs.size() );
        // An empty starting collection returns the initial extreme, MAX_VALUE or MIN_VALUE.
        return targetLevel;
    }

}
