package qnext.external.services.sphoto.album;

import org.w3c.dom.Element;

import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.lib.util.lang.identity.Identifiable;
import qnext.external.services.sphoto.pyramid.ImageMetadataKeys;

/**
 * This is the abstract root class for all items that can appear in an album.
 * The class provides several methods to set/get item attributes.
 *
 */
public abstract class AlbumItem extends Properties implements ImageMetadataKeys, Identifiable {
    protected static final String NAME_ATTR = "name";
    protected static final String DUID_ATTR = "DUID";
    protected static final String VERSION_ATTR = "version";

    protected DataRecord info;
    private int destroyState = 0;
    private boolean dirty = false;

    public AlbumItem(String name, DataRecord info) {
        // The name lives in the 'Name' property; XML stores it as the 'name' attribute.
        super.setString("Name", name);
        this.info = new DataRecord(info);
    }

    /**
     * Returns the info record of this item.
     */
    public final DataRecord getInfo() {
        return info;
    }

    public final Duid getDuid() {
        return info.getDuid();
    }

    public String getName() {
        return super.getString("Name");
    }

    public void setName(String name) {
        super.setString("Name", name);
    }

    @Override
    public void destroy() {
        // The superclass is destroyed on every call; only the first call nulls info, after which
        // getDuid, updateVersion and writeXml cannot be used.
        super.destroy();
        // Only the first call goes on to clear the info.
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
        info = null;
    }

    /*
     * Marks the item dirty; once set it stays set until
     * the version is updated in processChanges.
     * @param aDirty
     */
    protected void markDirty(boolean aDirty) {
        // The OR keeps the flag sticky: passing false never clears it.
        this.dirty = this.dirty || aDirty;
    }

    /*
     * Returns true if the version was incremented because of a change.
     */
    public boolean processChanges(AlbumItem oldItem, AlbumItemCollection oldSiblings, AlbumItemCollection newSiblings) {
        // oldItem is compared only while the item is not already dirty.
        if (false == dirty) {
            this.markDirty(false == this.sameAs(oldItem));
        }
        boolean result = false;
        if (true == dirty) {
            result = this.updateVersion();
            // The flag is cleared even when updateVersion refuses to bump a root item, so that
            // change is not kept pending.
            dirty = false;
        }
        return result;
    }

    /**
     * Increments the version unless the item is the root, returns true if changed
     *
     * @return true if the version was incremented
     */
    public boolean updateVersion() {
        boolean changed = false;
        Object tree = null;
        Tuid tuid = info.getTuid();
        // Root items keep their version; any other version v becomes v.plus(1).
        if (false == RootNode.ROOT_TUID.equals(tuid)) {
            DataVersion version = info.getVersion();
            info.setVersion(version.plus(1));
            changed = true;
        }

        return changed;
    }

    public abstract Tuid getTuid();

    final public void writeXml(Element ctx) {
        String duid = info.getDuid().toString();
        String version = info.getVersion().toString();
        String name = getName();
        ctx.setAttribute(DUID_ATTR, duid);
        ctx.setAttribute(VERSION_ATTR, version);
        ctx.setAttribute(NAME_ATTR, name);
        writeExtraXml(ctx);
    }

    final public void readXml(Element elem) {
        String duidstr = elem.getAttribute(DUID_ATTR);
        String versstr = elem.getAttribute(VERSION_ATTR);
        String namestr = elem.getAttribute(NAME_ATTR);
        Duid duid = Duid.parse(duidstr);
        DataVersion version = DataVersion.parse(versstr);
        // The type comes from this class's getTuid, not from the XML; only Duid, version and name
        // are read, mirroring writeXml.
        info = new DataRecord(getTuid(), duid, version);
        setName(namestr);
        readExtraXml(elem);
    }

    public String getSimpleClassName() {
        // A name like 'a.b.Outer$Inner' gives 'Outer$Inner', and a name with no dot is returned
        // whole.
        String name = getClass().getName();
        int lastDotIndex = name.lastIndexOf(".");
        if (lastDotIndex > 0) {
            name = name.substring(lastDotIndex + 1);
        }
        return name;
    }

    protected abstract void writeExtraXml(Element ctx);

    protected abstract void readExtraXml(Element ctx);
}
