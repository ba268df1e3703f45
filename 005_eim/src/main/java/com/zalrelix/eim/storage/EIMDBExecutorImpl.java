/*
 * Runs the program's SQL against a DataSource and turns each result into a Java value. SQL text is
 * looked up by a unique id: getQuery checks an optional cache, then loadQuery reads
 * "<pathQuery>/<uid>.sql" from a folder that getQueryFolder resolves once, or else from classpath
 * resources. Plain statements go through executeStatement, which hands any ResultSet to a
 * ResultSetHandler. Stored procedures go through executeProcedureCall, which registers the status
 * out-parameters, executes, and lets readProcedureResult decode them by ResultType. Each execution
 * borrows its own connection, closes it in a finally block, and reports its timing to the shared
 * EIMMonitor when monitoring or detailed tracing is on.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.io.file.FileIOUtil;
import com.zalrelix.commonutil.io.file.PathUtil;
import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMMonitor;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * The abstract operations of EIMDBExecutor are implemented here over JDBC; subclasses can change
 * where query text comes from (getStreamQuery) and how it is adjusted (fixQuery).
 */
public class EIMDBExecutorImpl extends EIMDBExecutor
{
	// Type of operation to read the result 
        //
	private static enum ResultType
	{
		/**
		 * isFunction marks the types that are read from the "_result_data" out-parameter. Those
		 * are only the scalar rows, String through Date, each paired with the java.sql.Types code
		 * used to register it.
		 */
		Empty          ( false, null                , NO_RESULT_TYPE  ),
		String         ( true , String.class        , Types.VARCHAR   ),
		Boolean        ( true , Boolean.class       , Types.BOOLEAN   ),
		Integer        ( true , Integer.class       , Types.INTEGER   ),
		Long           ( true,  Long.class          , Types.BIGINT    ),
		/**
		 * Date is the one type that readProcedureResult accepts in both the PROCEDURE branch and
		 * the function branch, and in both it reads the "_result_data" timestamp.
		 */
		Date           ( true,  Date.class          , Types.TIMESTAMP ),
		
		/**
		 * The collection types are built from the procedure's ResultSet, so getSqlType throws for
		 * them. They work only with StatementType.PROCEDURE.
		 */
		SetString      ( false, Set.class           , NO_RESULT_TYPE  ),
		MapStringString( false, Map.class           , NO_RESULT_TYPE  ),
		MapStringObject( false, Map.class           , NO_RESULT_TYPE  ),
		ListEIMClientIdent( false, List.class       , NO_RESULT_TYPE  ),
		;
		private final boolean isFunction;
		private final Class   javaClass;
		private final int     sqlType;
		
		private ResultType( boolean isFunction, Class javaClass, int sqlType )
		{
			this.isFunction = isFunction;
			this.javaClass  = javaClass;
			this.sqlType    = sqlType;
		}

		/**
		 * Throws only for Empty, whose class is null. readProcedureResult calls this only when the
		 * result is non-null, and Empty always yields null, so that call never throws.
		 */
		public Class getJavaClass()
		{
			if ( null == javaClass )
				throw new IllegalStateException( "Cannot use class of result type " + this );
			return javaClass;
		}
	
		/**
		 * Called by registerOutParameters, and only for PROCEDURE_AS_FUNCTION statements. For
		 * example, Long gives Types.BIGINT, while SetString throws before the statement is
		 * executed.
		 */
		public int getSqlType()
		{
			if ( isFunction )
				return sqlType;
			throw new IllegalArgumentException( "Invalid return type: " + this );
		}
	}

	/**
	 * This sentinel is stored for the non-function types but never reaches JDBC, because
	 * getSqlType throws for those types.
	 */
	private static final int NO_RESULT_TYPE  = Integer.MIN_VALUE;
	private static final EIMMonitor monitor = EIMMonitor.getInstance();
	private final DataSource dataSource;
	private final String pathQuery;                              // Location to read SQL queries
	/**
	 * Set once by the first getQueryFolder call and never reset, so the folder choice is fixed for
	 * this instance's lifetime. The same object also serves as the lock for that choice.
	 */
	private final AtomicBoolean loaded = new AtomicBoolean(false);
	/**
	 * Stays null when SQL must come from classpath resources: no folder was configured, the code
	 * runs from a jar, or the configured path is not a directory.
	 */
	private File queryFolder = null;      // Used if defined
	/**
	 * Null when caching is disabled. The values are the text as getQuery first stored it, after
	 * fixQuery if that call asked for it.
	 */
	private final Map<String,String> queryCache;                 // SQL query behind unique identifier

	//--------------------------------------------------------------------------------------------
	
