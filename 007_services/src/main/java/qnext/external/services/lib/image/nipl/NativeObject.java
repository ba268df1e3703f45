package qnext.external.services.lib.image.nipl;

/**
 * Parameter object handed to the native graph. destroy drops what it holds.
 */
public abstract class NativeObject {
	public abstract void destroy();
}
