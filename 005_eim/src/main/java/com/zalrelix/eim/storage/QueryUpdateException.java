package com.zalrelix.eim.storage;

/**
 * Raised by the executor when the update query it ran changed no row; the message is the query.
 */
public class QueryUpdateException extends NoDataUpdatedException
{
    public QueryUpdateException(String query)
    {
        super("No data updated by: " + query);
    }
}
