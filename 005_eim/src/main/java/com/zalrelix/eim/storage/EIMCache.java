package com.zalrelix.eim.storage;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Store of byte items by string key, such as the pictures of the users.
 */
public interface EIMCache
{
    void open() throws IOException;

    void close();

    void setItem(String key, byte[] data) throws EIMExceptionStorage;

    /**
     * @throws EIMExceptionStorage if there is no item of the key
     */
    byte[] getItem(String key) throws EIMExceptionStorage, IOException;

    boolean hasItem(String key);

    /**
     * @return false if there was no item of the key
     */
    boolean deleteItem(String key) throws IOException;

    /**
     * Deletes every item whose key matches the pattern.
     */
    void deleteListItem(Pattern pattern);

    String[] getListKey() throws IOException;
}
