package qnext.external.services.lib.io.stream;

/**
 * A reference to a value read from a stream.
 */
public interface Ref {
	public Object get();
}
