/*
 * Stores variable-length records keyed by string in one random-access file. The file starts with a
 * 16-byte header holding the entry count at offset 0 and the end of the slot area at offset 4. A
 * table of 80-byte slots follows, each a 64-byte key area then a record header, and record data
 * lives at or after dataEnd. put reserves a slot, claims space from the subclass and writes data
 * before recording the entry; remove hands freed space to a neighbouring record and compacts the
 * slot table.
 */
package com.zalrelix.eim.model.storage;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

abstract public class RecordFile  implements Closeable
{


    private RandomAccessFile file;

    /**
     * Offset where the slot table ends and record data may begin; persisted at POINTER_OFFSET and
     * advanced by reserve.
     */
    protected long dataEnd;

    /**
     * Bytes before the first slot: the 4-byte count and the 8-byte dataEnd both fit within it.
     */
    protected final static int HEADER_SIZE = 16;
    protected final static int PREFIX_SIZE = 16;
    protected final static int KEY_SIZE = 64;
    protected final static int RECORD_SIZE = 80;  // key slot followed by the record header
    protected final static long COUNT_OFFSET = 0;
    protected final static long POINTER_OFFSET = 4;


	protected RecordFile( String path, int reserveSize) throws IOException
    {
        this(new File(path), reserveSize);
    }

    protected RecordFile( File file, int reserveSize) throws IOException
    {
        this.file = new RandomAccessFile(file, "rw");
        initialize(reserveSize);
    }

    protected RecordFile( String path, String mode) throws IOException, DBCall
    {
        this(new File(path), mode);
    }

    protected RecordFile( File file, String mode) throws IOException
    {
        if (!file.exists())
            throw new FileNotFoundException("Database not found: " + file.getAbsolutePath());
        this.file = new RandomAccessFile(file, mode);
        // If dataEnd can't be read, the file is closed before the exception propagates.
        try {
            this.dataEnd = readDataEnd();
        } catch (IOException e) {
            this.file.close();
            throw e;
        }
    }
	
    protected RecordFile( RandomAccessFile file) throws IOException
    {
        this.file = file;
        this.dataEnd = readDataEnd();
    }

    protected RecordFile( RandomAccessFile file, int reserveSize) throws IOException
    {
        this.file = file;
        initialize(reserveSize);
    }

	/**
	 * Fresh layout with room for reserveSize slots and no data, e.g. reserveSize 10 gives dataEnd
	 * 16 + 80*10 = 816 and a file 816 bytes long.
	 */
	protected void initialize(int reserveSize) throws IOException
    {
        this.dataEnd = slotOffset(reserveSize);
        setFileLength(this.dataEnd);
        writeCount(0);
        writeDataEnd(this.dataEnd);
    }

    abstract public Enumeration keys();

    abstract public int size();

    abstract public boolean containsKey( String key);

    abstract protected RecordHeaderNg findHeader(  String key) throws DBCall;

    abstract protected RecordHeaderNg claimHeader( String key, int length) throws DBCall, IOException;

    abstract protected RecordHeaderNg headerAt( long offset) throws DBCall;

    protected long fileLength() throws IOException {    return this.file.length(); }

    protected void setFileLength( long len) throws IOException { this.file.setLength(len);    }

    protected int readCount() throws IOException
    {    this.file.seek(COUNT_OFFSET);    return this.file.readInt(); }

    protected void writeCount( int count) throws IOException
    {    this.file.seek(COUNT_OFFSET);    this.file.writeInt(count);        }

    protected long readDataEnd() throws IOException
    {   this.file.seek(POINTER_OFFSET);    return this.file.readLong();    }

    protected void writeDataEnd( long pointer) throws IOException
    {   this.file.seek(POINTER_OFFSET);    this.file.writeLong(pointer);    }

    /**
     * Example: slot 2 starts at 16 + 80*2 = 176, and its record header, from dataOffset, at 240.
     */
    protected long slotOffset( int index) { return HEADER_SIZE + RECORD_SIZE * index; }

    long dataOffset( int index) { return slotOffset(index) + KEY_SIZE;    }

    String readKey( int index) throws IOException
    {   this.file.seek(slotOffset(index));    return this.file.readUTF(); }

    RecordHeaderNg readHeader( int index) throws IOException
    {    this.file.seek(dataOffset(index));    return RecordHeaderNg.read(this.file); }

    protected void writeHeader( RecordHeaderNg header) throws IOException
    {   this.file.seek(dataOffset(header.index));   header.write(this.file); }

    protected void insertEntry(  String key, RecordHeaderNg header, int index) throws IOException, DBCall
    {    // write key, header and index
            RecordBuffer buffer = new RecordBuffer(KEY_SIZE);
            new DataOutputStream(buffer).writeUTF(key);
            // writeUTF adds a two-byte length prefix, so the encoded key plus those two bytes must
            // fit the 64-byte key area; longer keys are rejected before anything is written.
            if (buffer.size() > KEY_SIZE)
                throw new DBCall("Key is larger than permitted size of " + KEY_SIZE + " bytes");
            this.file.seek(slotOffset(index));  buffer.writeTo(this.file);
            this.file.seek(dataOffset(index)); header.write(this.file);
            header.setIndex(index);

            // increment count at the end of operation
            writeCount(index + 1);    }

    // update structures after header was deleted
    protected void removeEntry(  String key, RecordHeaderNg header, int count) throws IOException, DBCall
    { // replace removed entry with last one
            // Keeps the slot table dense: unless the removed entry is the last one, the last
            // slot's key and header are copied into the freed slot, then the count drops by one.
            if (header.index != count - 1)
            {    // copy last record to new place
                String lastKey = readKey( count - 1);
                RecordHeaderNg lastHeader = findHeader(lastKey);
                lastHeader.setIndex(header.index);          // finally change index for this header
                this.file.seek(slotOffset(lastHeader.index));   // move both key
                this.file.writeUTF(lastKey);                // and header
                this.file.seek(dataOffset(lastHeader.index));// targets
                lastHeader.write(this.file);
            }
            // update count in file
            writeCount(count - 1);    }

