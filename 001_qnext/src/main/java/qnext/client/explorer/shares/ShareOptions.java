package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceCheckBox;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.server.ClientContext;
import qnext.client.user.Zone;

/**
 * Holds the web-share checkbox and an empty panel that callers fill through getWebPanel(). Both
 * are created in the constructor, so the getters never return null.
 */
public class ShareOptions {

    private ClientContext session;
    private Zone zone;
    private JComponent container;
    private InstanceCheckBox webCheckBox;
    private JPanel webPanel;


    /**
     * Construct the share options panel
     */
    protected ShareOptions(ClientContext session, Zone zone, JComponent container) {
        this.session = session;
        this.zone = zone;
        this.container = container;
        buildUI();
    }


    /**
     * Get panel for web page
     *
     * @return The web page panel
     */
    protected JPanel getWebPanel() {
        return (webPanel);
    }


    /**
     * Returns the selected state of the web share option
     *
     * @return webSelected <i>true</i> if the option was selected
     */
    protected boolean isWebSelected() {
        return (webCheckBox.isSelected());
    }


    protected void setWebSelected(boolean enabled) {
        webCheckBox.setSelected(enabled);
    }


    /**
     * Build the user interface
     */
    private void buildUI() {

        // Setup panel
        JPanel basePanel = new JPanel();
        basePanel.setOpaque(false);
        basePanel.setLayout(new BorderLayout());

        // Create options
        webCheckBox = session.skin.utility.createTemplateCheckBox();
        webCheckBox.setText(session.skin.findStringTableEntry("live.zone.option.shares.edit.web"));
        // A null zone means a new share, so the box starts unchecked.
        webCheckBox.setSelected((zone != null) && zone.isWebShared());

        // Layout controls
        webPanel = new JPanel();
        webPanel.setOpaque(false);
        webPanel.setLayout(new BorderLayout());
        basePanel.add(webPanel, BorderLayout.CENTER);
        basePanel.add(webCheckBox, BorderLayout.SOUTH);
        // In Facebook mode the panel is built but never attached. The checkbox still exists and
        // isWebSelected() still answers; the user just never sees it.
        if (!ClientContext.isFacebookMode()) container.add(basePanel, BorderLayout.SOUTH);
    }

}
