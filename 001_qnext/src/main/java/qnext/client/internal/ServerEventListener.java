/*
 * Has a single abstract method, so a lambda can implement it.
 */
package qnext.client.internal;

public interface ServerEventListener {
    void processEvent(ServerEvent se);
}
