package qnext.external.services.common.data.interf;

/**
 * Marks the objects that can be connected to a data source as its callback; the
 * sub-interfaces name the method called.
 */
public interface Callback {
}
