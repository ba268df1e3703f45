package qnext.external.services.common.data.interf;

/**
 * Marks the objects that bind a client to a data graph as a source of its values; each names the
 * methods that connect its consumers.
 */
public interface DataSource {
}
