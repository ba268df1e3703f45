package com.zalrelix.eim.storage;

/**
 * An update statement changed no row.
 */
public class NoDataUpdatedException extends Exception
{
    public NoDataUpdatedException(String message)
    {
        super(message);
    }
}
