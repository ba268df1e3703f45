package com.zalrelix.commonutil.io.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

//File filter usable both as java.io FilenameFilter and FileFilter
public interface IFileFilter extends FilenameFilter, FileFilter {

    /**
     * Human-readable name of the filter; FileFilterPattern also shows it in toString().
     */
    public String getDescription();

    //FilenameFilter
    @Override
    public boolean accept(File dir, String name);

    //FileFilter
    @Override
    public boolean accept(File pathName);

}//IFileFilter
