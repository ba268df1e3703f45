package com.zalrelix.common.dialog.common;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.zalrelix.common.dialog.base.AbstractShowable;

import qnext.services.api.SkinAPI;

/**
 * The client's common message dialogs. A message dialog made by createMessageDialog is shown and
 * hidden as an AbstractShowable: mode 0 is modal, any other mode modeless.
 */
public class CommonDialog extends AbstractShowable {
	private final Component parent;
	private final String title;
	private final String message;
	private JDialog dialog;

	private CommonDialog(Component parent, String title, String message) {
		this.parent = parent;
		this.title = title;
		this.message = message;
	}

	public static CommonDialog createMessageDialog(SkinAPI api, Component parent, String title, String message) {
		return new CommonDialog(parent, title, message);
	}

	protected void display(int mode) {
		JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
		dialog = pane.createDialog(parent, title);
		dialog.setModal(0 == mode);
		// OK or closing the window sets the pane's value; either way the dialog is hidden.
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				hide();
			}
		});
		dialog.setVisible(true);
	}

	protected void conceal() {
		if (null != dialog) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
	}

	/**
	 * Shows a modal error message over parent and returns when it is closed (0).
	 */
	public static int showErrorDialog(SkinAPI api, Component parent, String title, String message, int type) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
		return 0;
	}

	/**
	 * Asks whether to retry, skip or cancel after an error: -6 to retry, -7 to skip, -2 to cancel
	 * (also when the dialog is closed).
	 */
	public static int showRetrySkipCancelDialog(SkinAPI api, Component parent, String title, String message, int type) {
		Object[] options = { "Retry", "Skip", "Cancel" };
		int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		return (0 == choice) ? -6 : (1 == choice) ? -7 : -2;
	}
}
