package qnext.external.services.lib.image.decoder;

/**
 * Told each time a loader is about to read its source.
 */
public interface LoadListener {
	public void onLoaderUse(ImageLoader loader);
}
