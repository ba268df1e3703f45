/*
 * Lists, creates, deletes, moves and copies files, turning failures into path-not-found,
 * illegal-path or no-permission exceptions. listFiles can follow Windows shell links and refuses
 * what it treats as a symbolic-link folder elsewhere. deletePath and cleanDirectory call each
 * other to remove a folder tree depth first. moveFile renames or, failing that, falls back to
 * copyFile followed by deleting the source.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.dev.CommonUtilLog;
import com.zalrelix.commonutil.io.base.IOExceptionEx;
import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.commonutil.system.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

//
// Utils for work with files system
//
public final class FileSystemUtil {

    private FileSystemUtil() {}

    /**
     * Shared by the whole package; createNewFolder uses it to make a new folder.
     */
    static final FileSystemView FSV = FileSystemView.getFileSystemView();

    public static final File[] listFiles( final File  file, final boolean followLink )
            throws java.io.IOException,
                    SecurityException,
                    NullPointerException
    {
        File dir = file;
        if(dir==null)
            throw new NullPointerException("folder");
        if( false ==  dir.exists() )
            throw new IOExceptionPathNotFound(dir);

        // On Windows a shell link to a folder is replaced by its target when links are followed.
        if( followLink && SystemInfo.getInfo().isWindows() ) {
            final ShellFolder sfDir = ( dir instanceof ShellFolder ) ? (ShellFolder)dir : ShellFolder.getShellFolder(dir);
            if( sfDir.isLink() )
                dir = sfDir.getLinkLocation();
        }

        if( false == dir.isDirectory() )
            throw new IOExceptionIllegalPath(dir, IOExceptionIllegalPath.Reason.NOT_A_DIRECTORY);

        // A ShellFolder for an ordinary file system path is swapped for a plain File with the same
        // path before listing.
        if ( dir instanceof ShellFolder && PathUtil.isCommonFile(dir) )
            dir = new File( dir.getPath() ); //reset ShellFolder

        // On non-Windows without followLink, a differing last name between absolute and canonical
        // path is taken as a symbolic link and refused. Example: /tmp/link resolving to /data/real
        // compares "link" with "real". Only the last name element is compared.
        if( SystemInfo.getInfo().isWindows() || followLink || dir.getAbsoluteFile().getName().equals(dir.getCanonicalFile().getName()) )
        {
            final File[] files = dir.listFiles();
            // File.listFiles returns null when the folder cannot be read, which is reported as
            // CANNOT_ACCESS_DIRECTORY.
            if( null == files ) {
                throw new IOExceptionNoPermission(dir,IOExceptionNoPermission.Reason.CANNOT_ACCESS_DIRECTORY);
            }
            return files;
        }
        else
            throw new IOExceptionIllegalPath(dir, IOExceptionIllegalPath.Reason.NOT_A_DIRECTORY); //symbolic link as the folder

    }//listFiles

    public static final File[] listFiles( final File  dir ) throws java.io.IOException, SecurityException, NullPointerException {
        return listFiles(dir,false);
    }


    public static final File createNewFolder( final File parent )
            throws java.io.IOException, NullPointerException, SecurityException
    {
        if(null==parent)
            throw new NullPointerException("parent");
        if( false == parent.exists() )
            throw new IOExceptionPathNotFound("parent folder",parent);
        // FileSystemView picks the new folder's name, so the caller finds it only through the
        // returned File.
        final File folderNew = FSV.createNewFolder( parent );
        // A null or non-existing result counts as a failure to create.
        if( false == ( null!=folderNew && folderNew.exists() ) )
            throw new IOExceptionNoPermission(folderNew,IOExceptionNoPermission.Reason.CANNOT_CREATE);
        return folderNew;
    }//createNewFolder


    //---------------------------------------
    public static void deletePath( final File path  )
            throws java.io.IOException, SecurityException
    {
        if( false == path.exists()  )
            throw new IOExceptionPathNotFound(path);
        // Folders are emptied first because File.delete removes only empty ones; a link is deleted
        // itself, leaving its target untouched.
        if ( path.isDirectory() && false == PathUtil.isLink(path) )
            cleanDirectory( path );
        if ( false == path.delete() )
            throw new IOExceptionNoPermission(path, IOExceptionNoPermission.Reason.CANNOT_DELETE);
    }//deletePath

    public static void cleanDirectory(final File dir)
            throws java.io.IOException, SecurityException
    {
        final File[] files = listFiles(dir);
        // Recurses through deletePath; the first failure stops the walk and leaves the remaining
        // entries in place.
        for(File f: files )
            deletePath(f);
     }//cleanDirectory

    //---------------------------------------
    public static void moveFile( File src, File dst ) throws IOException {
        if( src == null )
            throw new NullPointerException("srcFile");
        if( dst == null )
            throw new NullPointerException("destFile");
        if( src.exists() == false )
            throw new IOExceptionPathNotFound("Source does not exist", src );
        if( src.isDirectory() )
            throw new IOExceptionIllegalPath(src, IOExceptionIllegalPath.Reason.NOT_A_FILE );
        // Refuses to replace an existing destination.
        if( dst.exists() )
            throw new IOExceptionIllegalPath(dst, IOExceptionIllegalPath.Reason.ALREADY_EXISTS );

        // renameTo can fail, for example across file systems, so a copy plus delete of the source
        // follows.
        final boolean rc = src.renameTo(dst);
        if( false == rc ) {
            copyFile(src, dst);
            // If the source cannot be deleted after copying, both files remain and the exception
            // reports it.
            if( false == src.delete() )
                throw new IOExceptionNoPermission("Failed to delete original file '" + src + "' after copy to '" + dst + "'", dst, IOExceptionNoPermission.Reason.CANNOT_DELETE);
        }
    }//moveFile


    public static void moveFileToDirectory( File src, File destDir, boolean createDestDir ) throws IOException {
        if( src == null )
            throw new NullPointerException("srcFile");
        if( destDir == null )
            throw new NullPointerException("destDir");
        if ( false == destDir.exists() && createDestDir )
            destDir.mkdirs();
        if ( false == destDir.exists() )
                throw new IOExceptionPathNotFound("Destination doesn't exist and"
                        + "cannot be created", destDir);
        if ( false == destDir.isDirectory() )
            throw new IOExceptionIllegalPath(destDir, IOExceptionIllegalPath.Reason.NOT_A_DIRECTORY);

        // The file keeps its name in the target folder.
        moveFile( src, new File(destDir, src.getName()) );
    }//moveFileToDirectory


    public static void copyFile( File src, File dst ) throws IOException {
        copyFile( src, dst, true );
    }

    public static void copyFile( File src, File dst, boolean preserveDate ) throws IOException {
        if( src == null )
            throw new NullPointerException("srcFile");
        if( dst == null )
            throw new NullPointerException("destFile");
        if ( false == src.exists() )
            throw new IOExceptionPathNotFound( "Doesn't exists", src );
        if( src.isDirectory() )
            throw new IOExceptionIllegalPath(src, IOExceptionIllegalPath.Reason.NOT_A_FILE);
        // Canonical paths catch the same file reached by different paths; opening the destination
        // for output would truncate the source before it is read.
        if( src.getCanonicalPath().equals( dst.getCanonicalPath() ) )
            throw new IOExceptionIllegalPath(src, IOExceptionIllegalPath.Reason.SOURCE_AND_DESTINATION_SAME);

        final File parent = dst.getParentFile();
        if( null != parent ) {
            if( false == parent.exists() )
                if(false == parent.mkdirs()) //is absent or cannot be created
                    throw new IOExceptionNoPermission(dst,IOExceptionNoPermission.Reason.CANNOT_CREATE);
        }

        if( dst.exists() ){
            //Is dir or file ?
            if( dst.isDirectory() )
                throw new IOExceptionIllegalPath(dst, IOExceptionIllegalPath.Reason.NOT_A_FILE);
            //Is writable or not ?
            if ( false == dst.canWrite() )
                throw new IOExceptionNoPermission(dst, IOExceptionNoPermission.Reason.CANNOT_WRITE);
        }
        else
            if( false == dst.createNewFile()  ) // CANNOT_WRITE can be also
                throw new IOExceptionNoPermission(dst, IOExceptionNoPermission.Reason.CANNOT_CREATE);

        // Create io helper streams
        final FileInputStream  fis = new FileInputStream( src );
        // Nested try blocks close the output before the input, and each one is closed even if the
        // copy or the other close fails.
        try {
            final FileOutputStream fos = new FileOutputStream( dst );
            try {
                StreamUtil.copyStream(fis,fos);
            } finally {
                StreamUtil.close(fos);
            }
        } finally {
            StreamUtil.close(fis);
        }

        // A length mismatch after copying counts as an incomplete copy.
        if ( src.length() != dst.length() )
            throw new IOExceptionEx("Failed to copy full content from '" + src + "' to '" + dst + "'");

        // Failing to copy the timestamp is only logged, not thrown.
        if ( preserveDate && false == dst.setLastModified( src.lastModified() ) )
            CommonUtilLog.getLogger().traceWarn("File","Destination file lastModified not set to source file lastModified");
    }//copyFile

}//FileSystemUtil
