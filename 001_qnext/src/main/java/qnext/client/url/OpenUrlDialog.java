package qnext.client.url;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;

import qnext.client.server.ClientContext;

public class OpenUrlDialog implements ApplicationCallback, URLConnector.ConnectionListener {
    private ClientContext server = null;
    private SkinDialog dialog = null;
    private InstanceTextField urlField = null;
    private StatusControl statusControl = null;

    public OpenUrlDialog(ClientContext server) {
        Skin.validateThread();

        this.server = server;

        //Create the Dialog
        try {
            // On failure the exception is only printed, which can leave dialog null; show, hide
            // and dispose then do nothing.
            createDialog();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the Dialog
     */
    public void show() {
        Skin.validateThread();

        if(dialog != null) {
            if(!dialog.isVisible()) {
                //Clear Any Previous Status
                showStatus("");
                //Clear The Text Field
                resetInput();
            }

            dialog.setVisible(true);
        }
    }

    public void hide() {
        Skin.validateThread();

        if(dialog != null)
            dialog.setVisible(false);
    }

    /**
     * Disposes the Dialog
     */
    public void dispose() {
        Skin.validateThread();

        if(dialog != null)
            dialog.dispose();
    }

    private void resetInput() {
        // Called both from parseAction and from connectionError on the connector's worker thread,
        // with all three field updates sent as one SWOP.go batch.
        SWOP.go( new SWOP[] {
            new SWOP(2, urlField, Boolean.TRUE ),
            new SWOP(6, urlField, "" ),
            new SWOP(12, urlField, null ),
        }, true );
    }

    private void disableInput() {
        urlField.setEnabled(false);
    }

    public void showError(String s) {
        if(statusControl != null) {
            statusControl.setStatus("");
            // Shows s under identity 2, which createDialog registers as "error" with the skin's
            // error colour; with no Status label the message is dropped.
            statusControl.setTimedStatus(2, s);
        }
    }

    public void showStatus(String s) {
        if(statusControl != null)
            statusControl.setStatus(s);
    }

    public void parseAction(InstanceQuery query, String[] actarr, int actsize) {
        Skin.validateThread();

        // actarr[2] is read only when at least three action parts were given; any other action is
        // ignored.
        if (actsize > 2) {
            //Do Nothing if the URL Field isn't enabled
            if(!urlField.isEnabled()) {
                return;
            }
            else if (actarr[2].equalsIgnoreCase("open")) {
                String data = urlField.getText();

                data = data.trim().toLowerCase();
                data = QNURL.paramDecode(data);

                // Blank input does nothing and leaves the field enabled.
                if(data.length() > 0) {
                    //Check to see if the URL is properly formed
                    if(!data.startsWith("qn://"))
                        data = "qn://" + data;

                    try {
                        showStatus(server.skin.findStringTableEntry("openurl.Connecting") + data);

                        // open only parses the URL here, throwing QNURLException if it is
                        // malformed; the connection runs on a new thread, so callbacks may arrive
                        // after this returns.
                        server.urlConnector.open(data, this);

                        //Diable the input while we connect
                        disableInput();
                    }
                    catch(QNURLException ex) {
                        showError(ex.getMessage());
                        resetInput();
                    }
                }

                return;
            }
        }
    }

    private void createDialog()
    throws Exception {
        dialog = new SkinDialog(	server.skin,
                                 this,
                                 server.getMainFrame(),
                                 "OPEN_URL",
                                 false,
                                 null);

        urlField = (InstanceTextField)dialog.getSkinContentPane().findComponent("OPEN_URL.url", InstanceTextField.class, true);

        //Try to find the Status Label
        InstanceLabel label = (InstanceLabel)dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);

        if(label != null) {
            statusControl = new StatusControl(label);

            Color c = server.skin.resolveColor("Status.Error.Color", new Color(128,0,0));
            statusControl.registerIdentity(2, "error", c);
        }
    }


    //ConnectionListener Methods:
    public void connectionStatus(QNURL url, int status) {}
    /**
     * Uses SWOP instead of hide(), since hide() starts with Skin.validateThread and this runs on
     * the URLConnector worker thread inside QNURL.connect.
     */
    public void connectionComplete(QNURL url) {
        //Successfully Connected:  Hide the Dialog
        new SWOP(0, dialog, Boolean.FALSE, true).go();
    }
    public void connectionError(QNURL url, int error) {
        showError(server.skin.findStringTableEntry("openurl.Error") + url.getUID() + " - " + url.getZone());
        resetInput();
    }
}
