package qnext.external.services.common.gui.filetransferdialog.menu;

/**
 * The commands of the transfer dialog's menu; BaseFileTransferDialog keeps a field of this type
 * and calls none of its members.
 */
public class TransferCommands
{
}
