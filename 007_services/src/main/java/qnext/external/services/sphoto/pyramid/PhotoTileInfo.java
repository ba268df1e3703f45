/*
 * Holds a tile collection with the grid size and rectangle they apply to, plus a width and height
 * that start at zero and change only through their setters.
 */
package qnext.external.services.sphoto.pyramid;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;

public class PhotoTileInfo
{
    //The collection of tiles.
    private Collection tiles;

    //The grid dimensions.
    private Dimension gridSize;

    //The region to which the tiles apply.
    private Rectangle region;

    protected int width = 0;

    protected int height = 0;

    /**
     * The three references are stored as given, without copies or null checks.
     */
    public PhotoTileInfo(Collection tiles, Dimension gridSize, Rectangle region)
    {
        this.tiles = tiles;
        this.gridSize = gridSize;
        this.region = region;
    }


    public Collection getTiles()
    {
        return this.tiles;
    }


    public Dimension getGridSize() {
        return this.gridSize;
    }


    public Rectangle getRegion()
    {
        return this.region;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