	public EIMDBExecutorImpl( DataSource dataSource, String pathQuery, boolean cacheEnabled )
	{
		super();
		// Both are required up front, because every query lookup and every execution uses them.
		if ( null == dataSource )
			throw new NullPointerException( "dataSource" );
		if ( null == pathQuery )
			throw new NullPointerException( "pathQuery" );
		
		this.dataSource = dataSource;
		this.pathQuery = pathQuery;
		// A synchronized map, because several threads may execute queries through one executor.
		this.queryCache = (cacheEnabled) ? Collections.synchronizedMap(new HashMap<String,String>()) : null;
		if (toTRACE) LOG.trace(LOC, "Created DB " + this );
	}
	
	@Override
	public String toString()
	{
		return DbgEx.toString( this, 1 ) + ", dataSource: " + dataSource;
	}
	
	public final DataSource getDataSource()
	{
		return dataSource;
	}
	
	//-----------------------------------------------------------------------------
	// Connection
	//-----------------------------------------------------------------------------

	/**
	 * Get a connection from the data source
         */   
        
	protected final Connection getConnection() throws SQLException,
                                                          IllegalStateException
	{
		// The clock is read only when tracing, so untraced calls do not pay for the timing.
		long timeStart = (toTRACE) ? System.currentTimeMillis() : 0L;
		Connection connection = dataSource.getConnection();
		// Turns a null from the pool into an immediate error instead of a NullPointerException
		// later, when a statement is created.
		if ( null == connection )
			throw new IllegalStateException( "Returned connection is null" );
		if ( toTRACE_DETAILS )
		{
			LOG.trace(LOC, "Get connection for " + (System.currentTimeMillis() - timeStart) + " ms of "
                                    + this + ": " + connection );
		}

		return connection;
	}

	
	//-----------------------------------------------------------------------------
	// SQL query
	//-----------------------------------------------------------------------------

	private static final File getSourceFolder( Class cls )
	{
		// Returns the jar file or class directory from which cls was loaded. Any failure, such as
		// a null CodeSource or a URL that cannot become a URI, is logged, and the method returns
		// null.
		File file = null;
		try
		{
			CodeSource codeSource = cls.getProtectionDomain().getCodeSource();

			URL location = codeSource.getLocation();
			file = new File(location.toURI());

			if (toTRACE) LOG.trace(LOC, "Source folder: " + file);
		}
		catch (Throwable th)
		{
			LOG.error( LOC, "Cannot find source file " + cls, th );
		}
		return file;
	}

	private final File getQueryFolder()
	{
		synchronized (loaded)
		{
			// getAndSet under the lock means only the first caller resolves the folder. Later
			// callers wait for it to finish and then read the stored queryFolder.
			if ( false == loaded.getAndSet(true) )
			{
				// Define folder for the first load
				//
				String str = LOG.getProperty( "PathSqlLoad", null );
				File folder = null;
				if ( null != str )
				{
					folder = new File(str);
				}
				else
				{
					File sourceFile = getSourceFolder( getClass() );
					// A null source or a ".jar" location leaves folder null, so every query comes
					// from resources.
					if (null == sourceFile || "jar".equals(PathUtil.getExtension(sourceFile)))
					{
						// Queries are loaded from resources
					}
					else
					{
						// Used when running from a class directory. The relative path is resolved
						// against the process working directory.
						folder = new File( "resource/libraries/eim/storage" ); 
					}
				}
				
				// A bad configured path is not fatal: it is logged and the instance falls back to
				// resources.
				if ( null != folder && false == folder.isDirectory() )
				{
					LOG.warning( LOC, "Invalid path for SQL queries load: " + folder );
					queryFolder = null;
				}
				else
				{
					queryFolder = folder;
				}
			}

			return queryFolder;
		}
	}
	/*
	 * Load a SQL query from file or from jar resources
	 */
	protected final String loadQuery( String uidQuery ) throws NullPointerException,
	                                                           IllegalArgumentException
	{
		// Tries the file system first and resources second. A missing query throws
		// IllegalArgumentException and never returns null.
		if ( null == uidQuery )
			throw new NullPointerException( "uidQuery" );

		String query = null;

		File folderQuery = getQueryFolder();
		if ( null != folderQuery )
		{
			File folder   = new File(folderQuery, pathQuery);
			// For example, pathQuery "db" and uid "q1" give "<queryFolder>/db/q1.sql".
			File fileName = new File(folder, uidQuery + ".sql" );
			try
			{
				query =  FileIOUtil.readFileFullStr(fileName);
			}
			catch (IOException ex)
			{
				// A read failure is only logged; query stays null, so the resource path below is
				// tried next.
				LOG.warning( LOC, "Cannot load query " + uidQuery + " from file " +
                                                fileName + ": " + ex );
			}
		}

		if ( null == query )
		{
			// The name has no leading '/', so Class.getResourceAsStream resolves it relative to
			// the package of the runtime class. With "db" and "q1", a subclass in another package
			// looks in its own package's "db/q1.sql".
			String filename = pathQuery + '/' + uidQuery + ".sql";
			InputStream stream = getStreamQuery(filename);
			if (null == stream)
			{
				throw new IllegalArgumentException( "Cannot find query: " + filename );
			}

			try
			{
				// The whole stream is buffered before conversion, so a multi-byte character split
				// across read chunks is not cut apart.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
				StreamUtil.copyStream(stream, baos );
				query = StringCodecUtil.stringUTF8(baos.toByteArray());
			}
			catch (IOException ex)
			{
				throw new IllegalArgumentException( "Cannot load properly query: " + filename, ex );
			}
			finally
			{
				// Runs on both success and failure, so the resource stream is never left open.
				StreamUtil.close(stream);
			}
		}

		return query;
	}

