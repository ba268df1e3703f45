/*
 * A cell needs replacing when it is empty or holds a lower layer than the offered tile; needsLoad
 * applies that test at the tile's own row and column.
 */
package qnext.external.services.sphoto.pyramid;

/**
 * A TileTable that remembers the pyramid layer its cells currently belong to.
 */
public class LayeredTileGrid extends TileTable {

    protected byte currentLayer = -1;

    public LayeredTileGrid(int columns, int rows)
    {
        super(columns, rows);
    }

    public byte getCurrentLayer() {
        return currentLayer;
    }

    public boolean needsLoad(TileId aTile)
    {
        byte row = aTile.getRow();
        byte col = aTile.getColumn();
        return this.needsReplace(aTile, row, col);
    }


    /**
     * Offsets are subtracted before the lookup; an out-of-range index is printed and answered
     * false.
     */
    public boolean needsReplace(TileId aTile, int aRow, int aColumn)
    {
        aRow -= this.offsetY;
        aColumn -= this.offsetX;

        try
        {
            TileId currentTileId = this.getTile(aRow, aColumn);
            if ( currentTileId == null || aTile.getLayer() > currentTileId.getLayer() )
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
