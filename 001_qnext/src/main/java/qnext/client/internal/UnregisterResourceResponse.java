/*
 * A single public boxed count, null until a caller assigns it.
 */
package qnext.client.internal;

public class UnregisterResourceResponse {
    public Integer totalUnregistered = null;
}
