package com.zalrelix.media.audio.util;

import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Small interface to add a description to both FileFilter
 * and FilenameFilter.
 */
public interface DescribedFileFilter extends FilenameFilter, FileFilter {

    /**
     * One text describes the filter for both the File-based and the name-based accept methods.
     */
    String getDescription();
}
