/*
 * Wraps a bytes-per-second rate in a size cell so that a table column shows it with per-second
 * unit suffixes.
 */
package qnext.external.services.common.gui.filetransferdialog.state;

import com.zalrelix.utility.Toolbox;

import qnext.external.services.common.gui.table.model.SizeCell;

public class TransferRate extends SizeCell
{
	public TransferRate( int speed )
	{
		super( speed );
	}


	public int getSpeed()
	{
		return (int)getBytes();
	}


	public void setRate( int bps )
	{
		setBytes( bps );
	}


	@Override // Object
	public String toString()
	{
		// A zero or negative rate shows as an empty cell.
		if ( 0L >= getBytes() )
		{
			return "";
		}

		return Toolbox.bytesToDisplay( getBytes(), " B/s", " KB/s", " MB/s" );
	}
}
