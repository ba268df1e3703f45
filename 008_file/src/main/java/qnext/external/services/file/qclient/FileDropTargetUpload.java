/*
 * Accepts files dragged onto the remote file list and hands them to ftpLayout.addFilesToUpload.
 * While dragging, dragOver selects the item under the cursor in either the icon view or the table
 * view, and accepts a copy when that item takes uploads. Otherwise it falls back to
 * ftpLayout.isDropOkForUpload. drop reads a Java file list, or else newline-separated file URIs,
 * into a List of File.
 */
package qnext.external.services.file.qclient;

import com.zalrelix.common.dialog.util.FileTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import qnext.external.services.file.FTPLayout;

/**
 * Handles drop operations on remote file list. If a folder under the cursor
 * accepts uploads the drop goes there, otherwise on the current location.
 */
public class FileDropTargetUpload extends DropTarget {

    private final FTPLayout ftpLayout;

    private final ViewFiles viewFiles;

    public FileDropTargetUpload(FTPLayout ftpLayout, ViewFiles viewFiles) {
        super();
        this.ftpLayout = ftpLayout;
        this.viewFiles = viewFiles;
    }

    @Override
    public synchronized void dragOver(DropTargetDragEvent dtde) {
        /*
         * check to see if it is a directory the user is dragging over.
         */
        if (viewFiles.isTableView() == false) { //icon view

            // Every call clears the icon selection first, so only the item now under the cursor
            // stays selected.
            viewFiles.iconsPanel.selectAllItems(false);

            if (viewFiles.isSelectItemOkForUpload(dtde.getLocation())) {
                viewFiles.iconsPanel.selectItemAt(dtde.getLocation());
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
                return;
            }

            else {
                viewFiles.iconsPanel.updateUI(); // show the de-selections
            }

        }
        else { // table view
            // rowAtPoint is -1 off the rows; a row that does not take uploads ends up unselected,
            // and the check falls through to the current location.
            int row = ftpLayout.listTable.rowAtPoint(dtde.getLocation());
            if (row >= 0) {
                ftpLayout.listTable.setRowSelectionInterval(row, row);
                if (viewFiles.isSelectItemOkForUpload(row)) {
                    ftpLayout.listTable.setRowSelectionInterval(row, row);
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    return;
                }
            }
            ftpLayout.listTable.clearSelection();
        }

        // Reached when no item under the cursor accepts uploads, so the current location decides.
        if (ftpLayout.isDropOkForUpload()) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        }
        else {
            dtde.rejectDrag();
        }

    }

    @Override
    public void drop(DropTargetDropEvent dtde) {

        // Records whether acceptDrop was called, so that the catch ends an accepted drop with
        // dropComplete(false) and rejects one that was not yet accepted.
        boolean accepted = false;
        try {
            DataFlavor[] flavors = dtde.getCurrentDataFlavors();

            if (flavors.length > 0) {
                dtde.acceptDrop(dtde.getDropAction());
                accepted = true;

                Transferable tr = dtde.getTransferable();

                Object data = null;
                // The file list flavor is tried first, and the text flavor is the fallback.
                if (dtde.getTransferable().isDataFlavorSupported(
                        DataFlavor.javaFileListFlavor)) {
                    data = dtde.getTransferable().getTransferData(
                            DataFlavor.javaFileListFlavor);
                }
                else if (dtde.getTransferable().isDataFlavorSupported(
                        DataFlavor.stringFlavor)) {
                    Object textBlob = dtde.getTransferable().getTransferData(
                            DataFlavor.stringFlavor);
                    String files = (String) textBlob;
                    // Each line is read as a URI. Blank lines are skipped and files that do not
                    // exist are dropped. A malformed or non-file URI throws, which switches to the
                    // fallback below.
                    StringTokenizer st = new StringTokenizer(files, "\r\n");
                    List<File> listOfFiles = new ArrayList<File>();
                    try {
                        while (st.hasMoreTokens()) {
                            String fileUri = st.nextToken().trim();
                            if (fileUri.length() > 0) {
                                File file = new File(new URI(fileUri));
                                if (file.exists()) {
                                    listOfFiles.add(file);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Try an other way and do not give up.
                        listOfFiles.clear();
                        // The fallback replaces any URIs parsed so far with the files that
                        // FileTransferHandler finds in the transferable.
                        File[] sourceFiles = FileTransferHandler.getFiles(tr);
                        for (int i = 0; i < sourceFiles.length; i++) {
                            listOfFiles.add(sourceFiles[i]);
                        }
                    }
                    // If no files were found, data stays null, nothing is uploaded, and the drop
                    // still completes as successful.
                    if (listOfFiles.size() > 0) {
                        data = listOfFiles;
                    }
                }

                // The file list flavor is defined to return a List of File, and the text branch
                // builds one, so the cast holds for both.
                if (data instanceof java.util.List) {
                    List<File> list = (java.util.List<File>) data;

                    ftpLayout.addFilesToUpload(list);
                }

                dtde.dropComplete(true);
            }
        }
        catch (Exception e) {
            // Any exception ends the drop as failed and prints the event and the exception to
            // standard error.
            if (accepted) {
                dtde.dropComplete(false);
            }
            else {
                dtde.rejectDrop();
            }
            System.err.println(dtde.toString());
            e.printStackTrace();
        }
    }
}