	protected InputStream getStreamQuery( String filename)
	{
		// Subclasses can override this to supply query text from elsewhere. Returning null means
		// "not found" to loadQuery.
		return getClass().getResourceAsStream( filename );
	}
	
	/**
	 * The cache key is the uid alone, so a cached entry is returned whatever applyFix says. The
	 * first call for a uid decides whether the stored text passed through fixQuery. Two threads
	 * that miss at the same time both load, and the later put stays in the map.
	 */
	protected final String getQuery( String uidQuery, final boolean applyFix )
        throws NullPointerException
	{
		if ( null == uidQuery )
			throw new NullPointerException( "uidQuery" );
		
		String query = null;

		// Load from cache
		//
		if ( null != queryCache )
		{
			query = queryCache.get( uidQuery );
		}
		
		if ( null == query )
		{
			query = loadQuery( uidQuery );
			if (applyFix)
			{
				query = fixQuery(uidQuery, query);
			}
			if ( toTRACE_DETAILS ) LOG.trace( LOC, "Load raw query: '" + uidQuery + "' \n" + query );
			if ( null != queryCache )
			{
				queryCache.put( uidQuery, query );
			}
		}
		else
		{
			if ( toTRACE_DETAILS ) LOG.trace( LOC, "Used cached raw query: '" + uidQuery + "'" );
		}

		return query;
	}
	
	/*
	 * Hook to modify a loaded SQL query; returns it unchanged by default
	 */
	protected String fixQuery(String uidQuery, String query)                      
	{
		// getQuery passes applyFix as true only from executeListQuery and deleteStoredRoutine, so
		// only their queries reach this hook.
		return query;
	}
	
	//-----------------------------------------------------------------------------
	// Statements
	//-----------------------------------------------------------------------------

        
	private static void registerOutParameters(final CallableStatement statement,
                                                  final SqlStatement query,
                                                  final ResultType typResult)
          throws SQLException
	{
		// The input parameters are bound before the out-parameters are registered. Every call then
		// has "_result" and "_result_str" for the status code and message. "_result_data" is added
		// only for function-style statements.
		query.bindParameters(statement);
		
		statement.registerOutParameter( "_result",     Types.INTEGER );
		statement.registerOutParameter( "_result_str", Types.VARCHAR );
		if (query.getType() == SqlStatement.StatementType.PROCEDURE_AS_FUNCTION)        
		{
			// For a PROCEDURE_AS_FUNCTION call with a collection or Empty type, getSqlType throws
			// here, before execution.
			statement.registerOutParameter( "_result_data", typResult.getSqlType() );	
		}
	}

