/*
 * Accepts drags that carry a file list as copies and, on drop, hands the first file whose
 * extension marks it as a picture to the user tree's setAvatarImage; the drop is reported complete
 * only when that call returns true. Dragging over repeats the entry check, so the drag stays
 * accepted or rejected as it moves.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.ImageTools;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import qnext.client.server.ClientContext;

/**
 * Takes a picture file dropped on the user's avatar as the new avatar.
 */
final class AvatarDropHandler extends DropTarget
{
	private ClientContext context;

	AvatarDropHandler(ClientContext context)
	{
		this.context = context;
	}

	public void dragEnter(DropTargetDragEvent evt)
	{
		if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			evt.acceptDrag(DnDConstants.ACTION_COPY);
		else
			evt.rejectDrag();
	}

	public void dragOver(DropTargetDragEvent evt)
	{
		dragEnter(evt);
	}

	/**
	 * The first picture among the dropped files becomes the avatar.
	 */
	public void drop(DropTargetDropEvent evt)
	{
		if (!evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			evt.rejectDrop();
			return;
		}
		// The drop is accepted before the transfer data is read, as the drag-and-drop API
		// requires.
		evt.acceptDrop(DnDConstants.ACTION_COPY);
		boolean done = false;
		try
		{
			List files = (List)evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			// Stops at the first file the tree accepts; a picture it refuses lets the next file be
			// tried.
			for (int i = 0; i < files.size() && !done; i++)
			{
				File file = (File)files.get(i);
				if (file.isFile() && ImageTools.isImageFile(FileTools.getExtension(file)))
					done = context.gui.getUserTree().setAvatarImage(file, null, null);
			}
		}
		catch (Exception exc)
		{
			done = false;
		}
		evt.dropComplete(done);
	}
}
