/*
 * Configuration side of the photo sharer. initConfiguration takes the album and DRM settings from
 * the store, creating defaults when they are absent, links them, and makes the album configuration
 * the editable template; updateStore writes the template back and hands it to the loading task's
 * resource manager. The zone controller built by doInitializeContentShare shows and collects
 * photos, and onSaveConfiguration copies them into the root album before reconciling with the
 * stored configuration. destroy tears everything down once, on the Swing event thread, and
 * closeConfiguration calls it before the base close.
 */
package qnext.external.services.sphoto;

import java.io.PrintStream;

import javax.swing.SwingUtilities;

import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.base.BaseConfigService;
import qnext.external.services.common.cache.CacheManager;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.common.xml.ConfigParams;
import qnext.external.services.common.xml.PeerBinding;
import qnext.external.services.common.xml.PeerProperties;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.core.PhotoModule;
import qnext.external.services.sphoto.core.PhotoNativeLoader;
import qnext.external.services.sphoto.slideshow.PhotoSkinLocale;
import qnext.external.services.sphoto.album.AlbumItemCollection;
import qnext.external.services.sphoto.imagecache.AlbumConfiguration;
import qnext.external.services.sphoto.imagecache.AlbumLoadingTask;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.zone.PhotoZoneController;
import qnext.external.services.sphoto.model.sync.PhotoTreeReconciler;

