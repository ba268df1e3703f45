/*
 * Integer codes carried by NativeImageException.getStatus; SUCCESS is 0 and each error has its own
 * distinct value.
 */
package qnext.external.services.lib.image.nipl;

/**
 * Status codes of the image graph.
 */
public interface StatusCode {
	public static final int SUCCESS = 0;
	public static final int ERROR_NO_INPUT = 1;
	public static final int ERROR_READ = 2;
	public static final int ERROR_FORMAT = 3;
	public static final int ERROR_PARAMS = 4;
	public static final int ERROR_WRITE = 5;
}
