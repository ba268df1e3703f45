/*
 * Wraps one raw List, null until set, with no element type enforced.
 */
package qnext.client.internal;

import java.util.List;

public class ResourceSearchResponse {
    public List resourceList = null;
}
