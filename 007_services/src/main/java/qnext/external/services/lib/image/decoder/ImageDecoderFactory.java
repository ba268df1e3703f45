package qnext.external.services.lib.image.decoder;

import qnext.external.services.lib.image.ImageLoadException;

/**
 * Opens single image files as loaders, as ImageDecoder does, without keeping them: the caller
 * uses the loader once and lets it go.
 */
public class ImageDecoderFactory
{
	/**
	 * The loader of the file, opened (its size read).
	 *
	 * @throws ImageLoadException where the file can't be read as an image
	 */
	public AbstractImageLoader createLoader(String path) throws ImageLoadException
	{
		AbstractImageLoader loader = ImageDecoder.createLoader(path);
		ImageDecoder.open(loader);
		return loader;
	}
}
