/*
 * Supplies the shared client-side behaviour of a configurable service. Its identity, flags and
 * skin-backed texts come from the ConstantsProvider returned by getConstant, and its settings live
 * in a PeerBinding store. initConfiguration creates the store lazily and loads it,
 * saveConfiguration first runs the onSaveConfiguration hook and then writes it, and
 * releaseConfiguration frees it. closeConfiguration sends that release onto the Swing event thread
 * when it is called from another thread. Content sharing moves a two-element string array, server
 * data first and value second, in through setContentShareData and out through getContentShareData.
 * Subclasses extend these steps through the do-prefixed hooks called from the content-share
 * methods.
 */
package qnext.external.services.common.base;

import com.zalrelix.skin.InstancePanel;

import java.awt.Insets;

import javax.swing.SwingUtilities;

import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.xml.ConfigParams;
import qnext.external.services.common.xml.PeerBinding;
import qnext.external.services.common.xml.PeerProperties;
import qnext.external.services.common.xml.XmlDocumentPeer;
import qnext.external.services.common.gui.skin.SkinConfig;
import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.services.DefaultConfiguration;

/**
 * Base class for configuration services
 */
public abstract class BaseConfigService extends DefaultConfiguration implements ServiceOwner, PeerProperties {

    /**
     * Compile-time switch; while it is false, unusedHook prints nothing.
     */
    protected static final boolean debugMode = false;	// log advanced debug data

    /** Config peer storage */
    protected PeerBinding configStore;
    /** stored settings */
    protected SkinConfig storedConfig;
    /** template for config data */
    protected SkinConfig configTemplate;

    /** When set, no content share data is returned */
    protected boolean shareDisabled;
    
    /** Panel associated to Service instance */
    protected InstancePanel contentPanel;

    // --------------------------------------------------------------------
    /**
     * <code>saveState:0</code> - no state
     * <code>saveState:1</code> - closing, wait SwingThread
     */
    private int saveState = 0;

    /** is release of the configuration pending on the SwingThread */
    private boolean savePending; 
    
