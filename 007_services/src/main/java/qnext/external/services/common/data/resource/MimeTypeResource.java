/*
 * Holds a map from each MIME type to its own property map plus a fixed size, with -1 used by the
 * shorter constructors when no size is given. Every constructor funnels its entries through
 * putMimeType, so all of them share its checks on names and maps, and the map is filled only
 * during construction. Readers get the known types from getMimeTypes and then look up one type's
 * properties with getProperties, which fails for a type that was never added.
 */
package qnext.external.services.common.data.resource;

import com.zalrelix.service.resource.IResource;
import com.zalrelix.service.resource.ResourceException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;

public final class MimeTypeResource implements IResource {
    private final Map mimeProperties;
    private final long size;

    /**
     * Sizes the backing HashMap to the expected number of types before the public constructors
     * fill it.
     */
    private MimeTypeResource(int capacity, long size) {
        this.mimeProperties = new HashMap(capacity);
        this.size = size;
    }

    /**
     * Pairs the two arrays by index, so properties needs at least as many entries as mimeTypes.
     */
    public MimeTypeResource(String[] mimeTypes, Map[] properties, long size) {
        this(mimeTypes.length, size);
        for (int i = 0; i < mimeTypes.length; i++) {
            putMimeType(mimeTypes[i], properties[i]);
        }
    }

    public MimeTypeResource(Map mimeTypes, long size) {
        this(mimeTypes.size(), size);
        Set<Map.Entry> entries = mimeTypes.entrySet();
        for (Map.Entry entry : entries) {
            String mimeType = (String) entry.getKey();
            Map properties = (Map) entry.getValue();
            putMimeType(mimeType, properties);
        }
    }

    /**
     * No MIME types and size -1, so getProperties throws for any type and getMimeTypes returns an
     * empty array.
     */
    public MimeTypeResource() {
        this(0, -1L);
    }

    public MimeTypeResource(String mimeType, Map properties, long size) {
        this(1, size);
        putMimeType(mimeType, properties);
    }

    public MimeTypeResource(String mimeType, Map properties) throws NullPointerException, IllegalArgumentException {
        this(mimeType, properties, -1L);
    }

    /**
     * Rejects null or empty type names and null maps; a repeated type replaces the earlier map and
     * logs a warning, so the last entry wins.
     */
    private void putMimeType(String mimeType, Map properties) {
        if (null == mimeType || mimeType.length() <= 0) {
            throw new IllegalArgumentException("Invalid mimeType: " + mimeType);
        } else if (null == properties) {
            throw new NullPointerException("properties");
        } else {
            if (null != this.mimeProperties.put(mimeType, properties)) {
                DebugLog.log("Overwrite MimeType " + mimeType, LogLevel.WARNING, true);
            }
        }
    }

    @Override // com.zalrelix.service.resource.IResource
    public final Map getProperties(String mimeType) throws ResourceException {
        long start = 0;
        if (ServiceResource.TRACE_DETAILS) {
            start = System.nanoTime();
        }
        Map properties = (Map) this.mimeProperties.get(mimeType);
        if (ServiceResource.TRACE_DETAILS) {
            long time = System.nanoTime() - start;
            ServiceResource.trace(DebugLog.dump("[" + (time / 1000000.0d) + " ms] getProperties of mimeType=" + mimeType + " of resource=" + this + ": ", properties, 0));
        }
        // An unknown type fails with a ServiceException that lists the known types; a found map is
        // handed out as an unmodifiable view.
        if (null == properties) {
            throw new ServiceException("Unexpected mime type: " + mimeType + DebugLog.dump(", possible:", this.mimeProperties, 0));
        }
        return Collections.unmodifiableMap(properties);
    }

    @Override // com.zalrelix.service.resource.IResource
    public final long getSize() {
        if (ServiceResource.TRACE_DETAILS) {
            ServiceResource.trace("getSize " + this.size);
        }
        return this.size;
    }

    @Override // com.zalrelix.service.resource.IResource
    public final String[] getMimeTypes() throws ResourceException {
        long start = 0;
        if (ServiceResource.TRACE_DETAILS) {
            start = System.nanoTime();
        }
        Set keys = this.mimeProperties.keySet();
        // Order follows the HashMap's iteration, not the order in which types were added.
        String[] mimeTypes = (String[]) keys.toArray(new String[this.mimeProperties.size()]);
        if (ServiceResource.TRACE_DETAILS) {
            long time = System.nanoTime() - start;
            ServiceResource.trace(DebugLog.dump("[" + (time / 1000000.0d) + " ms] getMimeTypes: ", mimeTypes, 0));
        }
        return mimeTypes;
    }

    public String toString() {
        return "size=" + this.size + ", MimeTypes=" + this.mimeProperties.size();
    }
}