	/*
	 * Read result of execution
	 */
	private static Object readProcedureResult( final CallableStatement statement,
                                                   final SqlStatement query, final ResultType resultType,
                                                   final String[] names )
          throws SQLException, EIMExceptionContainer
	{
		// The status out-parameters are read first. A non-zero code aborts decoding and surfaces
		// as EIMExceptionContainer carrying the procedure's code and message.
		int errCode = statement.getInt("_result");
		String errStr = statement.getString("_result_str");

		if (toTRACE_DETAILS)
		{
			// The warning for a non-zero status is logged only under detailed tracing; the
			// exception below is thrown in every case.
			if (errCode != 0)
			{
				LOG.warning( LOC, "<- Error " + errCode + " '" + errStr
                                        + "' on procedure:" + query );
			}
			else if (toTRACE_DETAILS)
			{
				LOG.trace( LOC, "<- Execute procedure '" + query.getUid()
                                        + "' returns '" + errStr + "'" );
			}
		}

		if (errCode != 0)
		{
			throw new EIMExceptionContainer(errCode, errStr);
		}

		// Read result of the 'select' query
		//
		Object result;
		// Plain procedures return their data as a ResultSet, except Date, which reads
		// "_result_data". Any scalar type other than Date reaching this branch hits the default
		// case and throws after the procedure has already run.
		if (query.getType() == SqlStatement.StatementType.PROCEDURE)
		{
			ResultSet resultSet = null; 
			try {
				switch (resultType)
				{
					case Empty:
						result = null;
						break;

					case SetString:
					{
						// A null ResultSet means the procedure produced no rows, and the result is
						// an empty immutable set.
						resultSet = statement.getResultSet();
						if (null == resultSet)
						{
							result = Collections.emptySet();
						}
						else
						{
							// Takes column 1 of every row and keeps the row order. For example,
							// rows "a", "b", "a" give {a, b}, with a warning logged for the second
							// "a".
							Set<String> listId = new LinkedHashSet<String>();
							while (resultSet.next())
							{
								String id = resultSet.getString(1);
								if (false == listId.add(id))
								{
									LOG.warning( LOC, "Cannot add " + id );
								}
							}
							result = listId;
						}
					}
					break;

					case MapStringString:
					{
						resultSet = statement.getResultSet();
						if (null == resultSet)
						{
							result = Collections.emptyMap();
						}
						else
						{
							// Only the first row is read, one value per requested column name;
							// names must be non-null here. For example, names {"x","y"} and a
							// first row x="1", y=NULL give {x="1", y=null}. With no rows, every
							// name maps to null.
							Map<String,String> map = new HashMap<String,String>( names.length );
							if (false == resultSet.next())
							{
								for ( String name : names )
								{
									map.put( name, null );
								}
							}
							else
							{
								for ( String name : names )
								{
									map.put( name, resultSet.getString(name) );
								}
							}
							result = map;
						}
					}
					break;

					case MapStringObject:
					{
						resultSet = statement.getResultSet();
						if (null == resultSet)
						{
							result = Collections.emptyMap();
						}
						else
						{
							// Works like the string map, but keeps each column's JDBC object type
							// instead of converting to String.
							Map<String,Object> map = new HashMap<String,Object>( names.length );
							if (false == resultSet.next())
							{
								for ( String name : names )
								{
									map.put( name, null );
								}
							}
							else
							{
								for ( String name : names )
								{
									map.put( name, resultSet.getObject(name) );
								}
							}
							result = map;
						}
					}
					break;
					
					case ListEIMClientIdent:
					    resultSet = statement.getResultSet();
                        if (null == resultSet)
                        {
                            result = Collections.emptyList();
                        }
                        else
                        {
                            final List<EIMClientIdent> listClient = new LinkedList<EIMClientIdent>();
                            while (resultSet.next())
                            {
                                try
                                {
                                    // Columns are read by position: client uid, service uid,
                                    // external id, service name. The procedure's column order must
                                    // match.
                                    int idx = 1;
                                    String uidClient  = resultSet.getString(idx++);
                                    String uidService = resultSet.getString(idx++);
                                    String extId      = resultSet.getString(idx++);
                                    String nameService= resultSet.getString(idx++); 
                                    // A row with an empty service uid throws here. That exception,
                                    // like any failure in the service lookup, is caught below.
                                    if (null == uidService || uidService.length() <= 0)
                                    {
                                        throw new IllegalStateException("Invalid service name of " + nameService);  
                                    }
                                    int idService = EIMFactoryClient.getUidServiceByName(uidService); 
                                    
                                    EIMClientIdent client = new EIMClientIdent(uidClient,  idService, extId, nameService);
                                    
                                    listClient.add(client);
                                }
                                catch (Exception ex)
                                {
                                   // A bad row is logged and skipped, so one malformed owner does
                                   // not fail the whole list.
                                   LOG.exception(LOC, ex);

                                }
                            }
                            result = listClient;
                        }
                        break;

					case Date:
					{
						Timestamp stamp = statement.getTimestamp( "_result_data" );
						if ( null != stamp)
						{
							result = new Date(stamp.getTime());
						}
						else
						{
							result = null;
						}
					}
					break;

					default:
						throw new IllegalStateException( "Unexpected result type " + resultType );
				}
			}
			finally
			{
				// Closes whichever ResultSet a case opened, including when decoding throws.
				JdbcUtil.closeResultSet(resultSet);
			}
		}
		else
		{
			// Function-style calls read their value from "_result_data", registered earlier with
			// the matching SQL type.
			switch (resultType)
			{
				case String:
					result = statement.getString( "_result_data" );
					break;
					
				case Boolean:
					result = statement.getBoolean( "_result_data" );
					break;
					
				case Integer:
					// getInt, getLong and getBoolean return 0 or false for SQL NULL; the wasNull
					// check below turns those back into null.
					result = statement.getInt( "_result_data" );
					break;
					
				case Long:
					result = statement.getLong( "_result_data" );
					break;
					
				case Date:
					{
						Timestamp stamp = statement.getTimestamp( "_result_data" );
						if ( null != stamp)
						{
							result = new Date(stamp.getTime());
						}
						else
						{
							result = null;
						}
					}
					break;
					
				default:
					throw new IllegalArgumentException( "Unexpected Function return type : " + resultType );
			}

			// wasNull reports on the last getter called, which here is always the "_result_data"
			// read above. For example, an INTEGER NULL first reads as 0 and then becomes null.
			if ( null == result || statement.wasNull() )
			{
				result = null;
			}
		}
		
		if ( null != result )
		{
			// A final check that the decoded value matches the requested type. For example, a
			// boxed Integer passes against Integer.class, and a HashMap passes against Map.class.
			Class cls = result.getClass();
			if (false == resultType.getJavaClass().isAssignableFrom( cls ))
				throw new IllegalStateException( "Invalid result class " + cls + " expects " + resultType.getJavaClass() );
		}
		
		return result;
	}
	private void recordExecution(final SqlStatement query,
                                     final boolean success, final long duration,
                                     final Object result)
	{
		// Every timed execution is recorded by uid, success flag and duration, whether or not
		// tracing is on. Callers invoke this only when timing is enabled.
		monitor.recordQuery(query.getUid(), success, duration);
		if (toTRACE_DETAILS)
		{
			if (success)
			{
				// Maps and sets are formatted through DbgEx
				String str;
				// Maps and sets go through DbgEx so their contents appear in the trace.
				if ( result instanceof Map )
				{
					str = DbgEx.toString( "", (Map)result, 0 );
				}
				else if ( result instanceof Set )
				{
				        str = DbgEx.toString( "", (Set)result, 0 );				
				}
				else
				{
					str = String.valueOf(result);
				}

				LOG.trace( LOC, "<- Execute " + query.getType() + " '" + query.getUid()
                                        + "' for " + duration + " ms, result: " + str );
			}
			else
			{
				LOG.trace( LOC, "<- Execute FAILED " + query.getType() + " '" + query.getUid()
				        + "' for " + duration + " ms" );
			}
		}
	}
	
