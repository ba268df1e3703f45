/*
 * Locates native library files and loads them through one lazily created shared instance. A
 * library's file is its platform-mapped name inside the given directory, made absolute.
 * updateLibrary() looks for a file at the same path plus a suffix. If that file exists, the older
 * of it and the current library is deleted, and when the pending file is the newer or the only one
 * it is renamed onto the library path. loadLibrary() then loads whatever file sits at that path.
 */
package com.zalrelix.media.audio.util.nativeloader;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

import java.io.File;

/**
 * Class/Component responsible for loading Native Libraries
 *
 */
public class NativeLibraryLoader
{
    // Constants/Definitions
    private static final boolean verbose = false;
    public static final int STATUS_OK = 0;
    public static final int STATUS_UPDATED = 1;
    public static final int STATUS_FAILED = -1;
    public static final String PENDING_SUFFIX = ".pending";

    // Fields
    private static NativeLibraryLoader instance = null;

    // Constructor part
    private NativeLibraryLoader()
    {
        // Empty
    }

    /**
     * Synchronized so that concurrent first calls share one instance instead of each creating its
     * own.
     */
    public static final synchronized NativeLibraryLoader getInstance()
    {
        if(null == instance)
        {
            instance = new NativeLibraryLoader();
        }

        return instance;
    }

    // Mainstream public methods
    public void loadLibrary(String path, String name) throws SecurityException, UnsatisfiedLinkError
    {
        // Throws UnsatisfiedLinkError if the file cannot be loaded; NativeLibrary.load catches
        // that as a Throwable.
        System.load(getLibraryPath(path, name));

        return;
    }

    /**
     * Returns STATUS_OK when there is no pending file or the library file is newer, STATUS_UPDATED
     * after a successful rename, and STATUS_FAILED if the rename returns false or throws.
     */
    public int updateLibrary(String path, String name, String suffix)
    {
        int status = STATUS_OK;

        String libPath = getLibraryPath(path, name);
        String pendingLibPath = libPath + suffix;
        File pendingLibFile = new File(pendingLibPath);

        try
        {
            if(true == pendingLibFile.exists())
            {
                File libFile = new File(libPath);
                boolean replaceLibFile = true;

                if(true == libFile.exists())
                {
                    File oldFile = null;

                    // Equal timestamps go to the else branch, so the pending file wins a tie and
                    // replaces the library.
                    if(libFile.lastModified() > pendingLibFile.lastModified())
                    {
                        /**
                         * When the existing library file is newer than
                         * the pending one, the pending file is deleted instead.
                         */
                        oldFile = pendingLibFile;
                        replaceLibFile = false;
                    }
                    else
                    {
                        oldFile = libFile;
                    }

                    try
                    {
                        oldFile.delete();
                    }
                    catch(Exception e)
                    {
                        AudioLogger.traceWarn("Native", e);
                    }
                }

                if(true == replaceLibFile)
                {
                    try
                    {
                        // rename pending to target instead
                        if(true == pendingLibFile.renameTo(libFile))
                        {
                            status = STATUS_UPDATED;
                        }
                        else
                        {
                            status = STATUS_FAILED;
                        }
                    }
                    catch(Exception e)
                    {
                        status = STATUS_FAILED;

                        AudioLogger.traceWarn("Native", e);
                    }
                }
            }
        }
        catch(Exception e)
        {
            status = STATUS_FAILED;

            AudioLogger.traceErr("Native", e);
        }

        if(STATUS_FAILED == status)
        {
            AudioLogger.traceErr("Native", "Cannot Update Properly Native Library: " + libPath + "; from path: " + path + " and name: " + name, true);
        }

        return status;
    }

    // Support private methods
    protected String getLibraryPath(String path, String name)
    {
        // Adds the platform prefix and extension; for example, the name audio becomes libaudio.so
        // on Linux or audio.dll on Windows.
        String mapLibName = System.mapLibraryName(name);

        String ans = (new File(path, mapLibName)).getAbsolutePath();

        return ans;
    }
}
