/*
 * All fields start null; criteria is a raw List whose element type goes unchecked.
 */
package qnext.client.internal;

import java.util.List;

public class ResourceSearchDescriptor {
    public Integer maxResults = null;
    public Boolean randomize = null;
    public Integer startFrom = null;
    public String targetField = null;
    public List criteria = null;
}