	/*
	 * Execute each listed query
	 */
	@Override
	protected void executeListQuery(String[] listUidQuery)
                throws NullPointerException, IllegalArgumentException,
                       SQLException
	{
		// A null or empty list is rejected before a connection is taken.
		if ( null == listUidQuery )
			throw new NullPointerException( "listUidQuery" );
		if ( listUidQuery.length <= 0 )
			throw new IllegalArgumentException( "Empty list query" );
		
		// One connection serves all the queries, with a new Statement for each. The first failing
		// query throws and the remaining ones are not run.
		Connection connection = getConnection();
		try
		{
			for ( String uidQuery : listUidQuery )
			{
				// These ids are loaded with applyFix true, so fixQuery can adjust the text.
				String query = getQuery( uidQuery, true );
				Statement statement = connection.createStatement();
				try
				{
					statement.execute( query );
				}
				finally
				{
					JdbcUtil.closeQuietly( statement );
				}
			}
		}
		finally
		{
			JdbcUtil.closeQuietly( connection );
		}
	}

	/*
	 * Delete the stored routines listed by the given query
	 */
	@Override
	protected void deleteStoredRoutine( String uidQueryGetList)    
                throws NullPointerException,SQLException
	{
		if ( null == uidQueryGetList )
			throw new NullPointerException( "uidQueryGetList" );

		// The listing query's first column must hold complete SQL statements, such as DROP
		// statements, each executed in turn on the same Statement.
		Connection connection = getConnection();
		try {
			// Load the list with routines to be deleted
			String query = getQuery(uidQueryGetList, true);
			Statement statement = connection.createStatement();
			try
			{
				statement.execute( query );
				ResultSet resultSet = statement.getResultSet();
				// A null ResultSet means the listing query produced an update count instead of
				// rows.
				if (null == resultSet)
				{
					if (toTRACE)
					{
						LOG.trace( LOC, "List with routines to delete is empty" );
					}
					return;
				}
				List<String> listQuery;
				try
				{
					// All rows are collected before any is executed, because re-executing the
					// Statement would close the ResultSet still being read.
					listQuery = new LinkedList<String>();
					while (resultSet.next())
					{
						String query2 = resultSet.getString(1);
						listQuery.add(query2);
					}
				}
				finally
				{
					JdbcUtil.closeResultSet(resultSet);
				}

				// Delete all found routines one-by-one
				if ( listQuery.size() <= 0 )
				{
					if (toTRACE)
					{
						LOG.trace( LOC, "List with routines to delete is empty" );
					}
				}
				else
				{
					for ( String query2 : listQuery )
					{
						try
						{
							if (toTRACE_DETAILS)
							{
								LOG.trace( LOC, "Execute delete routine:\n\t" + query2 );
							}
							statement.execute( query2 );
						}
						catch (SQLException ex)
						{
							// One failed drop is logged and the loop continues with the next
							// routine.
							LOG.error( LOC, "Failed to execute: " + query2, ex );
						}
					}
				}
			}
			finally
			{
				JdbcUtil.closeQuietly(statement);
			}
		}
		finally
		{
			JdbcUtil.closeQuietly(connection);
		}
	}
	
