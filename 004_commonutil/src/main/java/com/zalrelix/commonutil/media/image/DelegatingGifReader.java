/*
 * Wraps another ImageReader and forwards each call to it, turning unchecked failures during
 * decoding into IIOException. The reading methods let IndexOutOfBoundsException through unchanged,
 * because ImageReader reports a bad imageIndex from the caller that way; any other
 * RuntimeException is treated as broken data. setInput and reset act on both this reader's own
 * state and the delegate's, so the base class and the delegate see the same source.
 */
package com.zalrelix.commonutil.media.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

/**
 * GIF reader handing on to the GIF reader of the JRE. Broken GIF data can make that reader fail
 * with runtime exceptions; they come out of this one as IIOException, the failure ImageIOUtil
 * handles for a bad image.
 */
final class DelegatingGifReader extends ImageReader
{
    /**
     * Reader that does the actual decoding; this reader owns it and releases it in dispose.
     */
    private final ImageReader delegate;

    DelegatingGifReader(ImageReaderSpi provider, ImageReader delegate)
    {
        super(provider);
        this.delegate = delegate;
    }

    private static IIOException broken(RuntimeException ex)
    {
        return new IIOException("Broken GIF data: " + ex, ex);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata)
    {
        // Keeps the base class's input fields in step with the delegate, so getInput and the base
        // checks see the same source.
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        delegate.setInput(input, seekForwardOnly, ignoreMetadata);
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException
    {
        try { return delegate.getNumImages(allowSearch); }
        catch (RuntimeException ex) { throw broken(ex); }
    }

    @Override
    public int getWidth(int imageIndex) throws IOException
    {
        // A bad imageIndex is the caller's error and passes as it is; only other runtime failures
        // count as broken data.
        try { return delegate.getWidth(imageIndex); }
        catch (IndexOutOfBoundsException ex) { throw ex; }
        catch (RuntimeException ex) { throw broken(ex); }
    }

    @Override
    public int getHeight(int imageIndex) throws IOException
    {
        try { return delegate.getHeight(imageIndex); }
        catch (IndexOutOfBoundsException ex) { throw ex; }
        catch (RuntimeException ex) { throw broken(ex); }
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException
    {
        try { return delegate.getImageTypes(imageIndex); }
        catch (IndexOutOfBoundsException ex) { throw ex; }
        catch (RuntimeException ex) { throw broken(ex); }
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException
    {
        try { return delegate.getStreamMetadata(); }
        catch (RuntimeException ex) { throw broken(ex); }
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException
    {
        try { return delegate.getImageMetadata(imageIndex); }
        catch (IndexOutOfBoundsException ex) { throw ex; }
        catch (RuntimeException ex) { throw broken(ex); }
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException
    {
        // ArrayIndexOutOfBoundsException extends IndexOutOfBoundsException, so it must be caught
        // first: an array overrun inside the decoder means broken data, not a bad index.
        // IllegalArgumentException, such as one caused by a bad param, is left to the caller.
        try { return delegate.read(imageIndex, param); }
        catch (ArrayIndexOutOfBoundsException ex) { throw broken(ex); }
        catch (IndexOutOfBoundsException ex) { throw ex; }
        catch (IllegalArgumentException ex) { throw ex; }
        catch (RuntimeException ex) { throw broken(ex); }
    }

    @Override
    public ImageReadParam getDefaultReadParam()
    {
        // Decodes nothing, so nothing to convert.
        return delegate.getDefaultReadParam();
    }

    @Override
    public void abort()
    {
        delegate.abort();
    }

    @Override
    public void reset()
    {
        // Clears this reader's own input and listeners as well as the delegate's.
        super.reset();
        delegate.reset();
    }

    @Override
    public void dispose()
    {
        delegate.dispose();
    }
}
