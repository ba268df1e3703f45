/*
 * Stores byte items by string key in one record file named eim.cache in the given directory, which
 * open creates or reopens and close releases. Item access goes through getRecords, so use before
 * open or after close throws IllegalStateException, and every public item method is synchronized
 * on the cache. Keys are hashed into record keys. A hash cannot be turned back into its key, so
 * each record stores the original key as a writeUTF string before the item bytes, and getListKey
 * and deleteListItem read it back from there.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.storage.DBCall;
import com.zalrelix.eim.model.storage.HashedRecordFile;
import com.zalrelix.eim.model.storage.QueryParams;
import com.zalrelix.eim.util.Sha1Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Cache kept in one record file of a directory. Each record is filed under the SHA-1 of its key
 * (keys may be longer than a record key) and holds the key followed by the item bytes. At most
 * maxSize items are kept. A temporary cache deletes its file on close.
 */
public class EIMCacheFile implements EIMCache
{
    static final String FILE_NAME = "eim.cache";
    private static final EIMLogger LOG = EIMLogger.getInstance();

    private final File file;
    private final int maxSize;
    private final boolean temporary;
    /**
     * Null while the cache is closed; open sets it and close clears it.
     */
    private HashedRecordFile records = null;

    public EIMCacheFile(final File directory, final int maxSize, final boolean temporary)
    {
        if (null == directory) throw new NullPointerException("directory");
        if (maxSize <= 0) throw new IllegalArgumentException("maxSize: " + maxSize);
        this.file = new File(directory, FILE_NAME);
        this.maxSize = maxSize;
        this.temporary = temporary;
    }

    public synchronized void open() throws IOException
    {
        // Opening a cache that is already open does nothing.
        if (null != records)
        {
            return;
        }
        if (file.exists())
        {
            records = new HashedRecordFile(file, "rw");
        }
        else
        {
            // A new file gets maxSize capped at 64 as its constructor number, e.g. 64 for maxSize
            // 500 and 10 for maxSize 10.
            records = new HashedRecordFile(file, Math.min(maxSize, 64));
        }
    }

    public synchronized void close()
    {
        if (null == records)
        {
            return;
        }
        try
        {
            records.close();
        }
        catch (IOException ex)
        {
            LOG.traceWarnWithError(EIMLogger.LogModule.STORAGE_DB, "Cannot close cache " + file, ex);
        }
        // This is cleared even when closing failed, so a later open starts over. A temporary cache
        // then deletes its file.
        records = null;
        if (temporary && false == file.delete())
        {
            LOG.traceWarn(EIMLogger.LogModule.STORAGE_DB, "Cannot delete cache " + file);
        }
    }

    private HashedRecordFile getRecords()
    {
        if (null == records)
        {
            throw new IllegalStateException("Cache is not open: " + file);
        }
        return records;
    }

    private static String toRecordKey(final String key)
    {
        if (null == key) throw new NullPointerException("key");
        // A null key fails here, before any caller uses it.
        return Sha1Util.sha1HexOfText(key);
    }

    public synchronized void setItem(final String key, final byte[] data) throws EIMExceptionStorage
    {
        if (null == data) throw new NullPointerException("data");
        final String recordKey = toRecordKey(key);
        try
        {
            // The buffer has room for the data, the key and the two-byte length that writeUTF puts
            // first. A key with multi-byte characters only makes the buffer grow.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length + key.length() + 2);
            final DataOutputStream out = new DataOutputStream(buffer);
            // A key that encodes to more than 65535 bytes makes writeUTF throw, which is reported
            // as EIMExceptionStorage.
            out.writeUTF(key);
            out.write(data);
            final QueryParams record = new QueryParams(recordKey, buffer.toByteArray());
            final HashedRecordFile recs = getRecords();
            if (recs.containsKey(recordKey))
            {
                recs.update(record);
            }
            else
            {
                // The limit applies only to new keys. With maxSize 2 and two items stored, a third
                // key fails, but either stored key can still be replaced.
                if (recs.size() >= maxSize)
                {
                    throw new EIMExceptionStorage("Cache is full (" + maxSize + " items): " + file);
                }
                recs.put(record);
            }
        }
        catch (IOException ex)
        {
            throw new EIMExceptionStorage("Cannot store " + key, ex);
        }
        catch (DBCall ex)
        {
            throw new EIMExceptionStorage("Cannot store " + key, ex);
        }
    }

    /**
     * Splits a record into its key and its item bytes.
     */
    private static Object[] readRecord(final byte[] record) throws IOException
    {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        final String key = in.readUTF();
        // On a byte-array stream, available is the exact count left after the key, so the rest of
        // the record is the item.
        final byte[] data = new byte[in.available()];
        in.readFully(data);
        return new Object[] { key, data };
    }

    public synchronized byte[] getItem(final String key) throws EIMExceptionStorage, IOException
    {
        final String recordKey = toRecordKey(key);
        final HashedRecordFile recs = getRecords();
        // A missing item throws rather than returning null.
        if (false == recs.containsKey(recordKey))
        {
            throw new EIMExceptionStorage("No item: " + key);
        }
        try
        {
            return (byte[]) readRecord(recs.getRecord(recordKey).getData())[1];
        }
        catch (DBCall ex)
        {
            throw new EIMExceptionStorage("Cannot read " + key, ex);
        }
    }

    public synchronized boolean hasItem(final String key)
    {
        return getRecords().containsKey(toRecordKey(key));
    }

    public synchronized boolean deleteItem(final String key) throws IOException
    {
        final String recordKey = toRecordKey(key);
        final HashedRecordFile recs = getRecords();
        if (false == recs.containsKey(recordKey))
        {
            return false;
        }
        try
        {
            recs.remove(recordKey);
        }
        catch (DBCall ex)
        {
            // Record file failures are passed on as IOException, with the cause kept.
            throw new IOException("Cannot delete " + key, ex);
        }
        return true;
    }

    public synchronized void deleteListItem(final Pattern pattern)
    {
        if (null == pattern) throw new NullPointerException("pattern");
        try
        {
            // This iterates over a copied key array, so deleting records does not disturb the
            // enumeration. A failure stops the loop and is only logged, and items already deleted
            // stay deleted.
            for (final String key : getListKey())
            {
                if (pattern.matcher(key).matches())
                {
                    deleteItem(key);
                }
            }
        }
        catch (IOException ex)
        {
            LOG.traceWarnWithError(EIMLogger.LogModule.STORAGE_DB, "Cannot delete items " + pattern + " of " + file, ex);
        }
    }

    public synchronized String[] getListKey() throws IOException
    {
        final HashedRecordFile recs = getRecords();
        final List<String> keys = new ArrayList<String>(recs.size());
        final Enumeration<String> recordKeys = recs.keys();
        try
        {
            while (recordKeys.hasMoreElements())
            {
                // Each record is read in full just to recover its original key.
                keys.add((String) readRecord(recs.getRecord(recordKeys.nextElement()).getData())[0]);
            }
        }
        catch (DBCall ex)
        {
            throw new IOException("Cannot list " + file, ex);
        }
        return keys.toArray(new String[keys.size()]);
    }

    @Override
    public String toString()
    {
        return "Cache " + file + " max " + maxSize + (temporary ? " temporary" : "");
    }
}
