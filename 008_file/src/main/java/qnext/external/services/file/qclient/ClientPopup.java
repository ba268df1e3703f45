/*
 * Builds and shows, in the constructor, a context menu for the remote file view. The entries
 * depend on the state of viewFiles: download when the selection can be downloaded, send when an
 * upload path exists, and rename, delete and new folder when allowed. Each entry is built with a
 * number id, and actionPerformed reads that id back from the skin menu to call ViewFiles or
 * FTPLayout.
 */
package qnext.external.services.file.qclient;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import qnext.external.services.file.FTPLayout;
import qnext.services.api.SkinAPI;

/**
 * Builds the context popup menu
 */
public class ClientPopup implements ActionListener {

    private final FTPLayout ftpLayout;

    private final ViewFiles viewFiles;

    private final SkinAPI skinApi;

    public ClientPopup(FTPLayout ftpLayout, ViewFiles viewFiles, MouseEvent e) {
        this.ftpLayout = ftpLayout;
        this.viewFiles = viewFiles;
        this.skinApi = ftpLayout.api.skin;

        SkinPopupMenu pm = new SkinPopupMenu();
        skinApi.getSkin().skinMenu.initializePopup(pm);

        // Set after the download or send entry, so a separator goes before the next group only
        // when something comes before it. Rename and delete clear it, so download, rename and
        // delete gives: download, separator, rename, delete.
        boolean separatorOn = false;
        // Send is offered only when viewFiles has a non-null upload path.
        boolean canUpload = viewFiles.getUploadPath() != null;
        boolean selectOkForDownload = viewFiles.isSelectItemsOkForDownload();
        boolean selectOkForDelete = viewFiles.isSelectItemsOkForDelete();
        boolean selectOkForRename = viewFiles.isSelectItemsOkForRename();
        boolean enableCreateNewFolder = viewFiles.isCanCreateNewFolder();

        if (selectOkForDownload) {
            createMenuItem(pm, "qnservice.MenuItem.ftp.download", 1);
            separatorOn = true;
        }
        if (canUpload) {
            createMenuItem(pm, "qnservice.MenuItem.ftp.send", 2);
            separatorOn = true;
        }
        if (selectOkForRename) {
            if (separatorOn) {
                skinApi.getSkin().skinMenu.addSeparator(pm);
            }
            createMenuItem(pm, "qnservice.MenuItem.ftp.fooderRename", 3);
            separatorOn = false;
        }
        if (selectOkForDelete) {
            if (separatorOn) {
                skinApi.getSkin().skinMenu.addSeparator(pm);
            }
            createMenuItem(pm, "qnservice.MenuItem.ftp.delete", 4);
            separatorOn = false;
        }
        if (enableCreateNewFolder) {
            if (separatorOn) {
                skinApi.getSkin().skinMenu.addSeparator(pm);
            }
            createMenuItem(pm, "qnservice.MenuItem.ftp.newFolder", 5);
        }

        // Display only if there is something to display.
        if (selectOkForDownload || canUpload || selectOkForDelete
                || selectOkForRename || enableCreateNewFolder) {
            // The popup is placed at the click point inside the clicked component.
            pm.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * The id is registered on the item so that actionPerformed can get it back with getMenuItemID.
     */
    private InstanceMenuItem createMenuItem(JComponent menu, String text, int id) {
        return skinApi.getSkin().skinMenu.constructMenuItem(text,
                "Menu Item", this, menu, id);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The cast assumes that the source is an InstanceMenuItem; ids with no matching case do
        // nothing.
        InstanceMenuItem mi = (InstanceMenuItem) ae.getSource();
        int id = skinApi.getSkin().skinMenu.getMenuItemID(mi);
        switch (id) {

            case 1 :
                viewFiles.startDownloadFiles();
                break;

            case 2 :
                ftpLayout.folderUploadToolClick();
                break;

            case 3 :
                ftpLayout.doRenameSelectFolder();
                break;

            case 4 :
                ftpLayout.doDeleteSelectFolder();
                break;

            case 5 :
                ftpLayout.doCreateNewFolder();
                break;

            // A change of view type is followed by showRemoteView so the list is drawn again in
            // the new mode.
            case 6 :
                viewFiles.setViewType(ViewFiles.VIEW_LIST);

                viewFiles.showRemoteView();
                break;

            case 7 :
                viewFiles.setViewType(ViewFiles.VIEW_ICONS_LARGE);

                viewFiles.showRemoteView();
                break;

            // Ids 8 to 12 map to sortItems arguments 0 to 4.
            case 8 :
                ftpLayout.sortItems(0);
                break;

            case 9 :
                ftpLayout.sortItems(1);
                break;

            case 10 :
                ftpLayout.sortItems(2);
                break;

            case 11 :
                ftpLayout.sortItems(3);
                break;

            case 12 :
                ftpLayout.sortItems(4);
                break;

        }
    }
}
