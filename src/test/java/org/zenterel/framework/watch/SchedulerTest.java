/*
 * Drives the scheduler watch directly through tick, one run waited for on its own executor. The
 * layout is checked through zenterel_schedule_today, and the runs through
 * zenterel_schedule_result. An instance lays out the day only when its pid:uid is the value stored
 * under JSK_SCHEDULER, which the named method sets. scheduler_host sends each due run back to this
 * web app, where the test action answers with the decoded fields of the posted message. Rows are
 * named SCH…, so clean removes only the test's own rows.
 */
package org.zenterel.framework.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.SimpleDataBase;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.RedisPool;

import redis.clients.jedis.Jedis;

/**
 * The scheduler of the started web app lays out SCH rows for the day and posts each due run to its
 * action. Only SCH rows are touched, except today's layout flag, which is cleared so the day is laid
 * out again with the new rows (as the scheduler does on a day's first run).
 */
public class SchedulerTest {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, because Sunday is 1.
	 */
	static final String[] WEEK = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

	@BeforeClass
	public static void start() throws Exception {
		WebApp.config("watch", "SCHEDULER.startup", "true");
		// below the floor of 30000 ms
		WebApp.config("watch", "SCHEDULER.interval", "5000");
		WebApp.start();
		// Due runs post to this test web app.
		ApplicationMaster.scheduler_host = WebApp.url("");
		clean();
	}

	@AfterClass
	public static void clean() throws Exception {
		for (String table : new String[] { "zenterel_schedule_result", "zenterel_schedule_today", "zenterel_schedule" }) {
			sql("delete from " + table + " where sch_no like 'SCH%'");
		}
	}

