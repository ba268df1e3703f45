/*
 * Keeps an in-memory Hashtable from key to record header that mirrors the slot table stored by
 * RecordFile, so lookups, size and membership are answered without reading the file. Constructors
 * taking a reserve size start a fresh file with an empty map. Those taking a mode open an existing
 * file and rebuild the map from each stored slot. insertEntry and removeEntry update the file
 * through the superclass first and the map afterwards, and close drops the map.
 */
package com.zalrelix.eim.model.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class HashedRecordFile extends RecordFile 
{


    protected Hashtable<String, RecordHeaderNg> headers;

    public HashedRecordFile( File file, int reserveSize) throws IOException
    {
        super(file, reserveSize);
        this.headers = new Hashtable<String, RecordHeaderNg>(reserveSize);
    }

    public HashedRecordFile( RandomAccessFile file, int reserveSize) throws IOException
    {
        super(file, reserveSize);
        this.headers = new Hashtable<String, RecordHeaderNg>(reserveSize);
    }

    public HashedRecordFile( String path, int reserveSize) throws IOException
    {
        super(path, reserveSize);
        this.headers = new Hashtable<String, RecordHeaderNg>(reserveSize);
    }

    public HashedRecordFile( File file, String mode) throws IOException
    {
        super(file, mode);
        loadIndex();
    }


    public HashedRecordFile( String path, String mode) throws IOException, DBCall
    {
        super(path, mode);
        loadIndex();
    }

    private void loadIndex() throws IOException
    {
        // The count at offset 0 says how many slots are filled; each slot's key and header are
        // read and tagged with their slot index, which writeHeader later uses to find where to
        // write.
        int count = readCount();
        headers = new Hashtable<String, RecordHeaderNg>(count);
        for(int i = 0; i < count; i++)
        {
            String key = readKey(i);
            RecordHeaderNg header = readHeader(i);
            header.setIndex(i);
            headers.put(key, header);
        }
    }

    @Override
    public synchronized Enumeration<String> keys()    {  return headers.keys();    }

    public synchronized String[] listKeys() 
    {
        Set<String> keys = headers.keySet();
        return keys.toArray(new String[keys.size()]);
    }


    @Override
    public synchronized int size()    {  return headers.size();     }


    @Override
    public synchronized boolean containsKey(String key)  { return headers.containsKey(key); }


    @Override
    protected RecordHeaderNg findHeader( String key) throws DBCall 
    {
        RecordHeaderNg header = headers.get(key);
        if (header ==null)
            throw new DBCall("Key not found: " + key);    
        return header;
    }


    @Override
    protected RecordHeaderNg claimHeader(  String key, int length) throws DBCall, IOException 
    {
        RecordHeaderNg header = null;
        Enumeration<RecordHeaderNg> he = headers.elements();
        while (he.hasMoreElements()) 
        {
            RecordHeaderNg h = he.nextElement();
            h.capacity();
            if (length <= h.capacity()) 
            {
                header = h.copy();
                writeHeader(h);
                break;
            }
        }
        // When the scan picks no header, space is appended: with a 2000-byte file and length 100,
        // the header covers offset 2000 with capacity 100 and the file grows to 2100.
        if (header == null) 
         {    // extend file
            long offset = fileLength();
            setFileLength(offset + length);
            header = new RecordHeaderNg(offset, length);
        }
        return header;    
    }


    @Override
    protected RecordHeaderNg headerAt( long offset) throws DBCall
    {
        // Linear scan for the header whose range, offset up to offset+capacity-1, contains the
        // given offset; returns null when no header covers it.
        Enumeration<RecordHeaderNg> he = headers.elements();
        while (he.hasMoreElements()) 
        {
            RecordHeaderNg h = he.nextElement();
            if (offset >= h.offset && offset < h.offset + h.capacity)
                return h;
        }
        return null;    
    }

    @Override
    public synchronized void close() throws IOException 
    {
        try {
            super.close();
        } finally {
            headers.clear();
            headers = null;
        }    
    }


    @Override
    protected void insertEntry(  String key, RecordHeaderNg header, int index) throws IOException, DBCall
    {
    	// Super writes the slot and sets the header's index before the map sees the entry.
    	super.insertEntry(key, header, index);
    	headers.put(key, header);
    }
    
    
    @Override
    protected void removeEntry(  String key, RecordHeaderNg header, int count) throws IOException, DBCall
    { 
    	// The map is changed only after super, because super's move of the last slot looks that
    	// slot's key up through findHeader.
    	super.removeEntry(key, header, count);
    	headers.remove(key);
    }

}
