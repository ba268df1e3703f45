package com.zalrelix.commonutil.io.file;

import java.io.File;
import java.nio.file.Files;

import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

//
// Utils for file paths and names
//
public final class PathUtil {

    private PathUtil() {}

    /**
     * The text after the last '.' of the file name, "" when the name has none: "lib/a.jar" gives
     * "jar".
     */
    public static final String getExtension( final File file ) {
        final String name = file.getName();
        final int p = name.lastIndexOf('.');
        return ( p < 0 ) ? "" : name.substring(p + 1);
    }//getExtension

    /**
     * False for a virtual shell object (such as "My Computer") that is not a path of the file
     * system; true for every plain File.
     */
    public static final boolean isCommonFile( final File file ) {
        if( file instanceof ShellFolder )
            return ((ShellFolder)file).isFileSystem();
        return true;
    }//isCommonFile

    /**
     * A symbolic link, or a shell link (Windows shortcut) when the file is a ShellFolder.
     */
    public static final boolean isLink( final File file ) {
        if( file instanceof ShellFolder && ((ShellFolder)file).isLink() )
            return true;
        try {
            return Files.isSymbolicLink( file.toPath() );
        } catch( Exception ex ) {
            return false; // not a valid path
        }
    }//isLink

    /**
     * A folder that can be opened in a file chooser: a directory or a traversable shell folder.
     */
    public static final boolean isTraversable( final File file ) {
        final Boolean traversable = FileSystemView.getFileSystemView().isTraversable(file);
        return null != traversable && traversable.booleanValue();
    }//isTraversable

}//PathUtil
