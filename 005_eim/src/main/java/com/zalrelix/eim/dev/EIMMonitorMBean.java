/*
 * Management interface for a monitor of client activity: its counters, lists and parameters.
 * Following the JMX standard MBean naming convention, no-argument get/is methods become read-only
 * or read-write attributes, and methods taking arguments or returning void without a matching
 * getter become operations. The Map results use String or Long values, which management consoles
 * can display.
 */
package com.zalrelix.eim.dev;

import java.util.Map;

public interface EIMMonitorMBean
{
	/**
	 * Exposed as a read-only attribute; enableStatistic and disableStatistic are operations rather
	 * than a setter.
	 */
	public boolean isEnabled();
	public String getTimeStart();

	/**
	 * Each setParam with a matching getParam pairs into one writable attribute under JMX naming.
	 */
	public int getParamCountNotifyQueryFail();
	public void setParamCountNotifyQueryFail(int nNewCount);
	public int getParamTimeDeltaDump();
	public void setParamTimeDeltaDump(int nNewTimeDeltaInSeconds);
	public void setParamCountMaxConnectHistory(int nParamCountMaxConnectHistory);
	public int getParamCountMaxConnectHistory();
	public void setParamMeasureCallForAccount(boolean bMeasureCallForAccount);
	public boolean isParamMeasureCallForAccount();
	/**
	 * Takes three arguments, so JMX exposes it as an operation, not an attribute setter.
	 */
	public void setParamFilterClientNotify(String sAccountFilter,
		String sClientFilter, String sCodeEvent);

	public long getCountQuerySuccess();
	public long getCountQueryFail();
	public float getTimeAverageQueryFail();
	public float getTimeAverageQuerySuccess();
	/**
	 * A parameter makes this an operation, called with a reason string, rather than an attribute.
	 */
	public Map<String, String> getListQuerySuccess(String sReason);
	public Map<String, String> getListQueryFail(String sReason);

	public long getCountConnectionSuccess();
	public long getCountConnectionFail();
	public long getCountDisconnectionPurpose();
	public long getCountDisconnectionError();
	/**
	 * The per-service getters sit beside this total as separate read-only attributes.
	 */
	public long getCountClientCurrent();
	public long getCountClientCurrentAim();
	public long getCountClientCurrentFacebook();
	public long getCountClientCurrentGtalk();
	public long getCountClientCurrentIChat();
	public long getCountClientCurrentIcq();
	public long getCountClientCurrentMsn();
	public long getCountClientCurrentMySpace();
	public long getCountClientCurrentXmpp();
	public long getCountClientCurrentYim();

	public long getCountEventOut();
	public long getCountEventIn();

	/**
	 * The list type and both filters are passed as plain strings, so callers in a console can type
	 * them directly.
	 */
	public Map<String, String> getListClient(String sListType, String sAccountFilter,
		String sClientFilter);
	public Map<String, String> getListClientInTimeRange(
		String sTimeFrom, String sTimeTo);

	public Map<String, String> getListClientConnectionSuccess(String sListType, String sAccountFilter, String sClientFilter);
	public Map<String, String> getListClientConnectionFail(String sListType, String sAccountFilter, String sClientFilter);
	public Map<String, String> getListClientDisconnectionError(String sListType, String sAccountFilter, String sClientFilter);
	public Map<String, String> getListClientCurrent(String sListType, String sAccountFilter, String sClientFilter);

	public Map<String, Long> getListCountConnectionFailByReason(String sParamTypeService);
	public Map<String, Long> getListCountDisconnectionByReason(String sParamTypeService);

	public Map<String, String> getListCountCall(
		String sInputListLongestCall);

	public Map<String, String> getListActionPictureStore(String sParamsInfo);
	public Map<String, Long> getListCountDataPictureStore(String sParamsInfo);
	public Map<String, Long> getListEventOut(String sParamsInfo);
	public Map<String, Long> getListEventIn(String sParamsInfo);

	/**
	 * The four void no-argument methods are operations, invoked explicitly rather than read.
	 */
	public void dumpStatistic();
	public void enableStatistic();
	public void disableStatistic();
	public void resetStatistic();
}

//EOF
