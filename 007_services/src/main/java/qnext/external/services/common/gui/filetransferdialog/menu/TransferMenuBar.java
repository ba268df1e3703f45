package qnext.external.services.common.gui.filetransferdialog.menu;

import javax.swing.JMenuBar;

/**
 * The menu bar of the transfer dialog; BaseFileTransferDialog keeps a field of this type and
 * calls none of its members.
 */
public class TransferMenuBar extends JMenuBar
{
}
