/*
 * A layer, column and row triple used as a key for pyramid tiles: compared, equal and hashed by
 * those three values, written to a stream as three bytes, produced in batches by tileIdsForRange
 * and transformed by rotate. Instances have no setters, so read always throws and fromStream
 * builds a fresh one instead.
 */
package qnext.external.services.sphoto.pyramid;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.io.stream.DataReader;
import qnext.external.services.lib.io.stream.Ref;
import qnext.external.services.lib.io.stream.Streamable;

/**
 * Immutable: fields are set only at creation and read always throws, so use fromStream.
 * Coordinates are bytes, so each lies in -128 to 127.
 */
public class TileId implements Streamable, Comparable, Serializable
{
	static private final String IMMUTABLE_MESSAGE = "TileId class is immutable by design.";

	public final static  TileId ZERO_TILE = create((byte) 0, (byte) 0, (byte) 0);

	private TileId(byte layer, byte column, byte row)
	{
		this.layer = layer;
		this.column = column;
		this.row = row;
	}

	public static TileId create(byte layer, byte column, byte row)
	{
		return new TileId(layer, column, row);
	}

	public byte getLayer()
	{
		return layer;
	}

	public byte getColumn()
	{
		return column;
	}

	public byte getRow()
	{
		return row;
	}

	public boolean isValid()
	{
		return layer > -1 && column > -1 && row > -1;
	}

	// orders by layer, then column, then row
	public int compareTo(Object anotherObject)
	{
		if (anotherObject instanceof TileId)
		{
			TileId another = (TileId) anotherObject;

			// Subtracting widened ints keeps each difference within -255 to 255, so ordering is
			// layer first, then column, then row, agreeing with equals.
			int compareance = (int) layer - (int) another.getLayer();
			if (compareance != 0)
				return compareance;

			compareance = (int) column - (int) another.getColumn();

			if (compareance != 0)
				return compareance;

			compareance = (int) row - (int) another.getRow();
			return compareance;
		}
		else
		{
			// A non-TileId argument counts as smaller than this tile.
			return 1;
		}
	}

	/**
	 * Orders by layer only; two tiles on one layer, or any argument that is not a TileId, give 0.
	 */
	public int doCompare(Object o1, Object o2)
	{
		// compares by layer only
		if (o1 instanceof TileId && o2 instanceof TileId)
		{
			if (((TileId) o1).layer - ((TileId) o2).layer != 0)
				return ((TileId) o1).layer - ((TileId) o2).layer;
		}

		return 0;
	}

	@Override
	public boolean equals(Object anotherObject)
	{
		if (anotherObject instanceof TileId)
		{
			TileId another = (TileId) anotherObject;

			return layer == another.getLayer() && column == another.getColumn()
					&& row == another.getRow();
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return layer << 19 + row << 10 + column;
	}

	public static Vector tileIdsForRange(byte x1, byte y1, byte x2, byte y2, byte onLayer)
	{
		// 1.	Verify the tiles indexes against current layer tile maximum
		if (x1 > x2 || y1 > y2 || x1 < 0 || y1 < 0)
			DebugLog.error("Invalid input in getTileIdsForIndexes " + x1 + " to " + x2 + ",  "
					+ y1 + " to " + y2 + "  @ layer: " + onLayer);

		boolean creationError = false;
		// Layer n accepts column and row indices up to 2^n - 1 (0, 1, 3, 7, 15, 31 for layers 0 to
		// 5); layer 6 is always flagged and other layers are not checked. Both checks only log,
		// and the tiles are still built.
		switch (onLayer)
		{
			case 0:
				if (!(0 == x2 && 0 == y2))
					creationError = true;
				break;
			case 1:
				if (!(1 >= x2 && 1 >= y2))
					creationError = true;
				break;
			case 2:
				if (!(3 >= x2 && 3 >= y2))
					creationError = true;
				break;
			case 3:
				if (!(7 >= x2 && 7 >= y2))
					creationError = true;
				break;
			case 4:
				if (!(15 >= x2 && 15 >= y2))
					creationError = true;
				break;
			case 5:
				if (!(31 >= x2 && 31 >= y2))
					creationError = true;
				break;
			case 6:
				creationError = true;
				break;

			default:
				break;
		}
		if (creationError)
			DebugLog.error("Error creating tiles beyond layer bounds in getTileIdsForIndexes "
					+ x1 + " to " + x2 + ",  " + y1 + " to " + y2 + "   @ layer: " + onLayer);

		Vector v = new Vector();
		// Rows form the outer loop, so (0,0) to (1,1) on layer 1 yields (0,0),(1,0),(0,1),(1,1) as
		// (column, row).
		for (byte y = y1; y <= y2; ++y)
			for (byte x = x1; x <= x2; ++x)
				v.add(TileId.create(onLayer, x, y));

		return v;
	}

	public static TileId getOrigin()
	{
		return ZERO_TILE;
	}

	// Return the tile id for the given tile after rotation by the given angle
	static public TileId rotate(TileId tile, int numTiles, int angle)
	{	
		TileId ret = tile;
		
		// With numTiles 3, column 1, row 0: 90 gives column 0, row 2; 180 gives column 2, row 3;
		// 270 gives column 3, row 1. Any other angle returns the given tile itself.
		switch (angle)
		{
    		case 90 :
    		    ret = create(tile.getLayer(), tile.getRow(), (byte)(numTiles - tile.getColumn()));
    			break;
    		case 180 :
    			ret = create(tile.getLayer(), (byte)(numTiles - tile.getColumn()), (byte)(numTiles - tile.getRow()));
    			break;
    		case 270 :
    		    ret = create(tile.getLayer(), (byte)(numTiles - tile.getRow()), tile.getColumn());
    			break;
		}

		return ret;
	}
	
	@Override
	public String toString()
	{
		return "L = " + layer + "  X = " + column + "  Y = " + row;
	}

	/**
	 * Writes layer, column, row in that order; fromStream reads them back in the same order
	 * because Java evaluates call arguments left to right.
	 */
	public void write(DataOutputStream stream) throws IOException
	{
		stream.writeByte(layer);
		stream.writeByte(column);
		stream.writeByte(row);
	}

	public void read(DataReader stream) throws IOException
	{
		throw new IllegalStateException(IMMUTABLE_MESSAGE);
	}

	public static TileId fromStream(DataReader stream) throws IOException
	{
		return create(stream.readByte(), stream.readByte(), stream.readByte());
	}

	private byte layer;

	private byte column;

	private byte row;

	private static final Ref NO_LISTENER = null;

}
