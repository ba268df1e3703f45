package com.zalrelix.eim.model.storage;

/**
 * Error of a record file: a missing or existing key, a key or record that does not fit.
 */
public class DBCall extends Exception
{
    public DBCall( String message)
    {
        super(message);
    }
}
