/*
 * Binds the file transfer dialog's skinned widgets to typed fields and hands them out to callers.
 * bindComponents looks each widget up by a key from the FileTransferSkin singleton. It stores the
 * action buttons and the auto-accept check box in one slot array indexed by the BUTTON_ and
 * CHECKBOX_ constants, then tunes their sizing before the base binding runs. The getters return
 * only what that binding found, so they and setModel are meaningful only after it. The text
 * setters push named properties into the skin and refresh only when a value changed.
 */
package qnext.external.services.common.gui.filetransferdialog.layout;

import com.zalrelix.skin.ComponentBounds;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.table.TableCellRenderer;

import qnext.external.services.common.gui.filetransferdialog.model.FileTransferTableModel;
import qnext.external.services.common.gui.skin.ComponentSkin;
import qnext.external.services.common.gui.skin.SkinComponent;
import qnext.external.services.common.gui.table.model.CellValue;
import qnext.external.services.develop.debug.DebugLog;

public final class FileTransferLayout extends SkinComponent 
{
	/**
	 * Slot indexes into buttons; INDEX_RESERVED is one past the last slot and so sizes the array
	 * at eight.
	 */
	public static final int BUTTON_ADD				= 0;
	public static final int BUTTON_ACCEPT			= 1;
	public static final int BUTTON_REMOVE			= 2;
	public static final int BUTTON_PAUSE			= 3;
	public static final int BUTTON_VIEW				= 4;
	public static final int BUTTON_EXPLORE			= 5;
	public static final int BUTTON_OPTIONS			= 6;
	public static final int CHECKBOX_AUTO_ACCEPT	= 7;
	public static final int INDEX_RESERVED			= 8;



	/**
	 * Slots that bindComponents does not fill stay null, and resizeButtons passes over them.
	 */
	private AbstractButton buttons[] = new AbstractButton[ INDEX_RESERVED ];

	private InstancePanel panel;
	private InstanceLabel titleLabel;
	private AbstractButton closeButton;
	private InstanceTable filesTable;	
	private InstanceButton downloadFolderButton;
	private InstanceButton selectFolderButton;
	private InstanceButton resetFolderButton;


	@Override // SkinComponent
	protected void bindComponents()
	{
		this.initComponents( BUTTON_ACCEPT );


		// Each widget is found by its full skin key, for example the title label under the item
		// prefix plus "FileTransferDialog.Label.Title"; a widget of another type than its cast
		// fails with ClassCastException.
		FileTransferSkin rc = (FileTransferSkin)componentSkin;

		panel = (InstancePanel)this.findComponent( rc.panelLayout );
		titleLabel = (InstanceLabel)this.findComponent( rc.titleLabel );

		// All buttons are stored in the 'buttons' array...
		buttons[ BUTTON_REMOVE ] = (AbstractButton) this.findComponent ( rc.removeButton );
		buttons[ BUTTON_PAUSE ] = (AbstractButton) this.findComponent( rc.pauseButton );
		buttons[ BUTTON_VIEW ] = (AbstractButton) this.findComponent( rc.viewButton );
		buttons[ BUTTON_EXPLORE ] = (AbstractButton) this.findComponent( rc.exploreButton );
		buttons[ BUTTON_OPTIONS ] = (AbstractButton) this.findComponent( rc.optionsButton );

		buttons[ BUTTON_ADD ] = (AbstractButton) this.findComponent( rc.addButton );
		buttons[ BUTTON_ACCEPT ] = (AbstractButton) this.findComponent( rc.acceptButton );

		// The check box shares the array with the buttons so that resizeButtons treats it like
		// them, which is why that call comes only after every slot is assigned.
		buttons[ CHECKBOX_AUTO_ACCEPT ] = (AbstractButton) this.findComponent( rc.autoAcceptCheckBox );

		// Resize the buttons based on the text label.
		this.resizeButtons();

		filesTable = (InstanceTable)this.findComponent( rc.filesTable );

		downloadFolderButton = (InstanceButton)this.findComponent( rc.downloadFolderButton );
		selectFolderButton = (InstanceButton)this.findComponent( rc.selectFolderButton );
		resetFolderButton = (InstanceButton)this.findComponent( rc.resetFolderButton );

		closeButton = (AbstractButton)this.findComponent( rc.closeButton );

		// The base binding runs last, after every field of this class has been assigned.
		super.bindComponents();
	}


	/**
	* Returns the singleton of the file transfer skin.
	*/
	@Override // SkinComponent
	protected ComponentSkin getComponentSkin()
	{
		return FileTransferSkin.getInstance();
	}


