package qnext.external.services.lib.util.core.dispose;

/**
 * An object that holds resources to be released by destroy.
 */
public interface Disposable {
	public void destroy();
}
