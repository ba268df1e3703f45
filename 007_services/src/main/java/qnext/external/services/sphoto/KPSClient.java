/*
 * Client side of the photo service: it builds PhotoClient objects for peers and fills in default
 * DRM and viewer settings. After the base initialization it compares the local version with the
 * version in the peer's descriptor, and shows an error dialog when they differ. Search and save
 * forward to the PhotoClient that the client manager holds under clientId, and the service context
 * looks that client up again on every call.
 */
package qnext.external.services.sphoto;

import javax.swing.JPanel;

import qnext.client.user.PeerServiceDescriptor;
import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.base.BaseClientService;
import qnext.external.services.common.base.KBaseClient;
import qnext.external.services.common.service.ServiceContext;
import qnext.external.services.common.data.VersionComparator;
import qnext.external.services.common.xml.ConfigParams;
import qnext.external.services.sphoto.core.PhotoModule;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.view2.PhotoClient;
import qnext.external.services.sphoto.view3.ViewerSettings;
import qnext.services.api.BroadcastNode;
import qnext.services.api.CommonAPI;

/**
 * Photo Sharer client service class
 */
public class KPSClient extends BaseClientService {
    /**
     * Settings classes, found once from a throwaway instance and shared by all instances; they
     * name the types that the config params bind.
     */
    private static Class drmConfigClass, viewerConfigClass;

    private ServiceContext serviceContext;

    /**
     * The session with the sharer's service, through the photo client connected to it; made on
     * first use.
     */
    public synchronized ServiceContext getServiceContext() {
        if (null == serviceContext) {
            // getClient resolves through clientManager on each call, so the context follows
            // whatever client currently holds clientId instead of keeping one.
            serviceContext = new ServiceContext(api.getClientThreadID()) {
                protected KBaseClient getClient() {
                    return clientManager.findClient(clientId);
                }
            };
        }
        return serviceContext;
    }

    /** The zone's area the viewer is built in (see initializeClient). */
    public JPanel getComponent() {
        return component;
    }

    public ConstantsProvider getConstant() {
        return PhotoModule.getInstance();
    }

    public KBaseClient newClientObject(CommonAPI api, BroadcastNode peeraddr,
            Object param) {
        return new PhotoClient(api, peeraddr, param);
    }

    public boolean initializeClient(BroadcastNode peer, JPanel _component,
            PeerServiceDescriptor _descriptor) {
        // The check reads the inherited descriptor, so it runs after the base setup; its outcome
        // does not change the returned flag.
        boolean isInitialized = super.initializeClient(peer, _component,
                _descriptor);
        checkVersionCompatibility();
        return isInitialized;
    }

    /**
     * Assumes the client under clientId is the PhotoClient made by newClientObject; the cast fails
     * otherwise.
     */
    protected void performSearch(String search) {
        ((PhotoClient) clientManager.findClient(clientId))
                .requestDownload(search);
    }

    protected void initConfiguration() {
        super.initConfiguration();
        // Defaults fill the gaps, so saveConfiguration can cast and update the viewer settings
        // without a null check.
        if (clientConfig.getDrmSettings() == null) {
            clientConfig.setDrmSettings(new DrmSettings());
        }
        if (clientConfig.getViewerSettings() == null) {
            clientConfig.setViewerSettings(new ViewerSettings());
        }
    }

    /**
     * Viewer settings are updated before the base save writes them, and the client is told it is
     * ready only after the save.
     */
    protected void saveConfiguration() {
        ((ViewerSettings) clientConfig.getViewerSettings()).update(true);
        super.saveConfiguration();
        ((PhotoClient) clientManager.findClient(clientId)).onReady();
    }   

    /**
     * This must be called in initializeClient after the service descriptor is
     * received.
     */
    protected void checkVersionCompatibility() {
        int[][] compatibleVersions = { { 0, 0, 0, 0 }, { 2, 1, 0, 15 },
                { 2, 1, 0, 16 }, { 3, 0, 3, 588 } };
        // The comparator gets the four listed version tuples; when it reports getVersion and the
        // descriptor's client version as not the same, the localized message is shown over the
        // component.
        VersionComparator versionChecker = new VersionComparator(compatibleVersions);
        if (false == versionChecker.isSameVersion(getVersion(),
                descriptor.getClientVersion())) {
            String message = PhotoModule.getInstance()
                    .getString(2);
            versionChecker.showErrorDialog(api.skin, component, message);
        }
    }

    protected ConfigParams getClientServerConfigParams() {
        // Static cache filled on the first call; later calls reuse the class.
        if (null == drmConfigClass) {
            drmConfigClass = (new DrmSettings()).getClass();
        }
        return new ConfigParams(drmConfigClass, "DRMConfiguration");
    }

    protected ConfigParams getCookieConfigParams() {
        if (null == viewerConfigClass) {
            viewerConfigClass = (new ViewerSettings()).getClass();
        }
        return new ConfigParams(viewerConfigClass, "ViewerGuiConfiguration");
    }
}
