package qnext.external.services.common.data.receive;

/**
 * Marks the node cache of the receiving (client) side; NodeCache.sideOf tells the sides apart by
 * it.
 */
public interface Receiver {
}
