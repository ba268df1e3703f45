/*
 * DataSource over DriverManager for one fixed URL. Every getConnection call opens a fresh
 * connection, so the caller owns it and must close it, and nothing is pooled or reused.
 */
package com.zalrelix.eim.storage;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Data source opening a new JDBC connection to one URL on each request.
 */
public class ConnectionDataSource implements DataSource
{
    private final String url;
    private PrintWriter logWriter = null;

    public ConnectionDataSource(final String url)
    {
        // A null URL is refused here, so toString and getConnection can rely on it.
        if (null == url)
        {
            throw new NullPointerException("url");
        }
        this.url = url;
    }

    public Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(url);
    }

    public Connection getConnection(final String user, final String password) throws SQLException
    {
        return DriverManager.getConnection(url, user, password);
    }

    public PrintWriter getLogWriter()
    {
        return logWriter;
    }

    public void setLogWriter(final PrintWriter out)
    {
        this.logWriter = out;
    }

    public void setLoginTimeout(final int seconds)
    {
        // DriverManager's login timeout is shared by the whole JVM, so this changes it for every
        // DriverManager connection. getLoginTimeout reads that shared value.
        DriverManager.setLoginTimeout(seconds);
    }

    public int getLoginTimeout()
    {
        return DriverManager.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("No parent logger");
    }

    public <T> T unwrap(final Class<T> iface) throws SQLException
    {
        // This only unwraps to a type the object already is; it wraps no other object.
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface);
    }

    public boolean isWrapperFor(final Class<?> iface)
    {
        return iface.isInstance(this);
    }

    @Override
    public String toString()
    {
        // The URL may carry the password, so only its part before the first ';' is shown.
        final int pos = url.indexOf(';');
        // Example: "db;password=p" is shown as "db", and a URL without ';' is shown whole.
        return (pos < 0) ? url : url.substring(0, pos);
    }
}
