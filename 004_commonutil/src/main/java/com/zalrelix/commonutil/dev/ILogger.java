package com.zalrelix.commonutil.dev;

/**
 * Logger by location: each trace names the location (a category such as "Json") whose own level
 * decides whether the record passes. Configuration tags are read through ILogProp.
 */
public interface ILogger extends ILogProp
{
	boolean canLog(String location);
	boolean canLogInfo(String location);
	boolean canLogWarn(String location);
	boolean canLogErr(String location);

	void traceInfo(String location, String message);
	void traceWarn(String location, String message);
	void traceWarnStack(String location, String message);
	void traceWarn(String location, String message, boolean stack);
	void traceWarn(String location, String message, Throwable t);
	void traceWarn(String location, Throwable t);
	void traceErr(String location, String message);
	void traceErrNoStack(String location, String message);
	void traceErr(String location, String message, boolean stack);
	void traceErr(String location, String message, Throwable t);
	void traceErr(String location, Throwable t);
}
