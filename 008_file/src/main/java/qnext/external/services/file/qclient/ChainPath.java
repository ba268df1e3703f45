/*
 * Keeps the path bar of an FTP view up to date, built from a Chain. The Chain holds fixed parts: a
 * home button, a root label, a separator image and a menu button with id -1 for items that do not
 * fit. setChain replaces the path items. A click on an item sends its id to
 * ftpLayout.pathButtonClick. A click on the menu button opens a popup of the hidden items, whose
 * choice returns through actionPerformed with the same ids. The constructor runs initializeChain,
 * so chain exists before setChain is used.
 */
package qnext.external.services.file.qclient;

import com.zalrelix.explorer.chain.Chain;
import com.zalrelix.explorer.chain.ChainItem;
import com.zalrelix.explorer.chain.ChainItemButton;
import com.zalrelix.explorer.chain.ChainItemImage;
import com.zalrelix.explorer.chain.ChainItemString;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import qnext.external.services.file.FTPLayout;
import qnext.services.api.SkinAPI;

/**
 * Handles the display of the path chain.
 */
public class ChainPath implements IChainItemListener, ActionListener {

    private SkinAPI skinApi;

    private FTPLayout ftpLayout;

    /**
     * Created by initializeChain and replaced on each call to it.
     */
    private Chain chain;

    private InstancePanel panel;

    public ChainPath(SkinAPI skinApi, FTPLayout ftpLayout, InstancePanel panel) {
        this.skinApi = skinApi;
        this.ftpLayout = ftpLayout;
        this.panel = panel;

        // The root entry takes its text and tooltip from the layout's iND strings and has id 1.
        initializeChain(new ChainString(this, ftpLayout.iND.IDS_FTP_ROOT,
                ftpLayout.iND.IDS_FTP_ROOT_DIRECTORY, 1));
    }

    /**
     * User has selected a folder from the extra folders list.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {

        // The menu item id is the chain item id set in doContextMenu, so a hidden item leads to
        // the same pathButtonClick as a visible one; negative ids are ignored.
        if (ae.getSource() instanceof InstanceMenuItem) {
            InstanceMenuItem mi = (InstanceMenuItem) ae.getSource();
            int id = skinApi.getSkin().skinMenu.getMenuItemID(mi);
            if (id >= 0) {
                ftpLayout.pathButtonClick(id);
            }
        }
    }

    /**
     * Context popup menu.
     */
    protected void doContextMenu(MouseEvent e, ChainItem[] cis) {

        // Any exception is printed and no popup is shown.
        try {
            Skin skin = skinApi.getSkin();

            SkinPopupMenu pm = new SkinPopupMenu();
            skin.skinMenu.initializePopup(pm);

            for (int i = 0; i < cis.length; i++) {
                // The cast expects every hidden item to be a ChainItemString; any other item type
                // throws, and the catch below handles it.
                String label = ((ChainItemString) cis[i]).getText();
                int id = cis[i].getID();

                InstanceMenuItem item = null;
                item = skinApi.getSkin().skinMenu.constructMenuItem(null, label, this,
                        pm, id);
                // Stores the chain item on the menu item under client property key 1.
                item.putClientProperty(1, cis[i]);
                pm.add(item);
            }

            if (pm != null) {

                // The popup opens just below the clicked component, at its left edge.
                if (e.getComponent().isVisible() == true) {
                    Rectangle bounds = e.getComponent().getBounds();
                    pm.show(e.getComponent(), 0, bounds.height);
                }
            }

        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * User has clicked an item of the path chain.
     */
    @Override
    public void chainItemSelected(int id, MouseEvent event) {

        // Calls with a null event are ignored.
        if (event != null) {

            // -1 is the id given to the menu button in initializeChain, and this class is its
            // listener.
            if (id == -1 /* hidden button */) {
                Container container = ((JComponent) event.getSource()).getParent();
                doContextMenu(event, chain.getHiddenItems(container));
                InstanceButton button = (InstanceButton) event.getSource();
                // The button state is reset after the popup is shown.
                button.resetState();
            } else {
                ftpLayout.pathButtonClick(id);
            }
        }
    }

    /**
     * As we do not do popup on mouse context we do nothing for context
     * 
     */
    @Override
    public void chainItemContext(int id, MouseEvent mouseEvent) {
        ;
    }

    /**
     * Rebuilds the chain from the given path items.
     */
    public void setChain(ChainString[] paths) {
        // With null paths the chain is built with no path items appended.
        chain.clear(panel);

        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                // Each path item copies its listener, id, text and tooltip, and uses the
                // "Contact.Chain.Button" style.
                ChainItemString cis = new ChainItemString(paths[i].getListener(),
                        paths[i].getID(), "Contact.Chain.Button",
                        paths[i].getText(), paths[i].getTooltip());

                chain.append(cis);
            }
        }
        chain.build(panel);
        panel.repaint();
    }

    /**
     * Set up the Chain.
     */
    public void initializeChain(ChainString pathItem) {
        // The home button and the root label both use id -2 and the path item's listener, while
        // only the menu button uses id -1 with this class as listener.
        ChainItemButton cib = new ChainItemButton(pathItem.getListener(), -2,
                "Contact.Chain.Home", Skin.findImage("Image.Chain.Root"), 2, new int[] {
                        0, 1, 0, 0 }, pathItem.getTooltip());

        ChainItemString cis = new ChainItemString(pathItem.getListener(), -2,
                "Contact.Chain.Button", pathItem.getText(), pathItem.getTooltip());

        ChainItemButton cibm = new ChainItemButton(this, -1, "Contact.Chain.Button",
                Skin.findImage("Image.Chain.Menu"), 2, new int[] { 0, 0, 0, 1 }, null);

        ChainItemImage cii = new ChainItemImage(
                Skin.findImage("Image.Chain.Seperator"));

        chain = new Chain(skinApi.getSkin(), cib, cis, cii, cibm);
    }

}
