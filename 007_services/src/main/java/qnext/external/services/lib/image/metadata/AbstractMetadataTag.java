/*
 * Abstract serializable base for a metadata tag that keeps the Directory it was built with and
 * yields string values by index.
 */
package qnext.external.services.lib.image.metadata;

import java.io.Serializable;

public abstract class AbstractMetadataTag implements Serializable
{
    protected final Directory _header;

    public AbstractMetadataTag(Directory header)
    {
        _header = header;
    }

    public abstract String getValue(int index) throws MetadataException;
}