	/*
	 * Execute statement (any type)
	 */
	private Object executeStatement(SqlStatement paramQuery,
                                        ResultSetHandler rsHandler )
                throws SQLException, QueryUpdateException,
                       NullPointerException, IllegalStateException
	{
		if ( null == paramQuery )
			throw new NullPointerException( "paramQuery" );
		
		// Timing is needed both for the monitor and for the detailed trace, so either one turns it
		// on.
		boolean timing = (monitor.isEnabled() || toTRACE_DETAILS);
		long start = (timing) ? System.currentTimeMillis() : 0L;      
		boolean success = false;
		Object result = null;
		
		try {
			// The raw text is loaded without fixQuery and then formatted by the statement object,
			// for example by filling in its parameters.
			String query = getQuery( paramQuery.getUid(), false );
			String query2 = paramQuery.getSqlForQuery( query );
			Connection connection = getConnection();
			try {
				ResultSet resultSet = null;
				Statement statement = connection.createStatement();
				if (null == statement)
				{
					throw new IllegalStateException( "Provided statement is null" );
				}
				try {
	
					if (toTRACE)
					{
						if ( toTRACE_DETAILS )
						{
							LOG.trace( LOC, "-> Execute query: " + paramQuery + "\n\t formatted:" + query2 );
						}
						else
						{
							LOG.trace( LOC, "-> Execute query: " + query2 );
						}
					}
					
					// execute returns true when the statement produced a ResultSet. Without a
					// handler, that ResultSet is ignored and result stays null.
					if ( statement.execute( query2 ) )
					{
						if ( null != rsHandler )
						{
							resultSet = statement.getResultSet();
							try
							{
								 result = rsHandler.handle( resultSet );
							}
							finally
							{
								 JdbcUtil.closeResultSet( resultSet );
							}
						}
					}
					else
					{
						// An update count of zero or less is treated as failure. For example, an
						// UPDATE whose WHERE clause matches no rows throws QueryUpdateException.
						if ( statement.getUpdateCount() <= 0 )
						{
							throw new QueryUpdateException( query2 );
						}
					}
					// Reached only if nothing above threw, so the finally block below records a
					// failure for any exception.
					success = true;
				}
				finally
				{
					JdbcUtil.closeQuietly(statement);
				}
			}
			finally
			{
				JdbcUtil.closeQuietly(connection);
			}
		}
		finally
		{
			if (timing)
			{
				// Runs even when execution throws, so failed calls are also timed and counted.
				recordExecution( paramQuery, success, System.currentTimeMillis() - start, result );
			}
		}
		
		return result;
	}

	/*
	 * Execute update query
	 */
	@Override
	public void executeQueryUpdate(final SqlStatement paramQuery)
                throws SQLException,QueryUpdateException
	{
		// The result is discarded; the only signal is whether a QueryUpdateException is thrown.
		executeStatement(paramQuery, null);
	}

	/*
	 * Execute select returning one string
	 */
	@Override
	public String executeQuerySelect(final SqlStatement paramQuery)
                throws SQLException
	{
		// Reads column 1 of the first row. No row, or an empty string, gives null.
		StringHandler rsHandler = new StringHandler();
		try
		{
			Object result = executeStatement(paramQuery, rsHandler );
			String value = (String)result;
			// For example, "" becomes null, while "abc" is returned as is.
			value = (null == value || value.length() <= 0) ? null : value;
			return value;
		}
		catch (QueryUpdateException ex)
		{
			// Only update queries report a missing update
			throw new IllegalStateException( "This cannot happen for a SELECT query" );
		}
	}

	@Override
        @SuppressWarnings("unchecked")
	public Map executeQuerySelect(final SqlStatement paramQuery,
                                      final DetailSet details) throws SQLException
	{
		// Returns null when the query yields no row, or an ordered map of the non-null requested
		// columns of the first row.
		MapHandler rsHandler = new MapHandler( details );
		try
		{
			Object map = executeStatement(paramQuery, rsHandler );
			return (Map)map;
		}
		catch (QueryUpdateException ex)
		{
			// Only update queries report a missing update
			throw new IllegalStateException( "This cannot happen for a SELECT query" );
		}
	}

