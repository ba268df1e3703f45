/*
 * name starts null, while the primitive UID defaults to 0.
 */
package qnext.client.internal;

public class UserAccountResponse {
    public String name = null;
    public int UID;
}
