/*
 * Server side of the photo sharer. initializeService loads the native library, fills in DRM
 * defaults, attaches a root provider named after the server thread to the shared node cache, and
 * starts preprocessing of the top-level albums. The node set, an ItemAnalysisHandler over the
 * album tree feeding a Sender, is built on demand by getSendNodeSet under the lock. freeResources
 * drops it once no clients, work or preprocessing remain and destroys it on a separate thread.
 * NodeLookup answers node type and title queries by searching the sharer configuration, and
 * closeService releases everything in a fixed order before the base close.
 */
package qnext.external.services.sphoto;

import com.zalrelix.service.resource.IService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.base.BaseServerService;
import qnext.external.services.common.base.KBaseClient;
import qnext.external.services.common.base.ServiceFactory;
import qnext.external.services.common.cache.CacheManager;
import qnext.external.services.common.cache.NodeStore;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.NodeResolver;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.common.data.test.registry.TestRegistry;
import qnext.external.services.common.http.HttpServer;
import qnext.external.services.common.sync.SynchronizableManager;
import qnext.external.services.common.xml.ConfigParams;
import qnext.external.services.common.xml.PeerProperties;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.handlers.PhotoHttpServer;
import qnext.external.services.sphoto.resource.PhotoNodeResource;
import qnext.external.services.sphoto.core.PhotoModule;
import qnext.external.services.sphoto.core.PhotoNativeLoader;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.external.services.sphoto.album.AlbumItem;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.NodeRegistry;
import qnext.external.services.sphoto.root.ImageRootProvider;
import qnext.external.services.sphoto.transfer.PhotoTransferClient;
import qnext.external.services.sphoto.imagecache.AlbumConfiguration;
import qnext.external.services.sphoto.imagecache.ImageSendTask;
import qnext.external.services.sphoto.imagecache.ItemAnalysisHandler;
import qnext.external.services.sphoto.imagecache.SearchConfiguration;
import qnext.external.services.sphoto.imagecache.ZoneSearchCache;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.transfer.cache.PhotoTransferCache;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.services.api.BroadcastNode;
import qnext.services.api.CommonAPI;

