package com.zalrelix.eim.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database of a persistent storage provider: "hsqldb" keeps it in a local HSQLDB file, "mysql"
 * uses a MySQL server.
 */
final class DbDriver
{
	static final String UID_HSQLDB = "hsqldb";
	static final String UID_MYSQL = "mysql";

	private final String uidDriver;
	private final EIMDBExecutorImpl executor;

	private DbDriver(final String uidDriver, final EIMDBExecutorImpl executor)
	{
		this.uidDriver = uidDriver;
		this.executor = executor;
	}

	/**
	 * @param uidDriver "hsqldb" or "mysql", in any case
	 * @param database the database file for HSQLDB, the host/database part of the URL for MySQL
	 * @throws IllegalArgumentException for another driver
	 */
	static DbDriver create(final String uidDriver, final String database, final String user,
		final String password)
	{
		final EIMDBExecutorImpl executor;
		if (UID_HSQLDB.equalsIgnoreCase(uidDriver))
		{
			if (null == database)
			{
				throw new NullPointerException("database");
			}
			executor = new HsqldbExecutor(new File(database), user, password);
		}
		else if (UID_MYSQL.equalsIgnoreCase(uidDriver))
		{
			executor = new EIMDBExecutorMysql(
				new ConnectionDataSource(EIMDBExecutorMysql.createUrl(database, user, password)), true);
		}
		else
		{
			throw new IllegalArgumentException("Invalid DB driver: " + uidDriver);
		}
		return new DbDriver(uidDriver.toLowerCase(), executor);
	}

	EIMDBExecutorImpl getExecutor()
	{
		return executor;
	}

	/**
	 * Opens a connection once, so an unreachable or locked database fails here. A database
	 * without the storage's tables gets them and their routines.
	 */
	void connect() throws SQLException
	{
		Connection connection = executor.getConnection();
		boolean hasTables;
		try
		{
			ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[] { "TABLE" });
			hasTables = false;
			while (tables.next() && false == hasTables)
			{
				hasTables = "eim_owner".equalsIgnoreCase(tables.getString("TABLE_NAME"));
			}
			tables.close();
		}
		finally
		{
			JdbcUtil.closeQuietly(connection);
		}
		if (false == hasTables)
		{
			executor.executeListQuery(TempStorageProvider.QUERIES_CREATE);
		}
	}

	/**
	 * A HSQLDB file database is shut down so its files are written and released; a server
	 * database holds nothing between calls.
	 */
	void disconnect()
	{
		if (UID_HSQLDB.equals(uidDriver))
		{
			Connection connection = null;
			Statement statement = null;
			try
			{
				connection = executor.getConnection();
				statement = connection.createStatement();
				statement.execute("SHUTDOWN");
			}
			catch (SQLException ex)
			{
				EIMDBExecutor.LOG.warning(EIMDBExecutor.LOC, "Cannot shut down " + this + ": " + ex);
			}
			finally
			{
				JdbcUtil.closeQuietly(statement);
				JdbcUtil.closeQuietly(connection);
			}
		}
	}

	@Override
	public String toString()
	{
		return uidDriver + " " + executor.getDataSource();
	}
}
