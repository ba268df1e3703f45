/*
 * Turns a skinned combo box into the status-message control. It normally shows the current message
 * plus a history of earlier ones, and a mouse press on the box switches it into editing. While
 * editing, Enter or loss of focus commits the typed text through the user tree, and Escape
 * discards it. When not editing, choosing a history entry from the popup sets that entry as the
 * message. The editing flag guards each transition so that begin, commit and cancel each act only
 * once, and hovered lets the rollover state be restored when editing ends.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceComboBox;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;

public final class StatusComboBoxHandler implements MouseListener, KeyListener, FocusListener, PopupMenuListener
{
	private ClientContext server;
	private InstanceComboBox comboBox;
	private boolean editing = false;
	private boolean hovered = false;
	
	public StatusComboBoxHandler(ClientContext server, InstanceComboBox comboBox)
	{
		this.server = server;
		this.comboBox = comboBox;
		
		// The editor border is a 1-pixel line in the skin's focus color on the top, left and
		// bottom, open on the right, with 1 pixel of inner padding at the top and left.
		MatteBorder line = BorderFactory.createMatteBorder(1, 1, 1, 0, server.skin.getFocusColor());
		Border space = BorderFactory.createEmptyBorder(1, 1, 0, 0);

		this.comboBox.setOpaque(false);
		this.comboBox.setEditable(false);
		this.comboBox.addMouseListener(this);
		this.comboBox.addPopupMenuListener(this);

		// The editor component is cast to JTextField here and in the edit methods, so these
		// methods depend on it being a text field.
		JTextField field = (JTextField)comboBox.getEditor().getEditorComponent();
		field.setBorder(BorderFactory.createCompoundBorder(line, space));
		field.addKeyListener(this);
		field.addFocusListener(this);
		field.setFont(comboBox.getFont());
		field.setForeground(comboBox.getForeground());
		field.setSelectedTextColor(comboBox.getForeground());
		field.addMouseListener(this);
		
		// The box starts out non-focusable and only becomes focusable while editing.
		this.setEditorFocusable(false);
	}

	protected void refreshStatusItems()
	{
		String[] items = null;
		UserAccount account = this.server.getUserManager().getAccount();

		this.comboBox.removeAllItems();
		items = account.getStatusHistory();
		
		String defaultString = this.server.skin.findStringTableEntry("account.status.enter");
		
		for (int i = 0; i < items.length; i++)
		{
			// Null, empty and placeholder entries are left out of the list.
			if ((items[i] != null) && (items[i].length() > 0) && (!defaultString. equals(items[i])))
			{
				this.comboBox.addItem(items[i]);
			}
		}

		if (this.editing == false)
		{
			// JComboBox only selects an item missing from its list while it is editable. The box
			// is therefore made editable briefly to show the placeholder prompt, then locked
			// again.
			if (account.getStatusMessage().length() == 0)
			{
				this.comboBox.setEditable(true);
				this.comboBox.setSelectedItem(defaultString);
				this.comboBox.setEditable(false);
				this.comboBox.setToolTipText(defaultString);
			}
			else
			{
				// This shows the first entry of the unfiltered history array, which may differ
				// from the first item added above.
				this.comboBox.setSelectedItem(items[0]);
				this.comboBox.setToolTipText(items[0]);
			}
		}
	}
	
	private void setEditorFocusable(boolean isFocusable)
	{
		// the combo box, its button and its editor all follow the same focus state
		this.comboBox.setFocusable(isFocusable);
		this.comboBox.getButton().setFocusable(isFocusable);
		this.comboBox.getEditor().getEditorComponent().setFocusable(isFocusable);
	}

	/**
	 * Leaves edit mode and resets the editor text to the account's stored message, so any unsaved
	 * typing is lost. commitEdit also ends here, after it has saved.
	 */
	private void cancelEdit()
	{
		if (this.editing == true)
		{
			this.comboBox.hidePopup();
			this.comboBox.setEditable(false);
			this.comboBox.lockButtonRollover(false);
			this.editing = false;
			this.comboBox.setRollover(this.hovered);
			this.setEditorFocusable(false);

			String statusMessage = this.server.getUserManager().getAccount().getStatusMessage();
			((JTextField)this.comboBox.getEditor().getEditorComponent()).setText(statusMessage);
			((JComponent)this.comboBox.getEditor().getEditorComponent()).setOpaque(false);	
			this.comboBox.repaint();
		}
	}
	
	private void commitEdit()
	{
		if (this.editing == true)
		{
			String statusMessage = ((JTextField)this.comboBox.getEditor().getEditorComponent()).getText();
			
			// Text still equal to the placeholder prompt is not saved.
			if (statusMessage.equals(this.server.skin.findStringTableEntry("account.status.enter")) == false)
			{
				this.server.userInterface.getUserTree().setStatusMessage(statusMessage);
			}

			this.cancelEdit();
		}
	}
	
	public void popupMenuCanceled(PopupMenuEvent evt)
	{
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
	{
	}
	
	public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
	{
		// Only popup choices made outside edit mode are saved, and only when the choice is neither
		// the placeholder nor the current message.
		if (this.editing == false)
		{
			// save the status message if changed
			UserAccount account = this.server.getUserManager().getAccount();
			String item = (String)this.comboBox.getSelectedItem();
			
			if ((item != null) &&
				(item.equals(this.server.skin.findStringTableEntry("account.status.enter")) == false) &&
				(item.equals(account.getStatusMessage()) == false))
			{
				this.server.userInterface.getUserTree().setStatusMessage(item);
			}
		}
	}

	void beginEdit()
	{
		if (this.editing == false)
		{
			this.comboBox.hidePopup();
			
			this.comboBox.setEditable(true);
			this.comboBox.setToolTipText(null);
			this.comboBox.lockButtonRollover(true);
			this.setEditorFocusable(true);
			((JComponent)this.comboBox.getEditor().getEditorComponent()).setOpaque(true);

			this.comboBox.getEditor().getEditorComponent().requestFocusInWindow();
			this.comboBox.getEditor().selectAll();

			this.comboBox.repaint();

			// editing is set last, so a popup that hidePopup closes above still runs through the
			// non-editing save path in popupMenuWillBecomeInvisible.
			this.editing = true;
		}
	}
	
	public void keyTyped(KeyEvent evt)
	{
		switch(evt.getKeyChar())
		{
			// Enter is matched on the typed character, while Escape below is matched on the key
			// code.
			case KeyEvent.VK_ENTER:
			{
				this.commitEdit();
			}
		}
	}

	public void keyPressed(KeyEvent evt)
	{
		switch(evt.getKeyCode())
		{
			case KeyEvent.VK_ESCAPE:
			{
				this.cancelEdit();
			}
		}

	}

	public void keyReleased(KeyEvent evt)
	{
	}

	public void focusGained(FocusEvent evt)
	{
	}
	
	public void focusLost(FocusEvent evt)
	{
		// Moving focus away saves the edit rather than discarding it.
		this.commitEdit();
	}
	
	/**
	 * Lets other code save an edit in progress; it does nothing when no edit is active.
	 */
	protected void commitPending()
	{
		this.commitEdit();
	}
	
	public void mouseEntered(MouseEvent evt)
	{
		this.hovered = true;
	}
	
	public void mouseExited(MouseEvent evt)
	{
		this.hovered = false;
	}

	public void mousePressed(MouseEvent evt)
	{
		// The text field also reports presses, but only a press on the combo box itself starts
		// editing, and that press is consumed.
		if (evt.getComponent() == this.comboBox)
		{
			this.beginEdit();
			evt.consume();
		}
	}
	
	public void mouseReleased(MouseEvent evt)
	{
	}
	
	public void mouseClicked(MouseEvent evt)
	{
	}
}