public class KPSConfiguration extends BaseConfigService implements
        PeerProperties {
    /**
     * 0 until destroy starts, then 1; destroy reads it so that teardown runs once.
     */
    private int destroyState;
    private PhotoZoneController contentShare;
    private PhotoTreeReconciler contentSource;
    private Sender nodeSet;
    /**
     * Holds the loading task whose resource manager receives each configuration; it is created
     * with the object and cleared by destroy.
     */
    private AlbumLoadingTask serviceContext = new AlbumLoadingTask();
    private ImageLoader shareHandler;
    private static Class drmConfigClass, configClass;

    public KPSConfiguration() {
        destroyState = 0;
    }

    public ConstantsProvider getConstant() {
        return PhotoModule.getInstance();
    }

    protected void initConfiguration() {
        super.initConfiguration();

        // get albumconfiguration object from store
        AlbumConfiguration albumConfig = (AlbumConfiguration) configStore
                .getAlbumConfiguration();
        // A missing album configuration is created and put in the store at once, so later loads
        // find it.
        if (albumConfig == null) {
            albumConfig = new AlbumConfiguration();
            configStore.setAlbumConfiguration(albumConfig);
        }

        // get drmsettings object from store
        DrmSettings drmConfig = (DrmSettings) configStore.getDrmSettings();
        if (drmConfig == null) {
            // The DRM default here is built with api, unlike the no-argument form used for the
            // config params.
            drmConfig = new DrmSettings(api);
            configStore.setDrmSettings(drmConfig);
        }

        // set values, all will be set to default values if none are found in
        // the store
        albumConfig.setDrmSettings(drmConfig);
        // The album configuration now carries the DRM settings, so the template edited by the UI
        // holds both.
        configTemplate = albumConfig;

        // in wizard mode the template is handed to the resource manager right away
        if (isWizardMode()) {
            // Skipped in this class, since isWizardMode returns false; a subclass returning true
            // pushes the template at once instead of waiting for updateStore.
            serviceContext.getResourceManager().setConfiguration(configTemplate);
        }
    }

    /**
     * Writes both parts of the template back to the store and hands it to the resource manager; it
     * uses serviceContext, which destroy sets to null, so it has to run before destroy.
     */
    protected void updateStore() {
        AlbumConfiguration albumConfig = (AlbumConfiguration) configTemplate;
        configStore.setAlbumConfiguration(albumConfig);
        configStore.setDrmSettings(albumConfig.getDrmSettings());
        serviceContext.getResourceManager().setConfiguration(configTemplate);
    }

    protected ConfigParams getServerConfigParams() {
        if (null == configClass) {
            // The instance exists only to obtain its class, which is cached in the static field.
            configClass = (new AlbumConfiguration(null)).getClass();
        }
        return new ConfigParams(configClass, "Configuration");
    }

    protected ConfigParams getClientServerConfigParams() {   
        if (null == drmConfigClass) {
            drmConfigClass = (new DrmSettings()).getClass();
        }
        return new ConfigParams(drmConfigClass, "DRMConfiguration");
    }

    public void closeConfiguration() {
        // Failures in destroy are printed and dropped so the base close still runs; off the event
        // thread destroy only schedules itself, so in that case the base close runs first.
        try {
            destroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.closeConfiguration();
    }

    public void destroy() {
        // Teardown runs only on the event dispatch thread; from any other thread it is reposted
        // there and this call returns at once.
        if (false == SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    destroy();
                }
            });
            return;
        }

        // Check, then recheck under the lock: the first call moves 0 to 1 and continues, and any
        // later call sees 1 and returns, so a second closeConfiguration does nothing.
        if (destroyState == 0) {
            synchronized (this) {
                if (destroyState == 0) {
                    destroyState = 1;
                } else {
                    return;
                }
            }
        } else if (destroyState == 1) {
            return;
        }

        // Pending loads are cancelled first, before the stores and templates are disposed.
        serviceContext.cancelLoads();

        Disposer.destroyAll(new Object[] { configStore, nodeSet,
                configTemplate, storedConfig, contentSource });

        // The sender's cache is released after disposal, while nodeSet still refers to it.
        if (null != nodeSet)
            CacheManager.release(nodeSet.getCache());

        // References are dropped after disposal, so later reads of these fields see null.
        configStore = null;
        nodeSet = null;
        configTemplate = null;
        storedConfig = null;
        serviceContext = null;
        contentSource = null;

        if (null != shareHandler) {
            shareHandler.destroy();
            shareHandler = null;
        }
    }

    /**
     * Prints the template and the stored configuration to the debug stream, then closes that
     * stream.
     */
    private void dumpConfiguration() {
        PrintStream out = DebugLog.getStream();
        String confStr = configTemplate.toString();
        out.print("confStr = ");
        out.println(confStr);

        String confOldStr = storedConfig.toString();
        out.print("confOldStr = ");
        out.println(confOldStr);
        out.close();
    }

    public void onSaveConfiguration() {
        Album rootAlbum = null;

        // Passed to moveItems below, which fills them by comparing the template with the stored
        // configuration; they are not read afterwards.
        AlbumItemCollection empty = new AlbumItemCollection("Deleted album items"); 
        AlbumItemCollection safe = new AlbumItemCollection("Album items to be safe"); 

        AlbumConfiguration albumConfig = (AlbumConfiguration) configTemplate;
        // This local hides the inherited configStore field: it is the stored configuration, not
        // the store.
        AlbumConfiguration configStore = (AlbumConfiguration)storedConfig;

        // isWizardMode returns false here, so this branch runs; it needs contentShare, which
        // doInitializeContentShare sets up.
        if (!isWizardMode()) {
            // With no sub-albums, a root album named by the skin's default label is created and
            // marked current; otherwise the first sub-album is the root.
            if (0 == albumConfig.getAlbumSettings().getSubAlbums().size()) {
                String album_name = SkinLabels.getLabel(api.skin, PhotoSkinLocale.DEFAULT_ALBUM_NAME_ID);

                rootAlbum = new Album(album_name);
                rootAlbum.setCurrent(true);
                albumConfig.setAlbumSettings(albumConfig.getAlbumSettings());
                albumConfig.getAlbumSettings().addItem(rootAlbum);
            } else {
                rootAlbum = (Album) albumConfig.getAlbumSettings()
                        .getSubAlbums().get(0);
            }

            // Photos chosen in the zone are copied into the root album; if none end up there,
            // sharing is turned off.
            contentShare.getSession().getItemModel().copyPhotosTo(rootAlbum);
            if (0 == rootAlbum.getPhotos().size())
                shareDisabled = true;
        }

        albumConfig.moveItems(configStore, empty, safe);
    }

    public boolean isWizardMode() {
        return false;
    }

    public void doInitializeContentShare() {
        // The native library is loaded before the image loader and controller are built; the
        // loader is kept across reopenings.
        PhotoNativeLoader.loadNativeLibrary();
        if (null == shareHandler)
            shareHandler = new ImageLoader();
        // configTemplate has to be set by initConfiguration first, because the controller takes
        // its GUI settings from it.
        AlbumConfiguration albumConfig = (AlbumConfiguration) configTemplate;
        contentShare = new PhotoZoneController(api,
                albumConfig.getGuiSettings());
        contentShare.setupPanel(contentPanel);
        contentShare.setImageInfo(shareHandler);
    }

    protected void doSetContentShareData(PeerBinding bindingData) {
        contentShare.refreshItems(bindingData);
    }

    /**
     * The flag is ignored; the controller is disposed and cleared, so a later browseForContent
     * logs an error instead of adding photos.
     */
    public void doCloseContentShare(boolean x) {
        if (null != contentShare) {
            contentShare.dispose();
            contentShare = null;
        }
    }

    public void browseForContent() {
        if (null != contentShare) {
            contentShare.addPhotos();
        } else {
            DebugLog.log("Configuration is not initialized properly " + this,
                    DebugLog.LogLevel.ERROR, false);
        }
    }
}
