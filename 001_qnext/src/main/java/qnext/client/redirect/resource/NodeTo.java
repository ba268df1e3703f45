package qnext.client.redirect.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a shared resource tree as sent to the server: its name and id, size, properties by
 * mime type, its children (one level) and its parent.
 */
public class NodeTo
{
    private String name;
    private String id;
    private long size;
    private int totalChildren;
    private Map mimeProperties = new HashMap();
    private List children = new ArrayList();
    private NodeTo parent;

    public NodeTo(String name, String id)
    {
        this.name = name;
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public String getId()
    {
        return id;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public int getTotalChildren()
    {
        return totalChildren;
    }

    public void setTotalChildren(int totalChildren)
    {
        this.totalChildren = totalChildren;
    }

    /** properties keyed by mime type, each a map of property name to value */
    public Map getMimeProperties()
    {
        return mimeProperties;
    }

    public void addMimeProperty(String mime, String key, Object value)
    {
        Map props = (Map) mimeProperties.get(mime);
        if (props == null)
        {
            props = new HashMap();
            mimeProperties.put(mime, props);
        }
        props.put(key, value);
    }

    public List getChildren()
    {
        return children;
    }

    public void addChildNode(NodeTo child)
    {
        children.add(child);
    }

    public NodeTo getParent()
    {
        return parent;
    }

    public void setParent(NodeTo parent)
    {
        this.parent = parent;
    }
}
