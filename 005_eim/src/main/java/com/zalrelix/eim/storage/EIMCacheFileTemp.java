/*
 * Creates a file cache in a fresh temporary directory, which is marked for deletion at JVM exit
 * and deleted again on close after the parent cache has closed.
 */
package com.zalrelix.eim.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File cache in a new temporary directory, deleted with its file when closed.
 */
public final class EIMCacheFileTemp extends EIMCacheFile
{
    private final File directory;

    private EIMCacheFileTemp(final File directory, final int maxSize)
    {
        super(directory, maxSize, true);
        this.directory = directory;
    }

    public static EIMCache createCache(final int maxSize) throws IOException
    {
        final File directory = Files.createTempDirectory("eimcache").toFile();
        directory.deleteOnExit();
        return new EIMCacheFileTemp(directory, maxSize);
    }

    @Override
    public synchronized void close()
    {
        super.close();
        // The returned flag is ignored, and File.delete fails if the directory still holds files.
        directory.delete();
    }
}