	/*
	 * Execute a stored procedure call and read its result
	 */
	private Object executeProcedureCall(final SqlStatement query, final ResultType resultType, final String[] names)
                throws SQLException, EIMExceptionContainer
	{
		// query.toCallString builds the JDBC call text, while registerOutParameters binds the
		// arguments. Both must describe the same parameter list.
		if ( null == query )
			throw new NullPointerException( "queryParam" );
		if ( null == resultType )
			throw new NullPointerException( "typeResult" );
		
		boolean timing = (monitor.isEnabled() || toTRACE_DETAILS);
		long start = (timing) ? System.currentTimeMillis() : 0L;      
		boolean success = false;
		Object result = null;
		
		try
		{
			String query2 = query.toCallString();
			Connection connection = getConnection();
			try
			{
				CallableStatement statement = connection.prepareCall(query2);
				try {
	
					// Registration must precede execute, since JDBC requires out-parameters to be
					// declared before the call runs.
					registerOutParameters(statement, query, resultType );
					
					if (toTRACE)
					{
						if ( toTRACE_DETAILS )
						{
							LOG.trace( LOC, "-> Execute: " + query + "\n\tstatement:" + statement );
						}
						else
						{
							LOG.trace( LOC, "-> Execute: " + statement );						
						}
					}
					
					statement.execute();
					// Decoding happens while the statement is still open, because the
					// out-parameters and the ResultSet are read from it.
					result = readProcedureResult( statement, query, resultType, names );
					success = true;
				}
				finally
				{
					JdbcUtil.closeQuietly(statement);
				}
			}
			finally
			{
				JdbcUtil.closeQuietly(connection);
			}
		}
		finally
		{
			if (timing)
			{
				recordExecution( query, success, System.currentTimeMillis() - start, result );
			}
		}
		
		return result;
	}

        /*
         * Executing procedure with no returned result
         */
	@Override
	public void executeProcedure(final SqlStatement paramQuery)
                throws SQLException, EIMExceptionContainer
	{
		// Empty is decoded only in the PROCEDURE branch, so any other statement type is rejected
		// here, before a connection is taken.
		if ( paramQuery.getType() != SqlStatement.StatementType.PROCEDURE )
			throw new IllegalArgumentException( "Invalid type: " + paramQuery );
		executeProcedureCall(paramQuery, ResultType.Empty, null);
	}
	
	/*
	 * Executing procedure with boolean return result
	 */
	@Override
	public Boolean executeProcedureBool(final SqlStatement paramQuery)
                throws SQLException,EIMExceptionContainer
	{
		// The scalar methods need a PROCEDURE_AS_FUNCTION statement. With a PROCEDURE statement,
		// the Boolean, Integer, Long and String types fall to the default case and throw after
		// execution.
		return (Boolean)executeProcedureCall(paramQuery, ResultType.Boolean, null);
	}
	
	/*
	 * Executing procedure with int return result
	 */
	@Override
	public Integer executeProcedureInt(final SqlStatement paramQuery)throws SQLException, EIMExceptionContainer
	{
		return (Integer)executeProcedureCall(paramQuery, ResultType.Integer, null);
	}
	
	/*
	 * Executing procedure with long return result
	 */
	@Override
	public Long executeProcedureLong(final SqlStatement paramQuery)
                throws SQLException, EIMExceptionContainer
	{
		return (Long)executeProcedureCall(paramQuery, ResultType.Long, null);
	}

	/*
	 * Executing procedure with String return result
	 */
	@Override
	public String executeProcedureStr(final SqlStatement paramQuery)
                throws SQLException,EIMExceptionContainer
	{
		return (String) executeProcedureCall(paramQuery, ResultType.String, null);
	}

	/*
	 * Executing procedure with Date return result
	 */
	@Override
	public Date executeProcedureDate( final SqlStatement paramQuery)  
                throws SQLException,EIMExceptionContainer
	{
		// Date is decoded for either statement type, but "_result_data" is registered only for
		// PROCEDURE_AS_FUNCTION.
		return (Date)executeProcedureCall(paramQuery, ResultType.Date, null);
	}

	/*
	 * Executing procedure with Set of String return result
	 */
	@Override
	public Set executeProcedureListStr(final SqlStatement paramQuery)
                throws SQLException, EIMExceptionContainer
	{
		// Needs a PROCEDURE statement. For a function-style one, getSqlType throws before
		// execution.
		return (Set)executeProcedureCall(paramQuery, ResultType.SetString, null);
	}
	
	/*
	 * Executing procedure with Map<String,String> return result
	 */
	@Override
	public Map executeProcedureListStr(final SqlStatement paramQuery, final String[] names)
                throws SQLException,EIMExceptionContainer
	{
		// names lists the columns copied from the first row. It must not be null, because the map
		// is sized and filled from it.
		return (Map)executeProcedureCall(paramQuery, ResultType.MapStringString, names);
	}
	
	/*
	 * Executing procedure with Map<String,Object> return result
	 */
	@Override
	public Map executeProcedureListObj(final SqlStatement paramQuery, final String[] names)
                throws SQLException,EIMExceptionContainer
	{
		return (Map)executeProcedureCall(paramQuery, ResultType.MapStringObject, names);
	}

