package com.zalrelix.common.dialog.common;

import java.awt.Component;

import javax.swing.JOptionPane;

import qnext.services.api.SkinAPI;

/**
 * The client's common message dialogs.
 */
public class CommonDialog {
	/**
	 * Shows a modal error message over parent and returns when it is closed (0).
	 */
	public static int showErrorDialog(SkinAPI api, Component parent, String title, String message, int type) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
		return 0;
	}
}
