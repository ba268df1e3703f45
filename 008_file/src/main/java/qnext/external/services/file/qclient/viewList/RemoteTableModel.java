/*
 * Table model over the child list of a FolderVirtual, with name, size, date, type and status
 * columns. Most cell values are Swing components, not raw data: the name column returns one shared
 * ListItem, and the size, date and type columns return one shared right-aligned JLabel. Each is
 * reconfigured on every getValueAt call, so a cell must be painted before the next value is
 * fetched, and RemoteCellRenderer then styles those labels. Setting hidden reports no rows at all.
 */
package qnext.external.services.file.qclient.viewList;

import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Font;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;
import qnext.services.api.ClientAPI;

public class RemoteTableModel extends AbstractTableModel
{
	public	final static	int		TITLE_NAME = 0;
	public	final static	int		TITLE_SIZE = 1;
	public	final static	int		TITLE_DATE = 2;
	public	final static	int		TITLE_TYPE = 3;
	public	final static	int		TITLE_STATUS = 4;
	public	final static	int		TITLE_COUNT = 5;
	public	final static	int		ROW_HEIGHT = 18;
	
	public	final			String	titles[] = new String[TITLE_COUNT];
	private	final 			JLabel	label = new JLabel("", SwingConstants.RIGHT);
	private	final 			ListItem	listItem = new ListItem();
	private	FileTypeList	fileTypeList = null;
	private	boolean			hidden = false;
	
	private final String		byteUnit;
	private final String		kiloByteUnit;
	private final String		megaByteUnit;

	private final Font			normalFont;
	private final Font			boldItalicFont;
	private InstanceTable		instanceTable;
	private Vector				childList = null;
	
	public RemoteTableModel(FileTypeList fileTypeList, InstanceTable instanceTable, ClientAPI api, FolderVirtual list, IND ind, boolean hidden)
	{
		this.hidden = hidden;
		this.instanceTable = instanceTable;
		Skin skin = api.skin.getSkin();
		childList = list.getChildList();
		this.fileTypeList = fileTypeList;

		byteUnit = skin.findStringTableEntry("ft.B");
		kiloByteUnit = skin.findStringTableEntry("ft.KB");
		megaByteUnit = skin.findStringTableEntry("ft.MB");

		titles[TITLE_NAME] = ind.IDS_FTP_NAME;
		titles[TITLE_SIZE] = ind.IDS_FTP_SIZE;
		titles[TITLE_DATE] = ind.IDS_FTP_DATE;
		titles[TITLE_TYPE] = ind.IDS_FTP_TYPE;
		titles[TITLE_STATUS] = ind.IDS_FTP_STATUS;
		
		// Both fonts come from the ListItem's default font, so the downloading style differs only
		// in weight and slant.
		normalFont = listItem.getFont();
		boldItalicFont = new Font(normalFont.getName(), Font.BOLD | Font.ITALIC, normalFont.getSize());
	}
	
	public void setFolderVirtualList(FolderVirtual list)
	{
		childList = list.getChildList();
	}

	public int getColumnCount()
	{
		return titles.length;
	}
	
	public Class getColumnClass(int column)
	{
		return JLabel.class;
	}
	
	public int getRowCount()
	{
		// A null list also gives zero rows.
		if (childList != null && hidden == false)
		{
			return childList.size();
		}
		else
		{
			return 0;
		}
	}
	
	public String getColumnName(int column)
	{
		return titles[column];
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Only the name column can be edited.
		if (columnIndex == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public Object getValueAt(int row, int column)
	{
		FolderVirtual listItem;
		ImageIcon image;
		String text;

		// Missing or out-of-range rows yield an empty string instead of an exception.
		if (childList == null)
		{
			return "";
		}
		
		if (row < 0 || row >= childList.size())
		{
			return "";
		}
		
		// The local listItem is the row's FolderVirtual, while this.listItem is the shared
		// ListItem component.
		listItem = (FolderVirtual) childList.get(row);

		switch (column)
		{
			case TITLE_NAME:
				if (listItem.isDownloading() == true)
				{
					this.listItem.setFont(boldItalicFont);
				}
				else
				{
					this.listItem.setFont(normalFont);
				}

				image = fileTypeList.getImage(listItem, false);
				text = " " + listItem.getVirtualName();
				// 22 pixels are kept for the icons on the left, matching the text x of 22; a
				// 200-pixel column leaves 178 pixels for the name.
				int width = instanceTable.getColumnModel().getColumn(column).getWidth() - 22;
				text = FileSupport.getDotsString(instanceTable, instanceTable, text, width);
				this.listItem.setText(text);
				this.listItem.setTextLocation(22, 15);
				this.listItem.setIcon(null);
				// The mask at (4, 9) overlays the lower part of the main icon at (4, 3).
				this.listItem.setMaskIcon(fileTypeList.getMaskIcon(listItem), 4, 9);
				this.listItem.setMainIcon(image, 4, 3);
				
				return this.listItem;
				
			case TITLE_SIZE:
				// Zero-byte items, folders and removed folders get an empty size cell.
				if (listItem.getFileSize() != 0 && listItem.isFolder() == false && listItem.isRemovedFolder() == false)
				{
					text = Toolbox.bytesToDisplay(listItem.getFileSize(), byteUnit, kiloByteUnit, megaByteUnit);
					label.setText(text);
					return label;
				}
				else
				{
					return "";
				}	
				
			case TITLE_DATE:
				// One millisecond value feeds both a date and a time, each formatted in the
				// default locale's style and joined by a space.
				long fileTime = listItem.getFileDate();
				
				Time time = new Time(fileTime);
				
				Date date = new Date(fileTime);
				
				DateFormat dateFormat = DateFormat.getDateInstance();
				String dateText = dateFormat.format(date);

				DateFormat timeFormat = DateFormat.getTimeInstance();
				String timeText = timeFormat.format(time);
				
				label.setText(dateText + " " + timeText);
				return label;

			case TITLE_TYPE:
				// Only files and removed files get a type, the path's extension in upper case;
				// anything else gets an empty cell.
				if (listItem.isFile() == true ||  listItem.isRemovedFile() == true)
				{
					text = FileSupport.getFileExtension(listItem.getPathSystem());
					label.setText(text.toUpperCase());
					return label;
				}
				else
				{
					return "";
				}

			case TITLE_STATUS:
				return listItem.getStatusMessage();
			
			default:
				return "???";
		}
	}
}