	/**
	* Update an Option in the skin.
	* 
	* @param key				Option key to update.
	* @param value				New value for the option.
	*/
	public void setOption(
		String key,
		boolean value )
	{
		// Encodes the option as one "key=value" action string, so key Foo with true gives
		// "Foo=true", and hands it to the skin's state action for this frame.
		getSkin().getSkin().performStateAction( getFrame(), key + "=" + value );
	}


	public void setModel(
		FileTransferTableModel fileTransferModel )
	{
		// filesTable is only set in bindComponents, so calling this before binding throws
		// NullPointerException.
		this.filesTable.setModel( fileTransferModel );

		// Each column's cells are drawn by the renderer that their class makes.
		for ( int i = 0; i < fileTransferModel.getColumnCount(); i++ )
		{
			// Each column class must offer a public static no-argument method named
			// CellValue.RENDER_METHOD_NAME that returns a TableCellRenderer, since invoke with a
			// null receiver works only for a static method. Renderers register per class, so
			// columns of one class share the renderer installed last.
			Class cellClass = fileTransferModel.getColumnClass( i );
			try
			{
				this.filesTable.setDefaultRenderer( cellClass,
					(TableCellRenderer) cellClass.getMethod( CellValue.RENDER_METHOD_NAME ).invoke( null ) );
			}
			catch ( Exception e )
			{
				// Any failure, such as a missing method or a result that is not a renderer, is
				// logged, and that column keeps the table's existing renderer for its class.
				DebugLog.logException( e );
			}
		}
	}


	/**
	* Set the SubTitle property and refresh when it changed.
	*/
	public void setSubTitle( String subTitle )
	{
		if ( setProperty( "SubTitle", subTitle ) )
		{
			refresh();
		}
	}


	/**
	* Set the FilterText property and refresh when it changed.
	*/
	public void setFilterText( String text )
	{
		if ( setProperty( "FilterText", text ) )
		{
			refresh();
		}
	}


	/**
	* Set the StatusText property and refresh when it changed.
	*/
	public void setStatusText( String text )
	{
		if ( setProperty( "StatusText", text ) )
		{
			refresh();
		}
	}


	public void setFrameTitle( String title )
	{
		getFrame().setTitle( title );
	}


	@Override // SkinComponent
	public Icon getIcon()
	{
		return icon;
	}


	public InstanceButton getDownloadFolderButton()
	{
		return this.downloadFolderButton;
	}


	public InstanceButton getSelectFolderButton()
	{
		return this.selectFolderButton;
	}


	public InstanceButton getResetFolderButton()
	{
		return this.resetFolderButton;
	}


	public final AbstractButton getRemoveButton()
	{
		return buttons[ BUTTON_REMOVE ];
	}


	public final AbstractButton getPauseButton()
	{
		return buttons[ BUTTON_PAUSE ];
	}


	public final AbstractButton getViewButton()
	{
		return buttons[ BUTTON_VIEW ];
	}


	public final AbstractButton getExploreButton()
	{
		return buttons[ BUTTON_EXPLORE ];
	}


	public final AbstractButton getOptionsButton()
	{
		return buttons[ BUTTON_OPTIONS ];
	}


	public final AbstractButton getAcceptButton()
	{
		return buttons[ BUTTON_ACCEPT ];
	}


	public final InstanceCheckBox getAutoAcceptCheckBox()
	{
		// Throws ClassCastException if the skin bound something other than an InstanceCheckBox
		// under the auto-accept key.
		return (InstanceCheckBox)buttons[ CHECKBOX_AUTO_ACCEPT ];
	}


	public final AbstractButton getCloseButton()
	{
		return closeButton;
	}


	public final AbstractButton getAddButton()
	{
		return buttons[ BUTTON_ADD ];
	}


	public final InstanceTable getFilesTable()
	{
		return filesTable;
	}


	public final InstancePanel getPanel()
	{
		return panel;
	}


	public void checkIndex( int index )
	{
		if ( ( index >= 0 ) &&
			 ( index < buttons.length ) )
		{
			return;
		}
	}


	public void resizeButtons()
	{
		// Loop through all buttons...
		for ( int i = 0; i < buttons.length; i++ )
		{
			// Every filled slot must also be an InstanceQuery, or the cast below fails.
			if ( null != buttons[ i ] )
			{
				// Get the instance query...
				InstanceQuery buttonQuery = (InstanceQuery)buttons[ i ];

				// Enable skin bounds checking of the component...
				buttonQuery.getFrameComponent().setSkinBounded( true );

				// Get the component bounds and set the zero adjustment to false
				// for both width and height.
				ComponentBounds bounds = buttonQuery.getComponentBounds();
				bounds.setAdjustZeroWidth( false );
				bounds.setAdjustZeroHeight( false );
			}
		}

		// Now resize all of the skinned components...
		getFrame().getSkinContentPane().resizeComponents();
	}

}