	/*
	 * Procedure to add owner
	 */
	@Override
	public void registerOwner( final EIMClientIdent ident ) throws EIMExceptionContainer,
                                                                       SQLException
	{
		// Any non-zero procedure status, for example when adding an owner fails, reaches the
		// caller as EIMExceptionContainer.
		executeProcedure( SqlStatement.createWithIdent("sp_add_owner",
                SqlStatement.StatementType.PROCEDURE, ident) );
	}

	/*
	 * Procedure to remove owner
	 */
	@Override
	public void unregisterOwner( final EIMClientIdent ident ) throws EIMExceptionContainer,
                                                                         SQLException
	{
	   executeProcedure( SqlStatement.createWithIdent("sp_delete_owner", 
           SqlStatement.StatementType.PROCEDURE, ident) );
	}
	
	/*
	 * Procedure to get owner ID 
	 */
	protected Long getOwnerIdInt( final EIMClientIdent ident )  
                        throws EIMExceptionContainer, SQLException
	{
		// The function form registers "_result_data" as BIGINT. A SQL NULL id comes back as null,
		// not as 0.
		return executeProcedureLong( 
                SqlStatement.createWithIdent("sp_get_id_owner",                                             
                SqlStatement.StatementType.PROCEDURE_AS_FUNCTION, ident) );
	}
	
	/*
	 * Procedure to get owner ID
	 * 
	 * @return owner id
	 * @exception EIMExceptionContainer  Owner is not found
	 */
	@Override
	public long getOwnerId( final EIMClientIdent ident ) throws EIMExceptionContainer,
                                                                     SQLException
	{
		Long ownerId = getOwnerIdInt( ident );
		if ( null == ownerId )
			throw new EIMExceptionContainer( 51, ident.getUidFull() );
		return ownerId;
	}

	/*
	 * Procedure to check the existence of owner id 
	 * 
	 * @return true if owner is registered
	 */
	@Override
	public boolean isOwnerRegistered( final EIMClientIdent ident ) throws SQLException
	{
		boolean isValid;
		try
		{
			// Only null versus non-null matters here. A non-zero procedure status is rethrown
			// unchecked, as IllegalStateException, because this method declares only SQLException.
			isValid = (null != getOwnerIdInt( ident ));
		}
		catch ( EIMExceptionContainer ex )
		{
			throw new IllegalStateException( ex );
		}
		return isValid;
	}
	
    @SuppressWarnings("unchecked")
    public Collection<EIMClientIdent> getListOwner() throws SQLException,EIMExceptionContainer
    {
        SqlStatement query = new SqlStatement( "sp_list_owner", SqlStatement.StatementType.PROCEDURE, 0 ); 
        // The list comes from the ListEIMClientIdent decoding, so rows that cannot be turned into
        // an owner are already skipped. No ResultSet gives an empty immutable list.
        List<EIMClientIdent> listClient = (List<EIMClientIdent>)executeProcedureCall(query, ResultType.ListEIMClientIdent, null);
        if (toTRACE)
        {
            LOG.trace( LOC, DbgEx.toString("Result list with owners: ",listClient,0));
        }
        return listClient;
    }
	
	//-----------------------------------------------------------------------------
	// ResultSet Handlers
	//-----------------------------------------------------------------------------

	private static interface ResultSetHandler<R>                  
	{
		/**
		 * Receives the statement's open ResultSet; executeStatement closes it after this returns.
		 */
		R handle( ResultSet resultSet ) throws SQLException;
	}
	   
	// Read first value of the selected result set
	//
	private static class StringHandler implements ResultSetHandler<String>
	{
		public String handle(ResultSet resultSet) throws SQLException
		{
			// Only the first row is read; any further rows are ignored.
			if ( resultSet.next())
			{
				return resultSet.getString( 1 );
			}
			return null;
		}
	}
        
	// Read field in the results
	//
	private static class MapHandler implements ResultSetHandler<Map<String,Object>>
	{
		/**
		 * Supplies the column names to read, through getValues, and the initial map size, through
		 * size.
		 */
		private final DetailSet columns;
		
		public MapHandler(final DetailSet columns )
		{
			this.columns = columns;
		}

		@Override
		public Map<String, Object> handle(final ResultSet resultSet)  throws SQLException
		{
			Map<String,Object> map;
			// No row yields null rather than an empty map, so callers can tell "not found" apart
			// from "all columns null".
			if (false == resultSet.next())
			{
				map = null;
			}
			else
			{
				// A LinkedHashMap keeps the order of the requested columns. Because null values
				// are left out, a missing key means the column was SQL NULL.
				map = new LinkedHashMap<String,Object>( columns.size() );
				for ( String nameColumn : columns.getValues() )
				{
					Object value = resultSet.getObject( nameColumn );
					if (null != value)
					{
						// Skip null values
						map.put( nameColumn, value );
					}
				}
			}
			return map;
		}
	}
}
