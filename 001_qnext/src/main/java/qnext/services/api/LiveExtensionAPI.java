/*
 * Lets live-zone extensions create, show, select, close and remove their panels, and read or write
 * account configuration. Each call goes through the inherited server to its live zone manager,
 * live zone window or account manager. The constructor sets no server, so one must be set before
 * any such call.
 */
package qnext.services.api;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.client.implement.LiveZonePanel;
import qnext.services.proxy.LiveZonePanelCalls;

public final class LiveExtensionAPI
extends BaseAPI {
    /**
     * Each instance gets a new ResourceAPI, while the skin API is the one passed in.
     */
    public ResourceAPI resource;
    public SkinAPI skin;

    public LiveExtensionAPI(SkinAPI skinAPI) {
        this.resource = new ResourceAPI();
        this.skin = skinAPI;
    }

    public LiveZonePanel[] getInstances(String identification) {
        return this.server.getLiveZoneManager().getInstances(identification);
    }

    /**
     * A null panel is ignored, so the create(String, Hashtable) overload can pass a failed
     * creation straight through.
     */
    public void create(LiveZonePanel liveZonePanel, Hashtable configuration, boolean toolbarRequired) {
        if (liveZonePanel != null) {
            this.server.getLiveZoneManager().create(liveZonePanel, configuration, toolbarRequired);
        }
    }

    public void create(LiveZonePanel liveZonePanel, Hashtable configuration) {
        this.create(liveZonePanel, configuration, true);
    }

    /**
     * Creates the extension from its id and registers it with the toolbar on. Returns the panel,
     * or null if creation gave none.
     */
    public LiveZonePanel create(String id, Hashtable configuration) {
        LiveZonePanel liveZonePanel = this.server.createLiveExtension(id);
        this.create(liveZonePanel, configuration);
        return liveZonePanel;
    }

    public void update() {
        this.server.getLiveZoneWindow().updateTools();
    }

    /**
     * Runs on the Swing event thread and waits for it to finish: adds a tab titled with the
     * panel's name, then selects that tab.
     */
    public void add(final LiveZonePanel liveZonePanel) {
        Toolbox.invokeAndWait(new Runnable(){
            @Override
            public void run() {
                LiveExtensionAPI.this.server.getLiveZoneWindow().addTab(LiveZonePanelCalls.getPanelName(liveZonePanel), LiveZonePanelCalls.getZonePanel(liveZonePanel));
                LiveExtensionAPI.this.server.getLiveZoneWindow().setSelectedComponent(LiveZonePanelCalls.getZonePanel(liveZonePanel));
            }
        });
    }

    /**
     * Closes through the manager with the flag false; a null panel is ignored.
     */
    public void close(LiveZonePanel liveZonePanel) {
        if (liveZonePanel != null) {
            this.server.getLiveZoneManager().close(liveZonePanel, false);
        }
    }

    /**
     * Unlike close, this only takes the panel out of the window, and it has no null check.
     */
    public void remove(LiveZonePanel liveZonePanel) {
        this.server.getLiveZoneWindow().remove(LiveZonePanelCalls.getZonePanel(liveZonePanel));
    }

    public void activate(LiveZonePanel liveZonePanel) {
        if (liveZonePanel != null) {
            this.server.getLiveZoneWindow().setSelectedComponent(LiveZonePanelCalls.getZonePanel(liveZonePanel));
        }
    }

    /**
     * Reads the logged-in account's configuration; setConfiguration writes to the same store.
     */
    public String getConfiguration(String key) {
        return this.server.getAccountManager().getAccount().getConfiguration(key);
    }

    public void setConfiguration(String key, String value) {
        this.server.getAccountManager().getAccount().setConfiguration(key, value);
    }
}
