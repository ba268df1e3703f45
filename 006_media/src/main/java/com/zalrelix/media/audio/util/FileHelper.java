/*
 * Answers three questions about files: whether a file is a shortcut or link, whether a path can be
 * browsed into, and where a fresh temporary file can be created. Shortcut detection depends on
 * PlatformInfo: on Windows it matches only name suffixes, case-insensitively, and elsewhere it
 * asks ShellFolder. isTraversableFile builds on that result, refusing Windows shortcuts before it
 * consults a lazily created FileSystemView. Failures in either check are logged through
 * AudioLogger and reported as false. createTempFile picks a writable directory, falling back
 * through a fixed list, then tries random five-digit names until one can be created.
 */
package com.zalrelix.media.audio.util;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

/**
 * Methods to determine special file types/links.
 */
public class FileHelper {

    /**
     * Fixed when the class loads; on Windows, the only platform that uses suffix matching, this
     * lets .LNK match as well as .lnk.
     */
    private final static transient boolean ignoreCase =
            PlatformInfo.isWindowsOs();
    private final static String[] SHORTCUT_EXTENSIONS = {".lnk", ".pif", ".url"};
    private final static int SHORTCUT_MIN_LENGTH = 4;

    /**
     * Check, if the given String ends with any of the suffixes 
     * in the array, optionally ignoring case.
     * 
     * @return index of suffix, or -1
     */
    private static final int indexOfSuffix(
            String str,
            String[] suffixes,
            boolean ignoreCase) {
        // Compares the tail of str with each suffix in array order and returns the first match.
        // Suffixes longer than str are skipped, so regionMatches never gets a negative offset.
        // Example: C:\a\b.LNK with ignoreCase true matches index 0.
        final int strLen = str.length();
        for (int i = 0; i < suffixes.length; i++) {
            String suffix = suffixes[i];
            final int suffixLen = suffix.length();
            if (suffixLen <= strLen &&
                    true == str.regionMatches(
                    ignoreCase,
                    strLen - suffixLen,
                    suffix, 0, suffixLen)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Check for shortcut/alias files and folders.
     * On Windows only the file name suffix is checked,
     * elsewhere ShellFolder is asked.
     */
    public static final boolean isShortcut(File file) {
        if (PlatformInfo.isWindows()) {
            String path = file.getPath();
            // Paths no longer than SHORTCUT_MIN_LENGTH are never shortcuts, so a bare .lnk name
            // with nothing before it is rejected.
            if (path.length() <= SHORTCUT_MIN_LENGTH) {
                return false;
            } else if (-1 != indexOfSuffix(
                    path,
                    SHORTCUT_EXTENSIONS,
                    ignoreCase)) {
                return true;
            } else {
                return false;
            }
        } else {
            try {
                // A file that does not exist is reported as no link, without asking ShellFolder.
                if (false == file.exists()) {
                    return false;
                }
                return ShellFolder.getShellFolder(file).isLink();
            } catch (SecurityException e) {
                AudioLogger.traceWarn("Util", e.getMessage(), false);
            } catch (Exception e) {
                // An interruption anywhere in the cause chain gets a short message instead of a
                // full stack trace; both cases fall through to false.
                if (true == PlatformInfo.isInterruption(e)) {
                    AudioLogger.traceWarn(
                            "Util",
                            "Interrupted during FileUtil.isLink()",
                            false);
                } else {
                    AudioLogger.traceWarn("Util", e);
                }
            }
        }
        return false;
    }

    /**
     * Created the first time isTraversableFile needs it and reused by later calls.
     */
    private static FileSystemView fileSystemView;

    /**
     * Determine, if "it is possible to traverse the pathname."
     * 
     * @see javax.swing.filechooser.FileSystemView#isTraversable(File) 
     */
    public static final boolean isTraversableFile(File file) {
        boolean ret = false;
        try {
            // Windows shortcuts are reported as not traversable without consulting the file system
            // view.
            if (true == PlatformInfo.isWindows() &&
                    true == isShortcut(file)) {
                ret = false;
            } else {
                if (null == fileSystemView) {
                    fileSystemView = FileSystemView.getFileSystemView();
                }
                ret = fileSystemView.isTraversable(file);
            }
        } catch (SecurityException e) {
            AudioLogger.traceWarn("Util", e.getMessage(), false);
        } catch (Exception e) {
            if (true == PlatformInfo.isInterruption(e)) {
                AudioLogger.traceWarn(
                        "Util",
                        "Interrupted during FileUtil.isTraversable()",
                        false);
            } else {
                AudioLogger.traceWarn("Util", e);
            }
        }
        return ret;
    }

    /** 
     * Creates an empty temporary file and returns it.
     * If the given directory is not writable, a fallback
     * directory is used.
     * 
     * @param prefix - Prefix string used in the file name (return value)
     * @param dir - Path of an existing directory
     * @return File - Temporary file
     */
    public static File createTempFile(String prefix, File dir)
            throws java.io.IOException {
        // A null prefix becomes empty, so the name is just the digits plus .tmp.
        if (prefix == null) {
            prefix = "";
        }
        String directory = null;
        if (dir != null) {
            // When dir is not a directory, its parent directory is used instead.
            if (dir.isDirectory()) {
                directory = dir.getAbsolutePath();
            } else {
                directory = new File(dir.getAbsolutePath()).getParent();
            }
        }

        // When dir is null or not writable, the fallbacks are tried in order: tmp and var/tmp
        // under the root, then temp and windows/temp under c:, then the root itself, then the
        // working directory. Each path is built with the file.separator property, and the first
        // one that exists and is writable is used.
        if (dir == null || ((dir != null) && (!isWritableDirectory(directory)))) {
            String fs = System.getProperty("file.separator");

            if (isWritableDirectory(fs + "tmp")) {
                directory = fs + "tmp";
            } else if (isWritableDirectory(fs + "var" + fs + "tmp")) {
                directory = fs + "var" + fs + "tmp";
            } else if (isWritableDirectory("c" + ":" + fs + "temp")) {
                directory = "c" + ":" + fs + "temp";
            } else if (isWritableDirectory("c" + ":" + fs + "windows" + fs +
                    "temp")) {
                directory = "c" + ":" + fs + "windows" + fs + "temp";
            } else if (isWritableDirectory(fs)) {
                directory = fs;
            } else if (isWritableDirectory(".")) {
                directory = ".";
            } else {
                throw new IOException(
                        "Could not find directory for temporary file"
                );
            }
        }

        Random randomGenerator = new Random();
        int rand;
        File file = null;

        // Find a non existing filename
        do {
            // Masking the sign bit keeps rand non-negative, so the modulo and offset give 10000 to
            // 99999. For example, 123456 becomes 33456 plus 10000, that is 43456, which with the
            // prefix snd gives snd43456.tmp.
            rand = randomGenerator.nextInt() & 0x7fffffff;
            rand = (rand % 90000) + 10000;
            // createNewFile creates the file atomically and returns false if the file already
            // exists, in which case the loop draws a new number.
            file = new File(directory, prefix + Integer.toString(rand) + ".tmp");
        } while (!file.createNewFile());

        return file;
    }

    /**
     * Requires both an existing directory and write permission; a missing path gives false.
     */
    private static boolean isWritableDirectory(String path) {
        File f = new File(path);
        if (f.isDirectory() && f.canWrite()) {
            return true;
        }
        return false;
    }
}
