package com.zalrelix.commonutil.media.image;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * Provider of a GIF writer, registered by ImageIOUtil when ImageIO lists no GIF writer. It hands
 * on to a GIF writer provider registered later (by a plug-in on the class path); without one it
 * encodes nothing.
 */
final class DelegatingGifWriterSpi extends ImageWriterSpi
{
    private static final String[] NAMES = { "gif", "GIF" };
    private static final String[] SUFFIXES = { "gif" };
    private static final String[] MIME_TYPES = { "image/gif" };

    DelegatingGifWriterSpi()
    {
        super("Zalrelix", "1.0", NAMES, SUFFIXES, MIME_TYPES,
            ImageWriter.class.getName(), new Class<?>[] { ImageOutputStream.class }, null,
            true, null, null, null, null,
            true, null, null, null, null);
    }

    /** The first other registered GIF writer provider, or null. */
    private static ImageWriterSpi findDelegate()
    {
        final Iterator<ImageWriterSpi> iter = IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class, true);
        while (iter.hasNext())
        {
            final ImageWriterSpi spi = iter.next();
            if (spi instanceof DelegatingGifWriterSpi)    continue;
            for (final String name : spi.getFormatNames())
            {
                if ("gif".equalsIgnoreCase(name))    return spi;
            }
        }
        return null;
    }

    @Override
    public boolean canEncodeImage(ImageTypeSpecifier type)
    {
        final ImageWriterSpi delegate = findDelegate();
        return null != delegate && delegate.canEncodeImage(type);
    }

    @Override
    public ImageWriter createWriterInstance(Object extension) throws IOException
    {
        final ImageWriterSpi delegate = findDelegate();
        if (null == delegate)    throw new IOException("No GIF writer in this JRE");
        return delegate.createWriterInstance(extension);
    }

    @Override
    public String getDescription(Locale locale)
    {
        return "GIF writer";
    }
}
