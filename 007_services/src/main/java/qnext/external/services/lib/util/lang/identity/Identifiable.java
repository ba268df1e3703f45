package qnext.external.services.lib.util.lang.identity;

/**
 * Marks the objects that carry an identity of their own.
 */
public interface Identifiable {
}
