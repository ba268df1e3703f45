package com.zalrelix.eim.storage;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Runs the statements of the EIM storage against a database: plain queries, whose text comes
 * from the query resources, and stored procedures reporting an error code and message.
 */
public abstract class EIMDBExecutor
{
	static final DbLogger LOG = new DbLogger();
	static final EIMLogger.LogModule LOC = EIMLogger.LogModule.STORAGE_DB;
	/** Read once when the class loads. */
	static final boolean toTRACE = EIMLogger.getInstance().canLogInfo(LOC);
	/** Query texts and connections are traced too when the "LogStorageDetails" tag is set. */
	static final boolean toTRACE_DETAILS = toTRACE && EIMLogger.getInstance().getTagFlag("LogStorageDetails", false);

	protected EIMDBExecutor()
	{
	}

	/**
	 * Runs each listed query (such as table and routine creation) in turn.
	 */
	protected abstract void executeListQuery(String[] listUidQuery)
		throws NullPointerException, IllegalArgumentException, SQLException;

	/**
	 * Drops the stored routines named by the result of the given query.
	 */
	protected abstract void deleteStoredRoutine(String uidQueryGetList)
		throws NullPointerException, SQLException;

	public abstract void executeQueryUpdate(SqlStatement paramQuery)
		throws SQLException, NoDataUpdatedException;

	public abstract String executeQuerySelect(SqlStatement paramQuery)
		throws SQLException;

	public abstract Map executeQuerySelect(SqlStatement paramQuery, DetailSet details)
		throws SQLException;

	public abstract void executeProcedure(SqlStatement paramQuery)
		throws SQLException, EIMExceptionContainer;

	public abstract Boolean executeProcedureBool(SqlStatement paramQuery)
		throws SQLException, EIMExceptionContainer;

	public abstract Integer executeProcedureInt(SqlStatement paramQuery)
		throws SQLException, EIMExceptionContainer;

	public abstract Long executeProcedureLong(SqlStatement paramQuery)
		throws SQLException, EIMExceptionContainer;

	public abstract String executeProcedureStr(SqlStatement paramQuery)
		throws SQLException, EIMExceptionContainer;

	public abstract Date executeProcedureDate(SqlStatement paramQuery)
		throws SQLException, EIMExceptionContainer;

	public abstract Set executeProcedureListStr(SqlStatement paramQuery)
		throws SQLException, EIMExceptionContainer;

	public abstract Map executeProcedureListStr(SqlStatement paramQuery, String[] names)
		throws SQLException, EIMExceptionContainer;

	public abstract Map executeProcedureListObj(SqlStatement paramQuery, String[] names)
		throws SQLException, EIMExceptionContainer;

	public abstract long getOwnerId(EIMClientIdent ident)
		throws EIMExceptionContainer, SQLException;

	public abstract void registerOwner(EIMClientIdent ident)
		throws EIMExceptionContainer, SQLException;

	public abstract void unregisterOwner(EIMClientIdent ident)
		throws EIMExceptionContainer, SQLException;

	public abstract boolean isOwnerRegistered(EIMClientIdent ident)
		throws SQLException;

	/**
	 * Trace calls of the executors, written to the EIM logger.
	 */
	static final class DbLogger
	{
		private final EIMLogger logger = EIMLogger.getInstance();

		void trace(final EIMLogger.LogModule module, final String message)
		{
			logger.traceInfo(module, message);
		}

		void warning(final EIMLogger.LogModule module, final String message)
		{
			logger.traceWarn(module, message);
		}

		void error(final EIMLogger.LogModule module, final String message, final Throwable error)
		{
			logger.traceErrWithError(module, message, error);
		}

		void exception(final EIMLogger.LogModule module, final Throwable error)
		{
			logger.traceErrError(module, error);
		}

		String getProperty(final String key, final String defaultValue)
		{
			return logger.getTag(key, defaultValue);
		}
	}
}