    // -------------------------------------------------------------------------    
    public String getIdentification()
    {
    	// Any throwable from the constants, including a null provider, is logged and turned into a
    	// null result instead of reaching the caller.
    	String identification = null;
    	try {
    		identification = getConstant().getConfigIdentification();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return identification;
    }

    public String getVersion()
    {
    	String version = null;
    	try {
    		version = getConstant().getConfigVersion();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return version;
    }

    // -------------------------------------------------------------------------    
    public final boolean isMainService() {
        // Unlike the identification getters, the flag tests catch nothing, so a failing
        // getConstant propagates to the caller.
        return getConstant().hasFlag(1);
    }

    public final boolean isSupportingService() {
        return getConstant().hasFlag(2);
    }

    public final boolean isInstancedService() {
        // getInstancedCategory asks the skin for a category only when this flag, 4, is set.
        return getConstant().hasFlag(4);
    }

    public boolean isInstancedContentService() 
    {
        // getContentTooltip asks the skin only when flag 8 is set; unlike the three tests above,
        // subclasses may override this one.
        return getConstant().hasFlag(8);
    }

    // -------------------------------------------------------------------------
    protected final String getSkinString(String resID) 
    {
    	String s = null;
    	
        // Both the API and its skin reference must exist; otherwise no lookup is attempted, a
        // warning is logged and null is returned.
        if (null != api && null != api.skin) 
        {
            // 1. Ensure that skin API is valid
            initSkin();
            // 2. Get string from skin
            s = api.skin.getSkin().findStringTableEntry(resID, true);
            // A missing entry is only logged, so callers must handle null and supply their own
            // fallback, as the description getters below do.
            if (null == s) {
                DebugLog.log("Cannot find string: " + resID, LogLevel.WARNING, false);
            }
        } else {
            DebugLog.log("Skin API is not initialized when try to get string: " + resID, LogLevel.WARNING, false);
        }
        
        return s;
    }

    // -------------------------------------------------------------------------
    private String buildStringKey(String id) 
    {
        // Keys have the form IDS_<category key>_<id>; for example a category key of NEWS with the
        // id DESCR_SHORT gives IDS_NEWS_DESCR_SHORT.
        return "IDS_" + getConstant().getCategoryKey() + "_" + id;
    }

    // -------------------------------------------------------------------------
    @Override
    public final String getInstancedCategory() 
    {
    	String cat = null;
        // A non-instanced service skips the skin entirely, and a missing skin entry also falls
        // through to the inherited category.
        if (true == isInstancedService()) {
        	cat = getSkinString(buildStringKey("CATEGORY"));
        }
        if (null == cat) {
            cat = super.getInstancedCategory();
        }
        return cat;
    }

    // -------------------------------------------------------------------------
    public final String getShortDescription() 
    {
    	String s = getSkinString(buildStringKey("DESCR_SHORT"));
        if (null == s) {
            // Fallback text built from the name the constants return for 3; if that name is Notes,
            // the result is "Notes Short Description".
            s = getConstant().getNameOf(3) + " Short Description";
        }
        return s;
    }

    // -------------------------------------------------------------------------
    public final String getLongDescription() 
    {
    	String s = getSkinString(buildStringKey("DESCR_LONG"));
        if (null == s) {
            s = getConstant().getNameOf(3) + " Long Description";
        }
        return s;
    }

    // -------------------------------------------------------------------------
    @Override
    public final String getContentTooltip()
    {
    	String tt = null;
        if (true == isInstancedContentService()) {
            tt = getSkinString(buildStringKey("DESCR_CONTENT"));
        }
        if (null == tt) {
            tt = super.getContentTooltip();
        }
        return tt;
    }

    // -------------------------------------------------------------------------
    public final String getName() 
    {
    	// Uses the constants' name for 1, whereas BaseServerService.getName uses the name for 3.
    	return getConstant().getNameOf(1);
    }

    // ---------------------------------------------------------------------------------------------
    public final Insets getDefaultLocation() 
    {
        return getConstant().getDefaultLocation();
    }

    // -------------------------------------------------------------------------
    /**
     * Unused hook function.
     * @param name unused hook function name
     */
    protected static final void unusedHook(final String name) 
    {
        // Because debugMode is a compile-time false, this method currently has no effect.
        if (debugMode) {
            System.out.println("Unused hook function: " + name + " is called.");
        }
    }

    // -------------------------------------------------------------------------
    // Data access/persistance -----------------------------------------------------------
    public void onSaveConfiguration() 
    {
    	// Method to be overriden by derived class (if needed) in order to ensure
    	// that configStore is up-to-date when we save it
    }
    
    // -------------------------------------------------------------------------
    public void saveConfiguration() 
    {
    	// store UI values in peer binding
    	onSaveConfiguration();
    	
    	// Now binding has up-to-date data - so we save it
        if (null != configStore) {
            // Reached only after onSaveConfiguration has pushed current UI values into the
            // binding, so what gets written is up to date.
            configStore.save();
        } else {
        	// Before initConfiguration or after releaseConfiguration there is no store; the hook
        	// has still run, but nothing is written.
        	DebugLog.log("Attempt to save configuration was performed, but data are not set", LogLevel.WARNING, false);
        }
    }
    
    // -------------------------------------------------------------------------
    protected void cloneStoredConfig() 
    {
        // Without a template, storedConfig is left as it was rather than cleared.
        if (null == configTemplate) {
            logNotInitialized();
            return;
        }
        try {
            storedConfig = (SkinConfig) configTemplate.clone();
        } catch (CloneNotSupportedException e) {
            // A failed clone leaves storedConfig null rather than pointing at the template itself.
            storedConfig = null;
        }
    }

    // -------------------------------------------------------------------------
    private void logNotInitialized() 
    {
        DebugLog.log("Trying to store not initialyzed zoneConfiguration", LogLevel.WARNING, false);
    }

    // -------------------------------------------------------------------------
    // Initialize configuration data storage
    protected void initConfiguration() 
    {
        // The store is created only once; later calls reuse the existing one.
        if (null == configStore) {
        	PeerBinding store;
            try {
            	// createConfigStore may be overridden; any throwable it raises is printed and
            	// leaves configStore null, so the load below is skipped.
            	store = createConfigStore();
            } catch (Throwable e) {
                e.printStackTrace();
                store = null;
            }
            configStore = store;
        }
        if (null != configStore) {
            // Load runs on every call, including when the store already existed, so each call
            // reloads; setContentShareData depends on this after it changes data and serverData.
            configStore.load();
        }
    }

    // -------------------------------------------------------------------------
    public void closeConfiguration() 
    {
        // Two-phase close. saveState goes from 0 to 1 on the first call and is never reset here,
        // so the queued path is taken once. A first call off the Swing thread sets savePending and
        // queues releaseConfiguration on the event thread. A later call made on the event thread
        // while that is pending clears the flag and releases at once. Any other call that finds
        // saveState at 1 returns without doing anything.
        if (true == SwingUtilities.isEventDispatchThread() && true == savePending) 
        {
            savePending = false;
        }
        else
        {
            if (0 == saveState) {
                // The state is checked again inside the lock so that two concurrent first calls
                // cannot both pass the outer check.
                synchronized (this) {
                    if (0 == saveState) 
                    {
                        saveState = 1;
                        // Release on the Swing thread
                        if (false == SwingUtilities.isEventDispatchThread()) 
                        {
                            // Marks the release as queued, so an event-thread call made before it
                            // runs takes the first branch instead of returning.
                            savePending = true;
                            SwingUtilities.invokeLater(new Runnable() 
                            {
                                public void run() 
                                {
                                    try {
                                    	releaseConfiguration();                                    	
                                    } catch (Throwable t) {
                                        // The queued release logs its own failures, since nothing
                                        // else on the event thread would report them.
                                        t.printStackTrace();
                                    }
                                }
                            });
                            // Off the Swing thread the method ends here and the release happens
                            // later.
                            return;
                        }
                    }
                }
            }
            else if (1 == saveState) {
                return;
            }
        }
        try {
        	// Reached on the event thread, either when a pending release is taken over or on a
        	// first call made there, where no queueing is needed.
        	releaseConfiguration();        	
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Release configuration related structures
     */
    protected void releaseConfiguration()
    {
        // Both objects go to Disposer before the fields are cleared; storedConfig is cleared as
        // well, since it was cloned from the released template.
        Disposer.dispose(new Object [] {configStore, configTemplate });
        configStore = null;
        configTemplate = null;
        // since the configStore is gone, the storedConfig is invalid
        storedConfig = null;
    }
    
    // -------------------------------------------------------------------------
    /**
     * Attempt to update control values from skin.
     */
    protected abstract void updateStore();
    
    // -------------------------------------------------------------------------
    protected void setConfigTemplate(SkinConfig cfg)
    {
    	configTemplate = cfg;
    }
    

    // -------------------------------------------------------------------------
    /**
     * Create configuration storage.
     * @return creates configuration storage.
     */
    protected PeerBinding createConfigStore() 
    {
        // The store is given this object as its PeerProperties, along with the client and server
        // parameters supplied by the subclass.
        return new XmlDocumentPeer(this, this.getClientServerConfigParams(), this.getServerConfigParams());
    }

    // -------------------------------------------------------------------------
    /**
     * Returns the constants describing this service.
     * @return service constants
     */
    public abstract ConstantsProvider getConstant();
    
    // -------------------------------------------------------------------------
    /**
     * Returns ConfigParams that describes how to access configuration data when service runs as client.
     * @return ConfigParams describes client-side data accessing parameters
     */
    protected abstract ConfigParams getClientServerConfigParams();
    
    // -------------------------------------------------------------------------
    /**
     * Returns ConfigParams that describes how to access configuration data when service runs as server.
     * @return ConfigParams describes server-side data accessing parameters
     */
    protected abstract ConfigParams getServerConfigParams();
    
    // -------------------------------------------------------------------------
    public void setValue(String value) {
        // data and serverData are inherited fields; setContentShareData fills them and
        // getContentShareData reads them back.
        this.data = value;
    }

    public String getValue() {
        return this.data;
    }

    public void setServerData(String value) {
        this.serverData = value;
    }

    public String getServerData() {
        return this.serverData;
    }

    public void setInstanceData(String id, Object value, boolean persist)
    {
        this.api.setInstanceData(id, value, persist);
    }

    public Object getInstanceData(String id) 
    {
    	return this.api.getInstanceData(id);
    }
    
    public void rejectSet(String value)
    {
    	// rejectSet and rejectGet throw IllegalStateException on every call.
    	throw new IllegalStateException();
    }
    
    public String rejectGet()
    {
    	throw new IllegalStateException();
    }

    // -------------------------------------------------------------------------
    protected void initSkin() 
    {
    	// Runs before every skin lookup made through getSkinString.
    	SkinHelper.ensureSkin(api);
    }

    
    // -------------------------------------------------------------------------
    @Override
    public void initializeContentShare(final InstancePanel panel) 
    {
        try {
            // Order matters: the base class first, then the panel reference, then the store load,
            // then the subclass hook; a throwable at any step is logged and skips the remaining
            // steps.
            super.initializeContentShare(panel);
        	// Keep reference
        	contentPanel = panel;
        	// Load configuration store
            initConfiguration();
            // run service handler
            doInitializeContentShare();
        } catch (Throwable t) {
            DebugLog.log(t);
        }
    }

    /**
     * Empty hook that runs after the store has been loaded.
     */
    protected void doInitializeContentShare()
    {
    	// Method to be overriden by derived class (if needed) in order to perform
    	// continuation for initialization instanced stuff
    }
    
    
    public void setContentShareData(String[] shareData) 
    {
        // Math.max(0, 1) is 1, so at least two elements are needed; {"srv", "val"} sets serverData
        // to "srv" and data to "val", while a one-element array only logs an error.
        if (shareData.length > Math.max(0, 1)) 
        {
            this.setServerData(shareData[0]);
            this.setValue(shareData[1]);
            // The values are set before the store loads; storedConfig is then cloned from the
            // template and the hook receives the loaded store.
            initConfiguration();
            this.cloneStoredConfig();
            doSetContentShareData(configStore);
        } else {
            DebugLog.log("Invalid content share data length: " + shareData.length, LogLevel.ERROR, true);
        }
    }

    /**
     * Empty hook; the binding is null if the store could not be created.
     */
    protected void doSetContentShareData(PeerBinding binding)
    {
    	// For further services processing
    }
    
    // -------------------------------------------------------------------------
    @Override
    public void closeContentShare(final boolean saveChanges) {
        try {
            // The hook runs first, while contentPanel is still set; its failures are logged, so
            // the panel is always cleared and super is always called.
            doCloseContentShare(saveChanges);
        } catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        contentPanel = null;
        super.closeContentShare(saveChanges);
    }

    protected void doCloseContentShare(final boolean saveChanges)
    {    	
    }
    
    
    public String[] getContentShareData() 
    {
        try {
            // Saving happens before the shareDisabled check, so a disabled share still writes the
            // store.
            this.saveConfiguration();        	
        } catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        if (this.shareDisabled) {
            return null;
        }

        // Empty or missing values only produce a warning; the array is still returned.
        if ((null == this.data || this.data.length() <= 0) 
        && (null == this.serverData || this.serverData.length() <= 0)) {
            DebugLog.log("Content Share Data is empty for " + this, LogLevel.WARNING, false);
        }
        // Math.max(1, 0) + 1 is 2. Index 0 holds serverData and index 1 holds data, the same
        // layout setContentShareData reads, and null values become empty strings.
        final String[] ret = new String[Math.max(1, 0) + 1];
        ret[1] = (null != this.data) ? this.data : "";
        ret[0] = (null != this.serverData) ? this.serverData : "";
        return ret;
    }

}
