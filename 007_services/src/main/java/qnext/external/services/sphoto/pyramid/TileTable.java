/*
 * Stores TileIds in a DefaultTableModel addressed by row and column; subclasses read and replace
 * model directly. Only placeTile applies offsetX and offsetY, while getTile and setTile use raw
 * indexes. layerIndex and selectedIndex are only stored and returned.
 */
package qnext.external.services.sphoto.pyramid;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class TileTable {

	protected int rows;
	protected int columns;
	
	protected DefaultTableModel model;
	
	protected int layerIndex = -1;
	protected int selectedIndex = -1;
	
	protected int offsetX = 0;
	protected int offsetY = 0;
	
	public TileTable(int columns, int rows)
	{
		this.columns = columns;
		this.rows = rows;
	
		// DefaultTableModel takes the row count first, so the arguments are in the opposite order
		// to this constructor's.
		this.model = new DefaultTableModel(rows, columns);
	}
	
	
	public int getRows() {
		return this.rows;
	}

	public int getColumns() {
		return this.columns;
	}
	
	
	public TileId getTile(int aRow, int aColumn)
	{
		Object value = this.model.getValueAt(aRow, aColumn);
		// A stored value that is not a TileId makes this cast throw ClassCastException.
		return value == null ? null : (TileId)value;
	}


	public void setTile(TileId aValue, int aRow, int aColumn)
	{
		this.model.setValueAt(aValue, aRow, aColumn);
	}

	public void placeTile(TileId tile)
	{
		// offsetY is subtracted from the row and offsetX from the column.
		this.setTile(tile, tile.getRow() - this.offsetY, tile.getColumn() - this.offsetX);
	}
	
	/**
	 * Copies the cell references into a fresh array sized from the model; empty cells stay null,
	 * and later changes to the model's cells do not reach the array.
	 */
	public static TileId[][] toTileArray(DefaultTableModel cantrip)
	{
		TileId[][] result = new TileId[cantrip.getRowCount()][cantrip.getColumnCount()];

		Vector rows =  cantrip.getDataVector();
		Vector row;
		int i;

		for ( i = 0; i < rows.size(); i++)
		{
			row = (Vector) rows.get(i);
			for (int j = 0; j < row.size(); j++)
			{
				result[i][j] = (TileId) row.get(j);
			}
		}

		return result;
	}
	
	public int getLayerIndex() {
		return layerIndex;
	}

	public void setLayerIndex(int layerIndex) {
		this.layerIndex = layerIndex;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

}
