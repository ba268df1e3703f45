package com.zalrelix.eim.storage;

import com.zalrelix.eim.dev.EIMLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * JDBC helpers of the executors: quiet closing and the SQL literal form of statement values.
 */
final class JdbcUtil
{
    private JdbcUtil()
    {
    }

    static void closeResultSet(final ResultSet resultSet)
    {
        if (null != resultSet)
        {
            try
            {
                resultSet.close();
            }
            catch (SQLException ex)
            {
                EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.STORAGE_DB, "Cannot close result set: " + ex);
            }
        }
    }

    static void closeQuietly(final Statement statement)
    {
        if (null != statement)
        {
            try
            {
                statement.close();
            }
            catch (SQLException ex)
            {
                EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.STORAGE_DB, "Cannot close statement: " + ex);
            }
        }
    }

    static void closeQuietly(final Connection connection)
    {
        if (null != connection)
        {
            try
            {
                connection.close();
            }
            catch (SQLException ex)
            {
                EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.STORAGE_DB, "Cannot close connection: " + ex);
            }
        }
    }

    /**
     * SQL text of a value put in a query: NULL, a number or boolean as is, a date as a timestamp
     * literal, anything else as a quoted string with its quotes doubled. A detail set gives its
     * column list, a detail map its "column = value" assignments.
     */
    static String formatValue(final Object value)
    {
        if (null == value)
        {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean)
        {
            return value.toString();
        }
        if (value instanceof Date)
        {
            return "TIMESTAMP '" + new Timestamp(((Date) value).getTime()) + '\'';
        }
        if (value instanceof DetailSet)
        {
            final StringBuilder result = new StringBuilder();
            for (final String name : ((DetailSet) value).getValues())
            {
                if (result.length() > 0)
                {
                    result.append(", ");
                }
                result.append(name);
            }
            return result.toString();
        }
        if (value instanceof DetailMap)
        {
            final StringBuilder result = new StringBuilder();
            final Iterator<Map.Entry<String, Object>> it = ((DetailMap) value).getValues().entrySet().iterator();
            while (it.hasNext())
            {
                final Map.Entry<String, Object> entry = it.next();
                result.append(entry.getKey()).append(" = ").append(formatValue(entry.getValue()));
                if (it.hasNext())
                {
                    result.append(", ");
                }
            }
            return result.toString();
        }
        return '\'' + value.toString().replace("'", "''") + '\'';
    }
}
