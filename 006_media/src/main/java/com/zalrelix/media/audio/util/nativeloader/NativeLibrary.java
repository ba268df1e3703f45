/*
 * Represents one native library, found by a directory and a base name, and records whether it has
 * been loaded. load() asks the shared NativeLibraryLoader to swap in a pending replacement file,
 * loads the library, then calls initNative(). Only a zero result marks the library loaded; any
 * Throwable is logged and leaves it unloaded. Every read and write of the loaded flag goes through
 * a method synchronized on the instance.
 */
package com.zalrelix.media.audio.util.nativeloader;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

/**
 * Common class representing the Native Library.
 *
 */
public class NativeLibrary
{
    // Fields
    private boolean loaded;
    private String path;
    private String name;

    // Constructor
    public NativeLibrary(String path, String name)
    {
        this.loaded = false;
        this.path = path;
        this.name = name;
    }

    // Mainstream Public methods
    public final synchronized boolean load()
    {
        try
        {
            if(true == loaded)
            {
                AudioLogger.traceInfo("Native", "Native module is already loaded: " + this);
                return true;
            }

            // Runs before loading so that a waiting replacement becomes the file that is loaded
            // next.
            NativeLibraryLoader.getInstance().updateLibrary(path, name, NativeLibraryLoader.PENDING_SUFFIX);
            NativeLibraryLoader.getInstance().loadLibrary(path, name);

            int status = initNative();

            if(0 != status)
            {
                throw new Exception("Cannot init static in Native code " + status);
            }

            loaded = true;
        }
        catch(Throwable e)
        {
            loaded = false;
            AudioLogger.traceErr("Native", "Cannot Load Native Library: " + this + " because of: " + e.toString(), false);
            AudioLogger.traceWarn("Native", e);
        }

        return loaded;
    }

    public final synchronized boolean isLoaded()
    {
        return loaded;
    }

    public final synchronized void unload()
    {
        if(true == loaded)
        {
            loaded = false;
        }
    }

    public String toString()
    {
        return "Path: " + path + "; Name: " + name;
    }

    // Private/Protected support methods
    protected int initNative()
    {
        // Hook run after the library is loaded; any non-zero result makes load() fail, and this
        // default returns 0.
        return 0;
    }
}
