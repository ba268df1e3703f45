package qnext.external.services.common.data.interf;

/**
 * Marks the interfaces that declare the keys of a data item's properties.
 */
public interface DataKeys {
}
