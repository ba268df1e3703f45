package qnext.external.services.common.data.event.listener;

/**
 * Marks the objects that can be registered to hear of data events; the sub-interfaces name the
 * method called.
 */
public interface Listener {
}