public class KPSService 
        extends BaseServerService 
        implements ServiceFactory, PeerProperties {
    /**
     * Root provider attached to the shared cache and mapped to each Sender that initNodeSet
     * builds.
     */
    private ImageRootProvider nodeSetCacheFactory;
    private NodeStore cache;
    /**
     * Guards sendNodeSet, staticConnection and nodeSetBuilder, which are built, freed and
     * destroyed together.
     */
    private Object lock;
    private ImageLoader nodeSetBuilder;
    private ItemAnalysisHandler staticConnection;
    private ImageSendTask preprocessor;
    private PhotoNodeResource resourceSession;
    private SynchronizableManager synchronizableManager;
    private Sender sendNodeSet;
    /**
     * Resolver given to each new Sender's DUID parent relation; it reads the current sharer
     * configuration on each query.
     */
    private NodeLookup duidListener;
    private static Class drmConfigClass, configClass;
    private static final boolean enabled = true;

    public ConstantsProvider getConstant() {
        return PhotoModule.getInstance();
    }   
    
    public String getContentSearchData() {
        // Needs a sharer configuration; only failures while reading the search string are caught,
        // and they give null.
        AlbumConfiguration config = getSharerConfiguration();
        ZoneSearchCache cache = new ZoneSearchCache(
                config.getAlbumSettings(), 
                new SearchConfiguration(),
                config.getZoneSearchId(), api);
        String result = null;
        try {
            result = cache.readString();
        } catch (Throwable th) {
            th.printStackTrace();
        }
      return result;
    }

    public KPSService() {
        lock = new Object();
    }

    public boolean initializeService(String name, String major) {
        // The base result is ignored; true comes back only when every step in the try block
        // completes, and any throwable gives false.
        super.initializeService(name, major);

        boolean rv = false; // failure
        try {
            PhotoNativeLoader.loadNativeLibrary();

            if (clientConfig.getDrmSettings() == null)
                clientConfig.setDrmSettings(new DrmSettings());            

            // shared cache support:
            cache = (NodeStore)CacheManager.getCacheFor(api, 
                    getConstant().getCacheKey());
            // A missing shared cache is reported but does not stop initialization; the root
            // provider is then attached to null and Senders get a null cache.
            if (null == cache) {
                String className = getClass().getName();
                System.out.println("Without cache in " + className);
            }
            
            int threadId = api.getServerThreadID();
            this.nodeSetCacheFactory = new ImageRootProvider();
            // The provider's root name is the server thread id as a decimal string, so thread 7
            // gives "7".
            this.nodeSetCacheFactory.setRootName(String.valueOf(threadId));
            this.nodeSetCacheFactory.attach(cache);
            duidListener = new NodeLookup();

            initPreprocess();
            PhotoTransferCache.initCacheDir(api);

            // Under the test flag the resource session is built here instead of on first use.
            if(PhotoSettings.TEST_RESOURCE_ENUMERATOR) {
                getResourceSession();
            }
            rv = true; // success
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return rv;
    }

    protected void initPreprocess() {
        // Any running preprocessor is cancelled and unregistered first, so at most one is
        // registered per service.
        stopPreprocess();

        // Without a configuration nothing is started and preprocessor stays null.
        AlbumConfiguration config = getSharerConfiguration();
        if(null == config) {
            return;
        }

        Album parentAlbum = config.getAlbumSettings();
        List<Duid> duids = new LinkedList<Duid>();
        // Only direct sub-albums are collected, not nested ones: a root with albums A and B, where
        // B holds C, yields the DUIDs of A and B.
        List albums = parentAlbum.getSubAlbums();
        Iterator iter = albums.iterator();
        Album selectedAlbum;
        while (iter.hasNext()) {            
            selectedAlbum = (Album) iter.next();
            duids.add(selectedAlbum.getInfo().getDuid()); 
        }
        // The shared task state is initialized for api before the task is made, and the task is
        // registered only after it has started.
        ImageSendTask.initialize(api);
        preprocessor = new ImageSendTask(this);
        preprocessor.setOutputName(config.getZoneSearchId());
        preprocessor.setDuids(duids);
        preprocessor.startPreprocess();
        ImageSendTask.register(preprocessor);
    }

    public ItemAnalysisHandler getStaticConnection() {
      return staticConnection;
    }

    protected void stopPreprocess() {
        if(null == preprocessor) {
            return;
        }
        preprocessor.cancel();
        ImageSendTask.unregister(preprocessor);
        preprocessor = null;
    }

    public void closeService() {
        try {
            stopPreprocess();
            synchronized (lock) {
                // Under the lock the analysis handler is destroyed; the sender is then
                // unregistered from test registry 1, destroyed, unmapped from its root provider
                // and cleared.
                if (null != staticConnection) {
                    staticConnection.destroy();
                }
                if (null != sendNodeSet) {
                    TestRegistry testReg = TestRegistry.get(1);
                    if (null != testReg) {
                        testReg.unregister(sendNodeSet);
                    }
                    ((Disposable) sendNodeSet).destroy();
                    ImageRootProvider.removeNodeSetCacheFactory(sendNodeSet);
                    sendNodeSet = null;
                }
            }
            // Clients are destroyed before the shared cache is released and the send tasks are
            // shut down for api.
            this.clientManager.destroy();
            CacheManager.release(cache);
            ImageSendTask.shutdown(api);
            synchronized (lock) {
                if (null != nodeSetBuilder) {
                    nodeSetBuilder.destroy();
                    nodeSetBuilder = null;
                }
            }
            if (null != resourceSession)
                resourceSession.markDestroyed();
        }  catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // The base close runs even when a step above throws.
            super.closeService(); 
        }
    }

    public void threadRemoved(BroadcastNode peer, int clientId) {
        super.threadRemoved(peer, clientId);
        try {
            // Removing a client may leave the service unused; freeResources checks that before
            // freeing anything, and its errors are printed.
            freeResources();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void initNodeSet() {
        synchronized (lock) {
            // While a sender exists the call returns, so getSendNodeSet builds the set once until
            // it is freed.
            if (null != sendNodeSet) {
                return;
            }

            new NodeRegistry();
            this.nodeSetBuilder = new ImageLoader();

            Album parentAlbum = null;

            AlbumConfiguration config = getSharerConfiguration();            

            // Without a configuration the parent is an empty album carrying the root info.
            if(null == config) {
              parentAlbum = new Album();
              parentAlbum.setSettings(RootNode.ROOT_INFO);
            } else {
              parentAlbum = config.getAlbumSettings();  
            }                                               

            this.staticConnection = new ItemAnalysisHandler(
                    this.nodeSetBuilder, parentAlbum, getDRMConfiguration());
            
            // The sender is built on the shared cache and initialized before its source and DUID
            // listener are set; it is then mapped to the root provider and, when test registry 1
            // exists, registered with this service.
            this.sendNodeSet = new Sender(this.cache);
            sendNodeSet.init();
            sendNodeSet.setSource(this.staticConnection);
            sendNodeSet.getDuidParentNodeRelation().setListener(duidListener);
            ImageRootProvider.putNodeSetCacheFactory(sendNodeSet, 
                    this.nodeSetCacheFactory);
            TestRegistry testReg = TestRegistry.get(1);
            if (null != testReg) {
              testReg.register(sendNodeSet, this);
            }
        }
    }    

    public void freeResources() {
        synchronized (lock) {
            // Every condition must hold before freeing: a node set exists, no clients remain, the
            // service is idle and no preprocessing is busy; one connected client, for example,
            // makes this return with nothing freed.
            if (null == sendNodeSet || null == staticConnection) {
                return;
            }

            if (0 != clientManager.getClientCount()) {
                return;
            }

            if (false == isIdle()) {
                return;
            }

            if (null != preprocessor && true == preprocessor.isBusy()) { 
                return;
            }
            doFreeResources();
        }
    }

    public void doFreeResources() {
        synchronized (lock) {
            // Makes no checks itself; freeResources calls it after its checks, and Java monitors
            // are reentrant, so taking the same lock again does not block.
            TestRegistry testReg = TestRegistry.get(1);
            if (null != testReg) {
                testReg.unregister(sendNodeSet);
            }
           
            // The current objects are captured and the fields cleared under the lock, so a later
            // getSendNodeSet builds a fresh set while the old one is destroyed elsewhere.
            final Object[] refHolder = new Object[] {
                    staticConnection, sendNodeSet
            };

            final Sender ref1 = sendNodeSet;

            this.staticConnection = null;
            sendNodeSet = null;
            if (null != nodeSetBuilder) {
                nodeSetBuilder.destroy();
                nodeSetBuilder = null;
            }

            // Destruction runs on a new thread so the caller is not held up; null entries are
            // skipped, and the sender is unmapped from its root provider after it is destroyed.
            new Thread("PS: Free resources thread") {                
                public void run() {
                    for (int i = 0; i < refHolder.length; i++) {
                        if (null != refHolder[i]) {
                            ((Disposable) refHolder[i]).destroy();
                        }
                    }
                    if (null != ref1) {
                        ImageRootProvider.removeNodeSetCacheFactory(ref1);
                    }
                }
            }.start();
        }
    }

    public DrmSettings getDRMConfiguration() {
        return (DrmSettings) this.clientConfig.getDrmSettings();
    }

    public AlbumConfiguration getSharerConfiguration() {
        return (AlbumConfiguration) this.clientConfig.getAlbumConfiguration();
    }
    
    /**
     * Builds the node set on demand before returning it.
     */
    public Sender getSendNodeSet() {
        initNodeSet();
        return this.sendNodeSet;
    }

    //
    // ServiceFactory Implementation
    //
    public KBaseClient newClientObject(CommonAPI api, BroadcastNode peeraddr,
            Object param) {
        // A construction failure is printed and null is returned.
        PhotoTransferClient hc = null;
        try {
            hc = new PhotoTransferClient(api, peeraddr, param);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return hc;
    }

    protected ConfigParams getServerConfigParams() {
        if (null == configClass) {
            // A configuration built with null exists only to supply its class, which is cached
            // statically.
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

    private class NodeLookup implements NodeResolver {

        /**
         * Nested albums are searched before photos, so a DUID that matches both resolves as an
         * album; no configuration or no match gives null.
         */
        public Tuid findNodeType(Duid duid) {
            AlbumConfiguration config = getSharerConfiguration();
            if (null == config) {
                return null;
            }
            Album parentAlbum = config.getAlbumSettings(); 
            List albums = parentAlbum.getAllSubAlbums();
            Iterator iter = albums.iterator();
            AlbumItem selectedAlbum;
            while (iter.hasNext()) {
                selectedAlbum = (AlbumItem) iter.next();
                if (true == selectedAlbum.getDuid().equals(duid)) {
                   return AlbumNode.TUID; 
                }                 
            }
            List photos = parentAlbum.getAllPhotos();
            iter = photos.iterator();
            Photo selectedPhoto;
            while (iter.hasNext()) {
                selectedPhoto = (Photo) iter.next();
                if (true == selectedPhoto.getDuid().equals(duid)) {
                    return ImageRectUniTile.TUID; 
                 }                 
            }
            return null;
        }

        public String findNodeTitle(Duid duid) {
            // Only photos are searched; a match gives its URL as the title.
            AlbumConfiguration config = getSharerConfiguration();
            if (null == config) {
                return null;
            }
            Album parentAlbum = config.getAlbumSettings();            
            List photos = parentAlbum.getAllPhotos();
            Iterator iter = photos.iterator();
            Photo selectedPhoto;
            while (iter.hasNext()) {
                selectedPhoto = (Photo) iter.next();
                if (true == selectedPhoto.getDuid().equals(duid)) {
                    return selectedPhoto.getUrl(); 
                 }                 
            }
            return null;
        }
    }

    public synchronized SynchronizableManager getSynchronizableManager() {
        if(null == synchronizableManager) {
            // Built once, on the first call, with the client thread id.
            synchronizableManager = new SynchronizableManager(api.getClientThreadID());
        }
        return synchronizableManager;
    }

    protected HttpServer createHTTPServer() {
        PhotoHttpServer res = new PhotoHttpServer(this, api);
        // Needs a sharer configuration and DRM settings; download permission is set from
        // isDrmActive.
        res.setAlbums(this.getSharerConfiguration().getAlbumSettings());
        res.setAllowDownload(getDRMConfiguration().isDrmActive());
        res.setUid(api.getAccountPath());
        return res;
    }

    public int doGetSupportLevel() {
        return 1;
    }

    public IService getResourceSession() {
        // Stays null while there is no configuration and is built on a later call once one exists.
        if(null == resourceSession) {
            AlbumConfiguration config = getSharerConfiguration();
            if(null != config) {
                Album parentAlbum = config.getAlbumSettings();
                resourceSession = new PhotoNodeResource(this, parentAlbum);
            }
        }
        return resourceSession;
    }
}
