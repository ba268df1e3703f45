/*
 * Exposes a file opened read-only through RandomAccessFile as an InputStream that can seek, skip
 * and jump back to a mark. The reading, skipping and seeking methods are synchronized because they
 * share the file pointer of the one RandomAccessFile. skip and reset move that pointer through
 * setSeek or seek, so the mark needs no buffer and ignores readLimit.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.CommonUtilLog;
import com.zalrelix.commonutil.io.base.ISeek;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

//
// Input stream over a random access file, with seek and mark support
//
public class FileInputStreamEx extends InputStream implements ISeek {

    private static final String MODE = "r";
    private static final int NO_MARK = -1;

    /**
     * Kept only for toString.
     */
    private final File file;
    private final RandomAccessFile randomAccessFile;
    /**
     * Starts at 0, so reset without a prior mark goes back to the start of the file.
     */
    private long markPosition = 0;

    public FileInputStreamEx(String name) throws IOExceptionPathNotFound {
        this( new File(name) );
    }

    public FileInputStreamEx(File file) throws IOExceptionPathNotFound {
        try {
            randomAccessFile = new RandomAccessFile( this.file = file, MODE);
        }
        catch( FileNotFoundException ex ) {
            throw new IOExceptionPathNotFound(ex, file);
        }
    }

    //----------------------------------------------------------

    @Override
    public synchronized int read(byte[] buff, int off, int len) throws IOException {
        return randomAccessFile.read(buff, off, len);
    }

    @Override
    public synchronized int read(byte[] buff) throws IOException {
        if (buff == null)
            throw new NullPointerException();
        return randomAccessFile.read(buff);
    }

    @Override
    public synchronized int read() throws IOException {
        return randomAccessFile.read();
    }

    @Override
    public synchronized int available() throws IOException {
        final long passed = randomAccessFile.length() - randomAccessFile.getFilePointer();
        // Bytes left from the pointer to the end, capped at Integer.MAX_VALUE.
        return  ( passed > Integer.MAX_VALUE ) ?  Integer.MAX_VALUE : (int)passed;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        if( n<= 0 )
            return 0;
        final long pointer = randomAccessFile.getFilePointer();
        setSeek(n,TYPE_CURRENT);
        // setSeek stops at the end of file, so this is the distance actually moved: length 100,
        // pointer 90, skip(20) returns 10.
        return randomAccessFile.getFilePointer()-pointer;
    }

    @Override
   public boolean markSupported() {
       return true;
   }

    @Override
   public synchronized void mark(int readLimit) {
       try {
           markPosition = randomAccessFile.getFilePointer();
       }
       catch( IOException ex ) {
           // A failed mark makes the next reset throw rather than jump to an old position.
           markPosition=NO_MARK;
           CommonUtilLog.getLogger().traceWarn("File","mark cannotbe set",ex);
       }
   }//mark

    @Override
   public synchronized void reset() throws IOException {
       if(markPosition==NO_MARK)
           throw new IOException("INVALID marker");
       randomAccessFile.seek(markPosition);
   }

    @Override
    public synchronized void close() throws IOException {
        randomAccessFile.close();
    }

    //-----------------------------------------------

    @Override
    public String toString() {
        // The bracketed pos is the mark position, not the current pointer.
        return DbgEx.toString(this) + " "+ file + "[pos=" + markPosition + "]";
    }

    //-----------------------------------------------------------

    @Override
    public synchronized long getSeek() throws IOException {
        return randomAccessFile.getFilePointer();
    }

    @Override
    public synchronized void setSeek(final long pos, final int seekType) throws IllegalArgumentException, java.io.IOException {
        // Every type takes a non-negative offset, so TYPE_CURRENT only moves forward and TYPE_END
        // counts back from the end.
        if( pos < 0 )
            throw new IOException("negative pos");
        final long lenFile = randomAccessFile.length();

        switch( seekType ) {
            case TYPE_CURRENT:
            {
                final long posNew = randomAccessFile.getFilePointer() + pos;
                // Clamped to the file length, so a large offset stops at the end.
                if( posNew < lenFile  )
                    randomAccessFile.seek( posNew );
                else
                    randomAccessFile.seek( lenFile );
            }
            break;

            case TYPE_END:
                // pos bytes before the end: length 100, pos 30 seeks to 70; pos 150 seeks to 0.
                if ( pos<lenFile )
                    randomAccessFile.seek( lenFile - pos );
                else
                    randomAccessFile.seek( 0 );
                break;

            case TYPE_START:
                // Positions past the end are clamped to the file length.
                if( pos<=lenFile )
                    randomAccessFile.seek( pos );
                else
                    randomAccessFile.seek( lenFile );
            break;

            default:
            throw new IllegalArgumentException("invalid type");
        }
    }//setSeek

}//FileInputStreamEx