	/**
	 * Values bind in order as :p0, :p1, …
	 */
	static void sql(String query, Object... values) throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.query(query);
		for (int i = 0; i < values.length; i++) {
			db.set("p" + i, values[i]);
		}
		db.execute();
	}

	/**
	 * Queries alias their two columns a and b; each row becomes "a b".
	 */
	static List<String> rows(String query) throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.query(query);
		DList list = db.executeDList();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			rows.add(list.getString(i, "a") + " " + list.getString(i, "b"));
		}
		return rows;
	}

	/**
	 * The "HH:mm" value splits into hour (chars 0–1) and minute (from char 3). The start date is
	 * fixed at 2000-01-01, and key fills both key columns.
	 */
	static void row(String no, String method, String key, String use, String endDate, String hhmm, int term, String weeks, String days) throws Exception {
		sql("insert into zenterel_schedule(sch_no, sch_name, sch_domethod, sch_key1, sch_key2, use_flag, rp_s_date, rp_e_date, rp_hour, rp_min, rp_term, rp_weeks, rp_days)"
				+ " values(:p0, :p1, :p2, :p3, :p4, :p5, '2000-01-01', :p6, :p7, :p8, :p9, :p10, :p11)",
				no, no, method, key, key, use, endDate, hhmm.substring(0, 2), hhmm.substring(3), term, weeks, days);
	}

	static void named(String value) {
		try (Jedis jedis = RedisPool.getInstance().jedispool.getResource()) {
			jedis.set("JSK_SCHEDULER", value);
		}
	}

	/** One run of the scheduler watch on its own executor, waited for. */
	static void tick() throws Exception {
		ZenteRelContextListener.exec_scheduler.submit(new ZenteRelCollectorScheduler()).get(60, TimeUnit.SECONDS);
	}

	@Test
	public void rowsAreLaidOutForTheDayAndDueRunsPostToTheirAction() throws Exception {
		// The 5000 ms interval set at start is raised to the 30000 ms floor.
		assertEquals(30000, ApplicationMaster.scheduler_interval);
		// After second 50 there may not be enough time before the next minute for the layout
		// ticks, so the test moves into the next minute first.
		if (Calendar.getInstance().get(Calendar.SECOND) > 50) {
			Thread.sleep(12000);
		}
		Calendar now = Calendar.getInstance();
		Calendar due = (Calendar) now.clone();
		// Due is the next whole minute: at 10:15:20, due is 10:16:00 and at is "10:16".
		due.add(Calendar.MINUTE, 1);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		String today = CoreUtils.getTime("yyyy-MM-dd");
		String at = new SimpleDateFormat("HH:mm").format(due.getTime());
		// Skips the test when the due minute is 00:00 or 00:01, near the day change.
		Assume.assumeTrue(at.compareTo("00:01") > 0);
		// A 32-hex key opens the message; SCHC's non-hex key is expected to fail.
		String key = CoreUtils.getRandomHexString(32);
		String dd = CoreUtils.getTime("dd");
		String week = WEEK[now.get(Calendar.DAY_OF_WEEK) - 1];
		boolean last = now.get(Calendar.DAY_OF_MONTH) == now.getActualMaximum(Calendar.DAY_OF_MONTH);

		// another instance is named in Redis while the rows go in: this one lays out nothing
		named("t8-other:0");
		sql("delete from zenterel_schedule_log where sch_date=:p0", today);
		row("SCHA", "/t8/sch.do", key, "Y", "2999-12-31", at, 0, "", "");
		// Its weeks include today, but the action does not exist, so its run ends as an error.
		row("SCHB", "/t8/missing.do", key, "Y", "2999-12-31", at, 0, "fri;" + week + ";", "");
		row("SCHC", "/t8/sch.do", "t8-not-hex", "Y", "2999-12-31", at, 0, "", "01;" + dd + ";");
		// Dividing by 7 gives the index of tomorrow, so SCHD is never laid out today.
		row("SCHD", "/t8/sch.do", key, "Y", "2999-12-31", at, 0, WEEK[now.get(Calendar.DAY_OF_WEEK) % 7] + ";", "");
		// Laid out only when today is the month's last day.
		row("SCHE", "/t8/sch.do", key, "Y", "2999-12-31", at, 0, "", "last;");
		// A run every 480 minutes from 00:00 gives 08:00 and 16:00; only those still ahead of now
		// are expected.
		row("SCHF", "/t8/sch.do", key, "Y", "2999-12-31", "00:00", 480, "", "");
		// A term of 1500 minutes is longer than a day, and nothing is expected for it.
		row("SCHG", "/t8/sch.do", key, "Y", "2999-12-31", "00:00", 1500, "", "");
		// SCHH is off, and SCHI ended in 2001; neither is expected.
		row("SCHH", "/t8/sch.do", key, "N", "2999-12-31", at, 0, "", "");
		row("SCHI", "/t8/sch.do", key, "Y", "2001-01-01", at, 0, "", "");
		row("SCHJ", "/t8/sch.do", key, "Y", "2999-12-31", "00:00", 1, "", ""); // 1439 runs a day
		tick();
		// SCHJ's 1439 rows are left out here and checked separately by their last time.
		String laid = "select sch_no a, r_date b from zenterel_schedule_today where sch_no like 'SCH%' and sch_no <> 'SCHJ' order by sch_no, r_date";
		// Nothing is laid out while another instance is named.
		assertEquals(new ArrayList<String>(), rows(laid));

		named(ApplicationMaster.pid + ":" + ApplicationMaster.uid);
		tick();
		List<String> expected = new ArrayList<String>();
		// Matches the query's order: by sch_no, then time.
		for (String no : new String[] { "SCHA", "SCHB", "SCHC", last ? "SCHE" : "" }) {
			if (!"".equals(no)) {
				expected.add(no + " " + today + " " + at);
			}
		}
		for (String t : new String[] { "08:00", "16:00" }) {
			if (t.compareTo(new SimpleDateFormat("HH:mm").format(now.getTime())) > 0) {
				expected.add("SCHF " + today + " " + t);
			}
		}
		assertEquals(expected, rows(laid));
		assertEquals("[SCHJ " + today + " 23:59]", rows("select sch_no a, max(r_date) b from zenterel_schedule_today where sch_no = 'SCHJ'").toString());

		// Sleeps until half a second past the due minute, so the next tick finds the due rows.
		Thread.sleep(Math.max(0, due.getTimeInMillis() - System.currentTimeMillis()) + 500);
		tick();
		List<String> results = rows("select sch_no a, concat(sch_result, ' ', sch_msg) b from zenterel_schedule_result where sch_no in ('SCHA', 'SCHB', 'SCHC') order by sch_no");
		assertEquals(3, results.size());
		// The action prints fields 1 and 3 of the decoded message and whether the message checks
		// out within 120 s.
		assertEquals("SCHA S ran SCHA JSTARKSCHEDULE /t8/sch.do true", results.get(0).trim());
		assertEquals("SCHB E Please check the log.", results.get(1));
		// SCHC's key is not hex, so its run is recorded as an error.
		assertTrue(results.get(2), results.get(2).startsWith("SCHC E "));
		// Rows that ran leave today's layout.
		assertTrue(rows(laid).toString(), !rows(laid).toString().contains(at));
	}

	@Test
	public void dueRowsBeyondTenRunOnTheNextTick() throws Exception {
		clean();
		named(ApplicationMaster.pid + ":" + ApplicationMaster.uid);
		tick(); // today is laid out before the due rows go in
		for (int i = 10; i < 21; i++) {
			row("SCH" + i, "/t8/sch.do", "t8-not-hex", "N", "2999-12-31", "00:00", 0, "", "");
			// Eleven rows stamped far in the past are all due. They run even with use_flag N,
			// because they are placed straight into today's table.
			sql("insert into zenterel_schedule_today(sch_no, r_date) values(:p0, '2000-01-01 00:00')", "SCH" + i);
		}
		String ran = "select count(*) a, '' b from zenterel_schedule_result where sch_no like 'SCH%'";
		tick();
		// The first tick runs ten rows; the eleventh waits for the next tick.
		assertEquals("[10 ]", rows(ran).toString());
		tick();
		assertEquals("[11 ]", rows(ran).toString());
		clean();
	}
}
