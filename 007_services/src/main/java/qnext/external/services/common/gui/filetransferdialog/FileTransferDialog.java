/*
 * Concrete transfer dialog that shows the Remove, Pause and View buttons and hides Explore. Each
 * visible button is wired to one listener call over the ids of the selected table rows. jbInit
 * only binds the listener through the base class, which then runs initButtons and applies the
 * mask.
 */
package qnext.external.services.common.gui.filetransferdialog;

import com.zalrelix.skin.SkinException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

import qnext.external.services.common.gui.skin.SkinContainer;

public class FileTransferDialog extends BaseFileTransferDialog
{
	// ///////////////////////////////////////////////////////////////////////////
	// public attributes
	// ///////////////////////////////////////////////////////////////////////////
	
	public static final int ALL = 0;
	public static final int FILE_TRANSFER = 1;
	public static final int PHOTO_SHARING = 2;
		
	// ///////////////////////////////////////////////////////////////////////////
	// construction
	// ///////////////////////////////////////////////////////////////////////////
	
	public FileTransferDialog(SkinContainer container) throws SkinException
	{
		super(container);
	}
		
	/**
	 * Binds the listener to this dialog. The control mask is not used;
	 * the visible controls follow initButtonMask().
	 */
	public boolean jbInit(FileTransferListener listener, int control_mask)
	{
		return super.bindListener(listener);
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// BaseFileTransferDialog
	// ///////////////////////////////////////////////////////////////////////////
	
	protected void initButtonMask()
	{
		// Indices 2, 3 and 4 set the visibility of the Remove, Pause and View buttons in
		// initButtons, and 5 hides Explore; applyButtonMask reads the whole array.
		buttonMask[0] = false;
		buttonMask[1] = false;
		buttonMask[2] = true;
		buttonMask[4] = true;
		buttonMask[5] = false;
		buttonMask[3] = true;
		buttonMask[7] = false;
	}

	protected void initButtons()
	{   		
		panel.getRemoveButton().setVisible(buttonMask[2]);
		panel.getRemoveButton().addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JTable table = panel.getFilesTable();
					// The ids are read and reported with doRemove true before removeRows runs.
					// Nothing is reported when the selection yields no ids.
					long ids[] = getModel().getIds(table.getSelectedRows());
					if (listener != null && ids != null && ids.length > 0)
					{
						listener.onTransferStateChanged(ids, true);
					}
					getModel().removeRows(table.getSelectedRows());
					// Selects the first remaining row so the table keeps a selection after
					// removal; when no rows are left, nothing is selected.
					if (getModel().getRowCount() > 0)
						table.addRowSelectionInterval(0, 0);
				}
			}
		);
				
		panel.getPauseButton().setVisible(buttonMask[3]); 
		panel.getPauseButton().addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JTable table = panel.getFilesTable();
					// Selected ids go to onTransferRequested; an empty selection sends nothing.
					long ids[] = getModel().getIds(table.getSelectedRows());
					if (listener != null && ids != null && ids.length > 0)
					{
						listener.onTransferRequested(ids);
					}
				}
			}
		);

		panel.getViewButton().setVisible(buttonMask[4]);
		panel.getViewButton().addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JTable table = panel.getFilesTable();
					// The View button reports the selected ids through onTransferCancelled.
					long ids[] = getModel().getIds(table.getSelectedRows());
					if (listener != null && ids != null && ids.length > 0)
					{
						listener.onTransferCancelled(ids);
					}
				}
			}
		);
		
		// Explore is only hidden here and gets no action listener.
		panel.getExploreButton().setVisible(buttonMask[5]);
	}
	
 	public void onSelectionChanged()
	{  
		super.onSelectionChanged();
	}
}
