package qnext.services.api;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.client.implement.LiveZonePanel;
import qnext.services.proxy.LiveZonePanelCalls;

/**
 * Forwards live zone panel requests to the inherited server's LiveZoneManager and LiveZoneWindow.
 */
public final class LiveExtensionAPI
extends BaseAPI {
    public ResourceAPI resource;
    public SkinAPI skin;

    public LiveExtensionAPI(SkinAPI skinAPI) {
        this.resource = new ResourceAPI();
        this.skin = skinAPI;
    }

    public LiveZonePanel[] getInstances(String string) {
        return this.server.getLiveZoneManager().getInstances(string);
    }

    /**
     * A null panel is ignored.
     */
    public void create(LiveZonePanel liveZonePanel, Hashtable hashtable, boolean bl) {
        if (liveZonePanel != null) {
            this.server.getLiveZoneManager().create(liveZonePanel, hashtable, bl);
        }
    }

    /**
     * Passes true for the third flag.
     */
    public void create(LiveZonePanel liveZonePanel, Hashtable hashtable) {
        this.create(liveZonePanel, hashtable, true);
    }

    /**
     * If createLiveExtension returns null, nothing is registered and null is returned.
     */
    public LiveZonePanel create(String string, Hashtable hashtable) {
        LiveZonePanel liveZonePanel = this.server.createLiveExtension(string);
        this.create(liveZonePanel, hashtable);
        return liveZonePanel;
    }

    public void update() {
        this.server.getLiveZoneWindow().updateTools();
    }

    public void add(final LiveZonePanel liveZonePanel) {
        // Adding the tab and selecting it share one Runnable, so selection follows the add.
        // invokeAndWait makes the caller wait for both.
        Toolbox.invokeAndWait(new Runnable(){
            @Override
            public void run() {
                LiveExtensionAPI.this.server.getLiveZoneWindow().addTab(LiveZonePanelCalls.getPanelName(liveZonePanel), LiveZonePanelCalls.getZonePanel(liveZonePanel));
                LiveExtensionAPI.this.server.getLiveZoneWindow().setSelectedComponent(LiveZonePanelCalls.getZonePanel(liveZonePanel));
            }
        });
    }

    public void close(LiveZonePanel liveZonePanel) {
        if (liveZonePanel != null) {
            this.server.getLiveZoneManager().close(liveZonePanel, false);
        }
    }

    public void remove(LiveZonePanel liveZonePanel) {
        this.server.getLiveZoneWindow().remove(LiveZonePanelCalls.getZonePanel(liveZonePanel));
    }

    public void activate(LiveZonePanel liveZonePanel) {
        if (liveZonePanel != null) {
            this.server.getLiveZoneWindow().setSelectedComponent(LiveZonePanelCalls.getZonePanel(liveZonePanel));
        }
    }

    /**
     * Configuration is stored on the currently signed-in account.
     */
    public String getConfiguration(String string) {
        return this.server.getAccountManager().getAccount().getConfiguration(string);
    }

    public void setConfiguration(String string, String string2) {
        this.server.getAccountManager().getAccount().setConfiguration(string, string2);
    }
}
