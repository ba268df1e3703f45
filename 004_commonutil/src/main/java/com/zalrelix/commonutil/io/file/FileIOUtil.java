/*
 * Reads and writes whole files as bytes or as text, and opens file streams after checking the path
 * first. The read paths load the full content into memory, and the text reader uses the seekable
 * FileInputStreamEx to skip a UTF-8 byte order mark. openInputStream and openOutputStream throw
 * specific path and permission exceptions instead of a bare stream error, and writeFileFull uses
 * openOutputStream.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.io.stream.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

// Util  for work with files
public final class FileIOUtil {

    private FileIOUtil() {}

    private static final byte UTF8_BOM[] = { (byte)0xEF, (byte)0xBB, (byte)0xBF };

    public static byte[] readFileFull( File file )  throws IOException {
        FileInputStream fis = null;
        try {
            // The whole file goes into one byte array, whose size is an int.
            if(file.length()> Integer.MAX_VALUE  )
                throw new IOException("Too big file " + file );
            try {
                fis = new FileInputStream (file);
            } catch( FileNotFoundException ex ) {
                throw new IOExceptionPathNotFound(ex, file);
            }

            final int len = (int)file.length();
            final byte[] buffer = new byte[len];
            int off = 0;
            // A single read may return fewer bytes than asked, so it loops until the buffer is
            // full; a file that shrinks during reading hits -1 and fails with the reached offset.
            while( off<len ) {
                final int cb = len-off;
                final int cbRead = fis.read(buffer, off, cb);
                if(cbRead==-1)
                    throw new IOException("Unexpected end on " + off );
                else
                    off+=cbRead;
            }//for
            return buffer;
        }
        finally {
            StreamUtil.close(fis);
        }
    }//readFileFull

    public static void writeFileFull( byte[] bytes, File file ) throws IOException {
        FileOutputStream fos = null;
        try{
            // Overwrites the file and, through openOutputStream, creates missing parent folders
            // first.
            fos = openOutputStream(file);
            fos.write( bytes );
            fos.flush();
        }
        finally {
            StreamUtil.close(fos);
        }
    }//writeFileFull


    public static String readFileFullStr( File file, String srcEncoding ) throws IOException {

        FileInputStreamEx fis = null;
        try {
            fis = new FileInputStreamEx(file);

            // A read of -1 at end of file casts to byte 0xFF, which matches no BOM byte, so short
            // or empty files take the seek-back branch.
            if (    UTF8_BOM[0] == (byte) fis.read()
                 && UTF8_BOM[1] == (byte) fis.read()
                 && UTF8_BOM[2] == (byte) fis.read() ) {
                // The stream is left just after the three BOM bytes, so the mark is not copied
                // into the text.
                srcEncoding = "UTF-8";
            }
            else
                fis.setSeek(0, FileInputStreamEx.TYPE_START);
            final StringWriter sw = new StringWriter();
            CopyUtil.copy(fis, sw, srcEncoding);
            return sw.toString();
        }
        finally {
            StreamUtil.close(fis);
        }
    }//readFileFullStr


    public static String readFileFullStr( File file ) throws IOException {
        // Passes a null encoding, so unless a BOM is found the decoding choice is left to
        // CopyUtil.copy.
        return readFileFullStr(file,null);
    }


    public static final void writeFileFullStr(
            final String str,
            final File file,
            final boolean append,
            final String dstEncoding) throws IOException
    {
        if(null==str)
            throw new NullPointerException("str");
        if(null==file)
            throw new NullPointerException("file");
        // Opens the stream directly, without the checks or parent creation done by
        // openOutputStream.
        FileOutputStream os = new FileOutputStream(file,append);
        try {
            OutputStreamWriter  osw = new OutputStreamWriter(os,dstEncoding);
            osw.write(str);
            // The writer may still hold encoded bytes, so it is flushed before the underlying
            // stream is closed.
            osw.flush();
        }
        finally {
            StreamUtil.close(os);
        }
    }//writeFileFullStr



    //-------------------------------------------------------

    public static FileInputStream openInputStream( final File file ) throws IOException {
        // Checks run in this order so a caller learns whether the path is missing, a directory or
        // unreadable.
        if( false == file.exists() )
            throw new IOExceptionPathNotFound(file);
        if ( file.isDirectory() )
            throw new IOExceptionIllegalPath(file, IOExceptionIllegalPath.Reason.NOT_A_FILE  );
        if ( false == file.canRead() )
            throw new IOExceptionNoPermission(file, IOExceptionNoPermission.Reason.CANNOT_READ);
        return new FileInputStream(file);
    }//openInputStream


    public static FileOutputStream openOutputStream( final File file ) throws IOException {
        if( file.exists() ) {
            if( file.isDirectory() )
                throw new IOExceptionIllegalPath(file, IOExceptionIllegalPath.Reason.NOT_A_FILE);
            if ( false == file.canWrite() )
                throw new IOExceptionNoPermission(file, IOExceptionNoPermission.Reason.CANNOT_WRITE);
        }
        else {
            final File parent = file.getParentFile();
            // A missing parent folder is created; failing that gives CANNOT_CREATE for the parent.
            if ( null != parent )
                if ( false == parent.exists() && false == parent.mkdirs() )
                    throw new IOExceptionNoPermission(parent, IOExceptionNoPermission.Reason.CANNOT_CREATE);
        }
        // An existing file is truncated.
        return new FileOutputStream(file);
    }//openOutputStream

}//FileIOUtil
