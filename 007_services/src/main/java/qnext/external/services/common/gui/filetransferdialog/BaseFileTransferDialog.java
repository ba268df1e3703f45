/*
 * Skinned dialog base that lists file transfers in a table backed by a FileTransferTableModel and
 * sends user actions to one FileTransferListener. The constructor takes the layout panel, builds
 * the model and has the subclass fill the button mask. bindListener must follow: it starts
 * watching for the dialog being hidden, wires the buttons and applies the mask. Hiding the dialog
 * reports the finished transfers, drops their rows and tells the listener the dialog closed.
 */
package qnext.external.services.common.gui.filetransferdialog;

import com.zalrelix.skin.SkinException;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import qnext.external.services.common.gui.filetransferdialog.layout.FileTransferLayout;
import qnext.external.services.common.gui.filetransferdialog.menu.TransferCommands;
import qnext.external.services.common.gui.filetransferdialog.menu.TransferMenuBar;
import qnext.external.services.common.gui.filetransferdialog.model.FileTransferTableModel;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinnedDialog;

public abstract class BaseFileTransferDialog extends SkinnedDialog implements ComponentListener, DialogActions
{
	// ///////////////////////////////////////////////////////////////////////////
	// instance data
	// ///////////////////////////////////////////////////////////////////////////

	protected boolean[] buttonMask = new boolean[8];
	/**
	 * Set by bindListener and null until then; each shown use checks it for null first.
	 */
	protected FileTransferListener listener;
	protected TransferCommands commands;
	protected TransferMenuBar menuBar;
	protected FileTransferLayout panel;
	protected FileTransferTableModel model;
	/**
	 * Stays 0 until destroy first runs, then becomes 1.
	 */
	private int destroyState = 0;

	// ///////////////////////////////////////////////////////////////////////////
	// construction
	// ///////////////////////////////////////////////////////////////////////////

    public BaseFileTransferDialog(SkinContainer parent) throws SkinException
	{
		super(parent);
		// The content panel must be a FileTransferLayout, or this cast throws ClassCastException.
		this.panel = (FileTransferLayout) this.getContentPanel();
		// createModel and initButtonMask can be overridden and run inside this constructor, before
		// a subclass's own field initializers. buttonMask is already allocated because this
		// class's field initializers run first.
		createModel(parent);
		// the files table lists the transfers of the model
		this.panel.setModel(this.model);
		initButtonMask();
	}
	
	protected void createModel(SkinContainer parent)
	{
		this.model = new FileTransferTableModel(parent.getSkinApi());
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// ComponentListener
	// ///////////////////////////////////////////////////////////////////////////

	public void componentResized(ComponentEvent e)
	{}

	public void componentMoved(ComponentEvent e)
	{}

	public void componentShown(ComponentEvent e)
	{}

	public void componentHidden(ComponentEvent e)
	{
		// Ids are collected before removeFinished because their rows are gone afterwards. If the
		// rows for ids 7 and 9 are finished, the listener gets [7, 9] with doRemove false, and
		// then both rows disappear.
		long finished[] = this.model.getFinishedIds();
		if (this.listener != null && finished != null && finished.length > 0)
		{
			this.listener.onTransferStateChanged(finished, false);
		}
		this.model.removeFinished();
		if (this.listener != null)
		{
			this.listener.onDialogClosed();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// BaseFileTransferDialog
	// ///////////////////////////////////////////////////////////////////////////
	
	public boolean bindListener(FileTransferListener listener)
	{
		this.listener = listener;
		// Registering here is what makes componentHidden run at all.
		addComponentListener(this);
		initButtons();
		applyButtonMask();
		return true;
	}
	
	protected abstract void initButtons();

	protected abstract void initButtonMask();

	public void onSelectionChanged()
	{
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// SkinnedDialog
	// ///////////////////////////////////////////////////////////////////////////
	
	public void destroy()
	{
		// Only the first call gets past this check. It sets the state to 1 inside the lock, where
		// a concurrent caller rechecks it, and every later call returns at once.
		if (this.destroyState == 0)
		{
			synchronized (this)
			{
				if (this.destroyState == 0)
				{
					this.destroyState = 1;
				}
				else
				{
					return;
				}
			}
		}
		else if (this.destroyState == 1)
		{
			return;
		}

		// The listener is removed before hiding, so the setVisible(false) here does not reach
		// componentHidden and its listener callbacks.
		removeComponentListener(this);
		this.setVisible(false);

		super.destroy();
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// internal functions
	// ///////////////////////////////////////////////////////////////////////////
	
	private void applyButtonMask()
	{
		// Passes each index whose mask entry is true to the panel's checkIndex; with
		// FileTransferDialog's mask those indices are 2, 3 and 4.
		for (int i = 0; i < buttonMask.length; i++)
		{
			if (this.buttonMask[i] == true)
			{
                this.panel.checkIndex(i);
			}
		}
	}
	
	public FileTransferTableModel getModel()
	{
		return this.model;
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// DialogActions
	// ///////////////////////////////////////////////////////////////////////////

	public void onOpen()
	{

	}

	public void onAdd()
	{

	}

	public void onRemove()
	{

	}

	public void onPause()
	{

	}

	public void onResume()
	{

	}

	public void onStop()
	{

	}

	public void onClear()
	{

	}

	public void onRetry()
	{

	}

	public void onClose()
	{
		// hidden, componentHidden clears the finished rows and tells the listener
		this.setVisible(false);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// BaseFileTransferDialog getters and setters
	// ///////////////////////////////////////////////////////////////////////////

    public AbstractButton getActionButton()
    {
        return this.panel.getViewButton();
    }

	public JTable getTable()
	{
		return this.panel.getFilesTable();
	}

	public JTableHeader getHeader()
	{
		return this.getTable().getTableHeader(); 
	}
}
