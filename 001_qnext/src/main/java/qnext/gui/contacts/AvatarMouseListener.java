/*
 * A left click that is not the popup trigger opens the open-file dialog in the user's home folder
 * and sets the first chosen file as the avatar; the popup trigger clears the avatar of the user's
 * own node. Press and release both check for the trigger, since platforms raise it on either.
 */
package qnext.gui.contacts;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;

/**
 * The user's own avatar in the main window: a click chooses a picture for it, the popup trigger
 * takes it away.
 */
final class AvatarMouseListener extends MouseAdapter
{
	/**
	 * A filter name, then its patterns joined by semicolons.
	 */
	private static final String[] IMAGE_FILTERS = { "Images", "*.jpg;*.jpeg;*.gif;*.png;*.bmp" };

	private ClientContext context;

	AvatarMouseListener(ClientContext context)
	{
		this.context = context;
	}

	public void mouseClicked(MouseEvent e)
	{
		if (!SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger())
			return;
		String[] files = context.application.getOpenFileName(0, context.getMainFrame(),
			context.skin.findStringTableEntry("contact.avatar.help"), System.getProperty("user.home"), null, IMAGE_FILTERS, 0, false, false);
		if ((files != null) && (files.length > 0) && (files[0] != null))
			context.gui.getUserTree().setAvatarImage(new File(files[0]), null, null);
	}

	public void mousePressed(MouseEvent e)
	{
		clearOnPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		clearOnPopup(e);
	}

	private void clearOnPopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			PeerNode own = context.getAccountManager().getPeerTree().findNodeByUid(context.getAccountManager().getUserId());
			// When the user's own node is not in the tree, nothing is cleared.
			if (own != null)
				context.gui.getUserTree().clearAvatar(own);
		}
	}
}
