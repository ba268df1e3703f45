/*
 * Carries one ExternalClient through a Swing drag. The client-taking exportAsDrag stores the
 * account in the dragged field and then starts the inherited drag. Swing then calls
 * createTransferable, which wraps the account in AccountTransferData under a single flavor.
 * exportDone clears the field, and only MOVE is offered.
 */
package qnext.peernode.message.external;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags an account's tool icon within the account bar, so accounts can be reordered
 * (AccountDropTarget takes the drop).
 */
public class AccountTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;

	/**
	 * The flavor is built from the data class and is the only one offered, so asking for any other
	 * flavor throws UnsupportedFlavorException.
	 */
	private static final DataFlavor ACCOUNT_FLAVOR = new DataFlavor(AccountTransferData.class, "IM Account");

	/**
	 * Holds the account of the drag in progress. It is set before the drag starts and cleared when
	 * the drag ends.
	 */
	private ExternalClient dragged = null;

	/**
	 * What an account drag carries: the account.
	 */
	public static class AccountTransferData
	{
		private final ExternalClient client;

		public AccountTransferData(ExternalClient client)
		{
			this.client = client;
		}

		public ExternalClient getClient()
		{
			return client;
		}
	}

	/**
	 * Starts dragging the account from the component.
	 */
	public void exportAsDrag(ExternalClient client, JComponent comp, InputEvent e, int action)
	{
		// No drag starts without an account.
		if (client == null)
			return;
		dragged = client;
		// The field must already be set here, because the inherited call leads to
		// createTransferable, which reads it.
		exportAsDrag(comp, e, action);
	}

	public int getSourceActions(JComponent c)
	{
		// Only moving is offered, since dragging reorders accounts.
		return MOVE;
	}

	protected Transferable createTransferable(JComponent c)
	{
		// The account is held in a final local so the transferable keeps it even after exportDone
		// sets dragged back to null.
		final AccountTransferData data = new AccountTransferData(dragged);
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { ACCOUNT_FLAVOR };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return ACCOUNT_FLAVOR.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
			{
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return data;
			}
		};
	}

	protected void exportDone(JComponent source, Transferable data, int action)
	{
		// Cleared for every outcome, a completed move as well as a cancelled drag.
		dragged = null;
	}
}
