/*
 * Declares GIF support by name, suffix and MIME type, takes only ImageInputStream input, and
 * creates readers that wrap a fresh reader from the first other GIF provider in the default
 * IIORegistry. canDecodeInput checks the six-byte header and also requires such a provider to
 * exist, so ImageIO does not choose this provider when createReaderInstance would fail.
 */
package com.zalrelix.commonutil.media.image;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Provider of the GIF reader DelegatingGifReader. Its readers hand on to the GIF reader of the JRE; without one it
 * decodes nothing.
 */
final class DelegatingGifReaderSpi extends ImageReaderSpi
{
    private static final String[] NAMES = { "gif", "GIF" };
    private static final String[] SUFFIXES = { "gif" };
    private static final String[] MIME_TYPES = { "image/gif" };

    DelegatingGifReaderSpi()
    {
        // Vendor, version, names, suffixes and MIME types, then the reader class, ImageInputStream
        // as the only input type, no writer providers, and the standard stream and image metadata
        // formats with no native or extra ones.
        super("Zalrelix", "1.0", NAMES, SUFFIXES, MIME_TYPES,
            DelegatingGifReader.class.getName(), new Class<?>[] { ImageInputStream.class }, null,
            true, null, null, null, null,
            true, null, null, null, null);
    }

    /** The first other registered GIF reader provider, or null. */
    static ImageReaderSpi findDelegate()
    {
        final Iterator<ImageReaderSpi> iter = IIORegistry.getDefaultInstance().getServiceProviders(ImageReaderSpi.class, true);
        while (iter.hasNext())
        {
            final ImageReaderSpi spi = iter.next();
            // Skipping this class keeps the search from returning itself, which would make the
            // wrapper wrap itself.
            if (spi instanceof DelegatingGifReaderSpi)    continue;
            for (final String name : spi.getFormatNames())
            {
                if ("gif".equalsIgnoreCase(name))    return spi;
            }
        }
        return null;
    }

    /** True for input starting with "GIF87a" or "GIF89a". */
    @Override
    public boolean canDecodeInput(Object source) throws IOException
    {
        if (false == (source instanceof ImageInputStream))    return false;

        final ImageInputStream stream = (ImageInputStream) source;
        final byte[] header = new byte[6];
        // mark and reset put the stream back where it was, so the next provider ImageIO asks reads
        // from the same position; the finally also runs on the EOF return.
        stream.mark();
        try
        {
            stream.readFully(header);
        }
        catch (java.io.EOFException ex)
        {
            // Fewer than six bytes cannot hold a GIF header.
            return false;
        }
        finally
        {
            stream.reset();
        }
        return header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8'
            && (header[4] == '7' || header[4] == '9') && header[5] == 'a'
            && null != findDelegate();
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException
    {
        final ImageReaderSpi delegate = findDelegate();
        if (null == delegate)    throw new IOException("No GIF reader in this JRE");
        // The delegate's reader gets the same extension object this call was given.
        return new DelegatingGifReader(this, delegate.createReaderInstance(extension));
    }

    @Override
    public String getDescription(Locale locale)
    {
        return "GIF reader";
    }
}
