package qnext.external.services.lib.image.decoder;

import java.util.Iterator;
import java.util.LinkedList;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.format.ImageFormat;

/**
 * Opens image files as loaders: JPEG files go to the native engine, other formats are read through
 * ImageIO. It keeps at most MAX_OPEN loaders open; using one more releases the least recently used,
 * and a released loader opens its file again when it is next used.
 */
public class ImageDecoder implements LoadListener
{
	public static final int MAX_OPEN = 4;

	/** Open loaders, least recently used first. */
	private final LinkedList openLoaders = new LinkedList();
	private boolean disposed = false;

	/**
	 * Opens the file and reads its size.
	 */
	public AbstractImageLoader openLoader(String path) throws ImageLoadException
	{
		AbstractImageLoader loader = createLoader(path);
		synchronized (this)
		{
			if (disposed)
				throw new ImageLoadException(path);
		}
		open(loader);
		loader.setListener(this);
		releaseAll(use(loader));
		return loader;
	}

	/**
	 * The loader of the file, as openLoader gives it.
	 */
	public AbstractImageLoader decode(String path) throws ImageLoadException
	{
		return openLoader(path);
	}

	static AbstractImageLoader createLoader(String path)
	{
		if (ImageFormat.JPEG == ImageFormat.fromPath(path))
			return new NativeEngineLoader(path);
		return new NativeImageIoLoader(path);
	}

	static void open(AbstractImageLoader loader) throws ImageLoadException
	{
		try
		{
			loader.ensureLoaded();
		}
		catch (ImageLoadException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			DebugLog.log("ImageDecoder: " + e.getMessage() + " " + loader.getSourcePath(), DebugLog.LogLevel.WARNING, false);
			throw new ImageLoadException(loader.getSourcePath());
		}
	}

	/**
	 * Marks the loader most recently used; returns the loaders to release. They are released
	 * outside this decoder's lock, since a loader calls onLoaderUse while it holds its own.
	 */
	private synchronized LinkedList use(AbstractImageLoader loader)
	{
		LinkedList released = new LinkedList();
		if (disposed)
		{
			released.add(loader);
			return released;
		}
		openLoaders.remove(loader);
		openLoaders.addLast(loader);
		while (openLoaders.size() > MAX_OPEN)
			released.add(openLoaders.removeFirst());
		return released;
	}

	private static void releaseAll(LinkedList loaders)
	{
		for (Iterator i = loaders.iterator(); i.hasNext();)
			((AbstractImageLoader) i.next()).release();
	}

	/**
	 * A loader is about to read: a released one opens its file again. If that fails, the read that
	 * follows fails on the closed file.
	 */
	public void onLoaderUse(ImageLoader imageLoader)
	{
		AbstractImageLoader loader = (AbstractImageLoader) imageLoader;
		final LinkedList released;
		synchronized (this)
		{
			if (disposed)
				return;
			if (false == loader.isLoaded())
			{
				try
				{
					open(loader);
				}
				catch (ImageLoadException e)
				{
					return;
				}
			}
			released = use(loader);
		}
		released.remove(loader);
		if (released.isEmpty())
			return;
		// The caller holds its own lock, and a released loader's lock may be held by a thread that
		// waits for the caller's: they are released on a thread of their own.
		Thread releaser = new Thread("Image loader release")
		{
			public void run()
			{
				releaseAll(released);
			}
		};
		releaser.setDaemon(true);
		releaser.start();
	}

	/**
	 * Releases every open loader; later opens fail.
	 */
	public void dispose()
	{
		LinkedList released;
		synchronized (this)
		{
			disposed = true;
			released = new LinkedList(openLoaders);
			openLoaders.clear();
		}
		releaseAll(released);
	}
}
