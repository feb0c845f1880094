/*
 * Sends each kind of incident through the test actions and checks that it is recorded twice: as a
 * zenterel_apm row written later by the logging watch, and as an entry in the matching RealtimeLog
 * list. The test first polls the database until all four row types exist, then counts exactly one
 * of each. Within-limit calls are mixed in, so a count of one also shows they were not recorded.
 * rows builds the database count, and entries counts the in-memory list.
 */
package org.zenterel.framework.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.SimpleDataBase;
import org.zenterel.framework.core.hs.LogBean;
import org.zenterel.framework.core.hs.RealtimeLog;

/**
 * An action error, a slow action, a failing and a slow SQL statement each become a zenterel_apm
 * row (through the logging queue and its watch) and a RealtimeLog entry.
 */
public class ApmTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// past the logging watch's first drain: the records below are made while it waits
		Thread.sleep(3000);
	}

	@Test
	public void incidentsBecomeApmRowsAndRealtimeEntries() throws Exception {
		// Takes one second before now, cut to whole seconds, so rows stamped during this test
		// still pass the apm_time >= since filter.
		String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 1000));
		// The nanoTime marker makes the error message and the query parameter match only rows from
		// this run.
		String m = "m" + System.nanoTime();
		String action = ApmAction.class.getName();
		WebApp.get("/t7/error.do?m=" + m);
		// Runs 0 ms against a 5000 ms limit, so no warning is expected; only the next call should
		// produce the single ACTION TIME WARNING.
		WebApp.get("/t7/slow.do?max=5000&ms=0");
		assertEquals("slow", WebApp.get("/t7/slow.do?max=1&ms=30").body.trim());
		WebApp.get("/t7/sqlerror.do?m=" + m);
		// A 0.05 s sleep against a 10 ms limit gives a service time warning; the next call, 0 s
		// against 3000 ms, must not give one.
		assertEquals("sql done", WebApp.get("/t7/sqlslow.do?max=10&sec=0.05").body.trim());
		WebApp.get("/t7/sqlslow.do?max=3000&sec=0");

		// the logging watch drains the queue every 10 s
		long end = System.currentTimeMillis() + 40000;
		// Waits up to 40 s, stopping as soon as each of the four types has at least one row.
		while (System.currentTimeMillis() < end && (rows("APPLICATION ERROR", "apm_msg like :v", "t7 error " + m + " %", since) == 0
				|| rows("ACTION TIME WARNING", "apm_url = :v", "/t7/slow.do", since) == 0
				|| rows("SERVICE ERROR", "apm_program = :v", action + ".doSqlError", since) == 0
				|| rows("SERVICE TIME WARNING", "apm_program = :v", action + ".doSqlSlow", since) == 0)) {
			Thread.sleep(1000);
		}
		assertEquals(1, rows("APPLICATION ERROR", "apm_msg like :v", "t7 error " + m + " %", since));
		assertEquals(1, rows("ACTION TIME WARNING", "apm_url = :v", "/t7/slow.do", since));
		assertEquals(1, rows("SERVICE ERROR", "apm_program = :v", action + ".doSqlError", since));
		assertEquals(1, rows("SERVICE TIME WARNING", "apm_program = :v", action + ".doSqlSlow", since));

		assertEquals(1, entries(RealtimeLog.getAppErr(), "t7 error " + m));
		assertEquals(1, entries(RealtimeLog.getActionWarn(), "/t7/slow.do"));
		assertEquals(1, entries(RealtimeLog.getDBErr(), action + ".doSqlError"));
		assertEquals(1, entries(RealtimeLog.getDBWarn(), action + ".doSqlSlow"));
		// The failed statement's bound parameter holds the marker, so exactly one SERVICE ERROR
		// row carries it.
		assertTrue(rows("SERVICE ERROR", "apm_query_params like :v", "%" + m + "%", since) == 1);
	}

	@Test
	public void realtimeListsReadWhileRecordsArrive() {
		// The test passes only if adding to the console list while iterating it throws nothing.
		RealtimeLog.setConsole("t7 first");
		for (Object o : RealtimeLog.getConsole()) {
			RealtimeLog.setConsole("t7 next");
		}
	}

	/**
	 * Binds the caller's extra condition through :v; where must refer to :v.
	 */
	private static int rows(String type, String where, String value, String since) throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.query("select count(*) cnt from zenterel_apm where apm_type = :t and apm_time >= :s and " + where);
		db.set("t", type);
		db.set("s", since);
		db.set("v", value);
		return db.executeDData().getInt("cnt");
	}

	private static int entries(ArrayList list, String text) {
		int n = 0;
		// Walks a copy, so entries added by other threads during the count do not change the list
		// being walked.
		for (Object o : new ArrayList(list)) {
			LogBean b = (LogBean) o;
			// An entry matches when its message starts with text, or when its URL or program
			// equals text exactly.
			if (b.apm_msg.startsWith(text) || text.equals(b.apm_url) || text.equals(b.apm_program)) {
				n++;
			}
		}
		return n;
	}
}
