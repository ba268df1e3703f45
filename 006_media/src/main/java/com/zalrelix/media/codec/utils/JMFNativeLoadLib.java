package com.zalrelix.media.codec.utils;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.util.nativeloader.NativeLibraryLoader;

import java.io.File;

/**
 * Loads the native libraries of the JMF extensions from the java.library.path, moving a pending
 * update of a library into place first.
 */
public final class JMFNativeLoadLib {

    private static final JMFNativeLoadLib LOADER = new JMFNativeLoadLib();

    private JMFNativeLoadLib() {
    }

    public static JMFNativeLoadLib getLoader() {
        return LOADER;
    }

    /**
     * @param name the library name without platform prefix and extension, e.g. "jmdshow"
     * @return true if the library was found and loaded; false on a machine without it
     */
    public boolean updateAndLoadLibrary(String name) {
        final NativeLibraryLoader loader = NativeLibraryLoader.getInstance();
        final String[] dirs = System.getProperty("java.library.path", "").split(File.pathSeparator);
        for (int i = 0; i < dirs.length; i++) {
            final File lib = new File(dirs[i], System.mapLibraryName(name));
            final File pending = new File(lib.getPath() + NativeLibraryLoader.PENDING_SUFFIX);
            if (lib.exists() || pending.exists()) {
                loader.updateLibrary(dirs[i], name, NativeLibraryLoader.PENDING_SUFFIX);
                try {
                    loader.loadLibrary(dirs[i], name);
                    return true;
                } catch (Throwable t) {
                    AudioLogger.traceErr("Native", "Cannot load native library " + lib, t);
                    return false;
                }
            }
        }
        AudioLogger.traceWarn("Native", "Native library " + name + " is not installed", false);
        return false;
    }
}
