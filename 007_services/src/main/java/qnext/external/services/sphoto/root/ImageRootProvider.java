/*
 * Configures a NodeStore so that its root is named from a prefix plus a root name, and creates
 * that root again whenever either part changes. attach records the owner, takes the prefix from
 * the owner's current configurator, installs this object as the configurator, creates the first
 * root, and sets a default image size of 1366. setPrefix must not be called before attach, because
 * updateRoot would then reach a null owner. A static table maps NodeCache keys to providers.
 */
package qnext.external.services.sphoto.root;

import java.util.Hashtable;

import qnext.external.services.common.cache.AssetKey;
import qnext.external.services.common.cache.NodeStore;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.sphoto.core.PhotoSettings;

/** ImageRootProvider */
public class ImageRootProvider extends NodeStore.Configurator
{
    private static final int defaultSize = 1366;
         
    /** Prefix */
    private String prefix;
    
    /** Root */
    private static final String imageRootSuffix = "ImageRoot";
    private String rootName = imageRootSuffix;

    private NodeStore owner;

    /** Root Key */
    public final AssetKey rootKey = new AssetKey() 
    {
        // Reads rootName on every call, so the key's text follows later renames. compareTo expects
        // its argument to be a String.
        public String toText() { return rootName; }
        public int compareTo(Object id2) { return rootName.compareTo((String) id2); }
    };
    
    private static Hashtable nodeSetCacheFactories = new Hashtable();    

//========================================================
// Public methods		

    public void attach(NodeStore owner)
    {
        this.owner = owner;

        // Prefix
        prefix = owner.getConfigurator().getPrefix();
        
        // Attach ImageRootConfigurator
        owner.setConfigurator(this);
        
        // Create initial ImageRoot (which can change later)
        updateRoot();

        // Set default image size
        ((NodeStore.Configurator)owner.getConfigurator()).setImageSize(defaultSize);
    }
    
    public void setRootName(String rootName)
    {
        // Appends the suffix to the given name. For example, "Album" becomes "AlbumImageRoot", and
        // with the prefix "p" the root is created as "pAlbumImageRoot".
        this.rootName = rootName + imageRootSuffix;

        // Create renamed ImageRoot (which can change later)
        updateRoot();
    }

    @Override
    public String getPrefix()
    {
        return this.prefix;
    }

    public AssetKey getRootKey()
    {
        return rootKey;
    }
        
    @Override
    public AssetKey getAssetKey()
    {
        return getRootKey();
    }
    
    @Override
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;

        // Create prefix ImageRoot (which can change later)
        updateRoot();
    }
    
    private void updateRoot()
    {
        // rootName starts non-null, so in practice a missing prefix is what stops a root from
        // being created.
        if(null != prefix && null != rootName)
        {
            owner.createRoot(prefix + rootName, PhotoSettings.MAX_IMAGE_CACHE_ENTRIES);
        }
    }
    
    public static void putNodeSetCacheFactory(NodeCache key, Object value)
    {
        nodeSetCacheFactories.put(key, (ImageRootProvider)value);
    }

    public static void removeNodeSetCacheFactory(NodeCache key)
    {
        nodeSetCacheFactories.remove(key);
    }

    public static ImageRootProvider getNodeSetCacheFactory(NodeCache key)
    {
        return (ImageRootProvider) nodeSetCacheFactories.get(key);
    }
}
