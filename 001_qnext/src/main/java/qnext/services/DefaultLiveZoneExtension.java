package qnext.services;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.implement.LiveZonePanel;
import qnext.client.zone.ZonePanelFactory;
import qnext.services.api.LiveExtensionAPI;

/**
 * Default implementation of a LiveZonePanel.
 */
public class DefaultLiveZoneExtension implements LiveZonePanel
{
    // <variables>

    protected LiveExtensionAPI api = null;  // API delivered to install button.
    /**
     * A panel is created for each instance as soon as it is constructed.
     */
    protected JPanel panel = ZonePanelFactory.getInstance().createPanel();
                                                        // default component panel
    private boolean closing = false;                    // protects against closing twice


    // <DICTATED BOILER PLATE>

    /**
    * Adds this zone panel to the API.
    */
    public void initialize(boolean toolbarRequired,
            Hashtable configuration)
    {
        // setAPI must run first: with no api the call throws, and the catch only prints the error.
        try
        { api.add(this); }
        catch (Throwable t)
        { t.printStackTrace(); }
    }


    /**
     * Closes this zone panel through the API.
     */
    public void close()
    {
        // Re-entrancy guard: if api.close calls back into close, the nested call returns at once.
        // The flag is reset in finally, so a later close runs again.
        if (closing) return;

        try
        {
            closing = true;
            api.close(this);
        }
        catch (Throwable t)
        { t.printStackTrace(); }
        finally
        { closing = false; }
    }


    public boolean getVoiceChat()
    { return false; }

    public boolean getSearchEnabled()
    { return false; }

    /**
     * Returns the string representation of the LiveZone, set to the name.
     * @return a String representation of the LiveZone name
     */
    @Override
    public final String toString()
    { return getName(); }


    // <Designer implementations all required>

    public String getIdentification()
    { return("DEFAULTLIVEEXTENSION"); }

    /**
     * The LiveZone name.
     */
    public String getName()
    { return "Default Live Extension"; }

    /**
     * The LiveZone title.
     */
    public String getTitle()
    { return "Live Extension"; }


    static final private String VERSION = "1.00.00";

    /**
     * @return the version of this extension.
     */
    public String getVersion()
    { return VERSION; }


    /**
     * Empty string: no URL by default.
     */
    public String getURL()
    { return(""); }


    /**
     * Sets the API used by this extension.
     */
    public final void setAPI(LiveExtensionAPI api)
    { this.api = api; }


    public void setNewSearchCriteria(Hashtable criteria)
    {
    }

    public void sendActivateMessage(boolean active)
    {
    }

    /**
     * Returns the default panel used by the zone.
     */
    public JComponent getZonePanel()
    { return (panel); }


    /**
     * @param menu the container for the menu items
     */
    public void createMenu(JComponent menu)
    {
    }


    public void serverInitialized()
    {
    }

}
