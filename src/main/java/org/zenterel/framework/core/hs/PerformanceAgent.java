/*
 * Keeps process-wide monitoring figures in static fields: counts of HTTP requests, DB connections,
 * DB executions, warnings and errors, a seven-bucket histogram of action times, a map of open DB
 * connections and a map of per-key query counters. Counter increments and resets are synchronized
 * on the class, and the getters return the current values. For the query trace,
 * setQueryTraceInsert must run before setQueryTraceAdd on a key, otherwise the lookup yields null
 * and the add throws a NullPointerException.
 */
package org.zenterel.framework.core.hs;

import java.util.concurrent.ConcurrentHashMap;

public class PerformanceAgent
{
	private static long hr_cnt = 0; // http request
	private static long dc_cnt = 0; // db connection
	private static long de_cnt = 0; // db execute query
	private static long aw_cnt = 0; // action warning
	private static long dw_cnt = 0; // db warning
	private static long er_cnt = 0; // error

	private static long at_7 = 0; // over 10 sec
	private static long at_6 = 0; // 6 ~ 10 sec
	private static long at_5 = 0; // 3 ~ 6 sec
	private static long at_4 = 0; // 1 ~ 3 sec
	private static long at_3 = 0; // 501 ~ 1000 ms
	private static long at_2 = 0; // 201 ~ 500 ms
	private static long at_1 = 0; // 200 ms or less

	/**
	 * Open DB connections keyed by a caller-chosen key, added by setDbConnectionOpen and removed
	 * by setDbConnectionClose.
	 */
	private static ConcurrentHashMap dc = new ConcurrentHashMap();
	/**
	 * Per-key counters stored as decimal strings, starting at "0".
	 */
	private static ConcurrentHashMap query_trace = new ConcurrentHashMap();

	/**
	 * Bucket bounds are inclusive upper limits of 200, 500, 1000, 3000, 6000 and 10000: tm 500
	 * counts in at_2, 1000 in at_3, 3001 in at_5 and 10001 in at_7. Zero or negative values land
	 * in at_1.
	 */
	public static synchronized void setActionTime(long tm)
	{
		if (tm < 201)
		{
			if (at_1 > Long.MAX_VALUE)
				at_1 = 0;
			at_1++;
		}
		else if (tm < 501)
		{
			if (at_2 > Long.MAX_VALUE)
				at_2 = 0;
			at_2++;
		}
		else if (tm < 1001)
		{
			if (at_3 > Long.MAX_VALUE)
				at_3 = 0;
			at_3++;
		}
		else if (tm < 3001)
		{
			if (at_4 > Long.MAX_VALUE)
				at_4 = 0;
			at_4++;
		}
		else if (tm < 6001)
		{
			if (at_5 > Long.MAX_VALUE)
				at_5 = 0;
			at_5++;
		}
		else if (tm < 10001)
		{
			if (at_6 > Long.MAX_VALUE)
				at_6 = 0;
			at_6++;
		}
		else
		{
			if (at_7 > Long.MAX_VALUE)
				at_7 = 0;
			at_7++;
		}
	}
	public static synchronized void setHttpRequest()
	{
		if (hr_cnt > Long.MAX_VALUE)
			hr_cnt = 0;
		hr_cnt++;
	}
	public static synchronized void setHttpRequestInit()
	{
		hr_cnt = 0;
	}
	public static synchronized void setDbConnection()
	{
		if (dc_cnt > Long.MAX_VALUE)
			dc_cnt = 0;
		dc_cnt++;
	}
	public static synchronized void setDbExecute()
	{
		if (de_cnt > Long.MAX_VALUE)
			de_cnt = 0;
		de_cnt++;
	}
	public static synchronized void setActionWarning()
	{
		if (aw_cnt > Long.MAX_VALUE)
			aw_cnt = 0;
		aw_cnt++;
	}
	public static synchronized void setActionWarningInit()
	{
		aw_cnt = 0;
	}
	public static synchronized void setDbWarning()
	{
		if (dw_cnt > Long.MAX_VALUE)
			dw_cnt = 0;
		dw_cnt++;
	}
	public static synchronized void setDbWarningInit()
	{
		dw_cnt = 0;
	}
	public static synchronized void setError()
	{
		if (er_cnt > Long.MAX_VALUE)
			er_cnt = 0;
		er_cnt++;
	}
	public static synchronized void setErrorInit()
	{
		er_cnt = 0;
	}
	public static long getHttpRequest()
	{
		return hr_cnt;
	}
	public static long getDbConnection()
	{
		return dc_cnt;
	}
	public static long getDbExecute()
	{
		return de_cnt;
	}
	public static long getActionWarning()
	{
		return aw_cnt;
	}
	public static long getDbWarning()
	{
		return dw_cnt;
	}
	public static long getError()
	{
		return er_cnt;
	}

	public static long getActionTime1()
	{
		return at_1;
	}
	public static long getActionTime2()
	{
		return at_2;
	}
	public static long getActionTime3()
	{
		return at_3;
	}
	public static long getActionTime4()
	{
		return at_4;
	}
	public static long getActionTime5()
	{
		return at_5;
	}
	public static long getActionTime6()
	{
		return at_6;
	}
	public static long getActionTime7()
	{
		return at_7;
	}

	public static void setDbConnectionOpen(String key, String value)
	{
		dc.put(key, value);
	}
	public static void setDbConnectionClose(String key)
	{
		dc.remove(key);
	}
	/**
	 * Returns the map itself rather than a copy, so callers see later opens and closes, and
	 * anything they change alters the tracked set.
	 */
	public static ConcurrentHashMap getDbConnectionMap()
	{
		return dc;
	}

	public static void setQueryTraceInsert(String key)
	{
		query_trace.put(key, "0");
	}
	/**
	 * Read, increment and write back as a string, e.g. "4" becomes "5"; synchronized so two
	 * concurrent add calls cannot both read the same value and lose an increment.
	 */
	public static synchronized void setQueryTraceAdd(String key)
	{
		int cnt = toInt(query_trace.get(key).toString());
		cnt++;
		query_trace.put(key, toString(cnt));
	}
	public static void setQueryTraceDelete(String key)
	{
		query_trace.remove(key);
	}
	public static ConcurrentHashMap getQueryTraceMap()
	{
		return query_trace;
	}

	private static int toInt(Object value)
	{
		try
		{
			return Integer.parseInt(toString(value));
		}
		catch (Exception e)
		{
			try
			{
				return Integer.valueOf(toString(value));
			}
			catch (Exception ee)
			{
				return (int) toDouble(value);
			}
		}
	}
	private static double toDouble(Object value)
	{
		try
		{
			return Double.parseDouble(toString(value));
		}
		catch (Exception e)
		{
			return Double.valueOf(toString(value));
		}
	}
	private static String toString(int value)
	{
		return Integer.toString(value);
	}
	/**
	 * null becomes "", which none of the parsers accept, so toInt(null) ends in a
	 * NumberFormatException.
	 */
	private static String toString(Object value)
	{
		if (value == null)
			return "";
		return value.toString();
	}
}