    /**
     * Create new key/value pair in the database.
     * @param query
     * @throws DBCall
     * @throws IOException
     */
    public synchronized void put( QueryParams query) throws DBCall, IOException 
    {
    	String key=query.getKey();
    	
        // Duplicate keys are rejected before any space is reserved or claimed.
        if (containsKey(key))
            throw new DBCall("Key exists: " + key);

        // Room for one more slot is made before claiming data space, since reserve may move the
        // record sitting at dataEnd.
        reserve(size() + 1);

        int length = query.size();
        RecordHeaderNg header = claimHeader(key, length);
        writeRecord(header, query);
        // The new entry takes index size(), the first free slot; the count is written last, inside
        // insertEntry.
        insertEntry(key, header, size());    }

    /**
     * Update record for specified key.
     * @param params
     * @throws DBCall
     * @throws IOException
     */
    public synchronized void update(QueryParams params) throws DBCall, IOException 
    {

        // A record that outgrows its capacity is removed and put again, which may give it a new
        // offset and slot; otherwise it is rewritten in place and its header saved with the new
        // length.
        RecordHeaderNg header = findHeader(params.getKey());
        // check if record fits in existing slot
        if (params.size() > header.capacity)     {   // remove existing record
        												// and create new one
            remove(params.getKey());
            put( params);
        }
        else       	{ 	// add record to existing slot
            writeRecord(header, params);
            writeHeader(header);            }

    }

    public synchronized QueryUpdateException getRecord(String key) throws DBCall, IOException
    {
		return new QueryUpdateException(key, readBytes(key));
    	
    }

	public synchronized int getRecordSize(String key) throws DBCall 
	{
		return findHeader(key).length;
    }

	protected byte[] readBytes(String key) throws IOException, DBCall 
    {
        return readData(findHeader(key));
    }

    protected byte[] readData(RecordHeaderNg header) throws IOException
    {
        // Only length bytes are read, not the whole capacity, so spare space after the record is
        // ignored.
        byte[] data = new byte[header.length];
        this.file.seek(header.offset);
        this.file.readFully(data);
        return data;
    }

    protected void writeRecord(RecordHeaderNg header, QueryParams query) throws IOException, DBCall 
    {
        // Capacity is the room owned by the record; length tracks how much of it is in use.
        if (query.size() > header.capacity)
            throw new DBCall("Record data does not fit");

        header.length = query.size();
        file.seek(header.offset);
        query.write(file);
    }

    protected void writeData(RecordHeaderNg header, byte[] data) throws IOException, DBCall 
    {
        if (data.length > header.capacity)
            throw new DBCall("Record data does not fit");

        header.length = data.length;
        file.seek(header.offset);
        file.write(data, 0, data.length);
    }

    public synchronized void remove( String key) throws DBCall, IOException 
    {
        RecordHeaderNg header = findHeader(key);
        int count = size();

        // Space freed at the very end of the file is returned by truncating it.
        if (fileLength() == header.offset + header.capacity) // align with end of file
        {	setFileLength(header.offset);    }
        else 
        {
            // Otherwise the record covering the byte just before this one absorbs the freed
            // capacity, e.g. a previous record at 900 with capacity 50 and a removed one at 950
            // with capacity 30 gives the previous one capacity 80.
            RecordHeaderNg prevHeader = headerAt(header.offset - 1);
            if (prevHeader != null)
            {
                prevHeader.capacity += header.capacity;
                writeHeader(prevHeader);            } 
            else 
            {
                // With no previous record, the following record's data is moved down to the freed
                // offset and that record takes over both capacities.
                RecordHeaderNg nextHeader = headerAt(header.offset + header.capacity);
                byte[] data = readData(nextHeader);
                nextHeader.offset = header.offset;
                nextHeader.capacity += header.capacity;
                writeData(nextHeader, data);
                writeHeader(nextHeader);            
            }        
        }

        // Slot bookkeeping runs last, once the data area is settled, using the count taken before
        // removal.
        removeEntry(key, header, count);    }

    // aligns data after reserved entries table
    protected void reserve( int count) throws DBCall, IOException 
    {

        // Ensures slots for count entries end at or before dataEnd. An empty file shorter than the
        // table is simply extended. Otherwise, while the table is too large, the record starting
        // at dataEnd is moved to the end of the file with its capacity trimmed to its length.
        // Example: with dataEnd 816 and count 11 the table needs 896, so records at the front are
        // moved until dataEnd reaches 896.
        int used = size();
        long offset = slotOffset(count);
        if (offset > fileLength() && used == 0) 
        {   // create file
            setFileLength(offset);
            dataEnd = offset;
            writeDataEnd(dataEnd);
            return; // nothing to do
        }
        while (offset > dataEnd)     {   // move data to the end
            RecordHeaderNg header = headerAt(dataEnd);
            byte[] data = readData(header);
            header.offset = fileLength();
            int capacity = header.capacity;
            header.capacity = data.length;
            setFileLength(header.offset + data.length);
            writeData(header, data);
            writeHeader(header);
            // dataEnd advances by the old capacity, not the trimmed one, because that whole span
            // is now free at the front.
            dataEnd += capacity;        
            writeDataEnd(dataEnd);    
        }
    }

    public synchronized void close() throws IOException 
    {
        try {
            // file is nulled even if close throws, so later I/O through this instance fails.
            file.close();
        } finally {
            file = null;
        }
    }



}
