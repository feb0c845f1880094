/*
 * Runs the performance watch for one service name and checks the samples it leaves in a Redis
 * list, with the newest at index 0 and fields split on ←. It then checks how those samples move
 * into zenterel_apm_data and how old rows are pruned there. Setup tags rows with this service and
 * this app's port, so count and clean touch only them. A 1000-byte upload file and two dated rows
 * are planted before the tests run. The tests cover the console-only feed and sampling with a zero
 * storage size.
 */
package org.zenterel.framework.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.SimpleDataBase;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.RedisPool;

import redis.clients.jedis.Jedis;

/**
 * The performance watch pushes a sample every 5 s to Redis JSK_PERFORMANCE_<service>, moves old
 * samples into zenterel_apm_data and prunes rows past PERFORMANCE.save_days; the realtime feed
 * answers the newest sample to the console user only.
 */
public class PerformanceTest {

	static final String SERVICE = "t7perf";
	static final String KEY = "JSK_PERFORMANCE_" + SERVICE;
	static final long DAY = 86400000L;
	/**
	 * Written with 1000 zero bytes in setup; the first test expects d[15] to be at least 1000.
	 */
	static final File UPLOAD = new File("target/zenterel/WEB-INF/upload/default/t7.bin");

	@BeforeClass
	public static void start() throws Exception {
		// as -Djstark.servicename=t7perf does: this JVM's samples only
		ApplicationMaster.vmenv.put("servicename", SERVICE);
		// The watch starts only when this flag is set.
		WebApp.config("watch", "PERFORMANCE.startup", "true");
		WebApp.start();
		// Clears what an earlier run left before new rows go in.
		clean();
		UPLOAD.getParentFile().mkdirs();
		Files.write(UPLOAD.toPath(), new byte[1000]);
		// rows of this port: one older than PERFORMANCE.save_days (10), one newer
		sql("insert into zenterel_apm_data(d1, d2, d3, d8) values(:s, :t, :m, :p)", System.currentTimeMillis() - 11 * DAY, "t7old");
		sql("insert into zenterel_apm_data(d1, d2, d3, d8) values(:s, :t, :m, :p)", System.currentTimeMillis() - DAY, "t7new");
	}

	@AfterClass
	public static void clean() throws Exception {
		// Only :s is in the statement, so every row of this service is deleted, whatever time and
		// mark are given.
		sql("delete from zenterel_apm_data where d1 = :s", 0, "");
		try (Jedis jedis = RedisPool.getInstance().jedispool.getResource()) {
			jedis.del(KEY);
		}
		UPLOAD.delete();
	}

	@Test
	public void samplesGoToRedisThenToTheDatabaseAndOldRowsArePruned() throws Exception {
		// the first request gives the port, its session is counted by ZenteRelSessionListener
		WebApp.get("/hello.do");
		String[] d = newest();
		long end = System.currentTimeMillis() + 15000;
		// Waits up to 15 s for a sample whose d[25] is at least 1, meaning the session opened by
		// the request has been counted.
		while (System.currentTimeMillis() < end && (d == null || CoreUtils.toLong(d[25]) < 1)) {
			Thread.sleep(500);
			d = newest();
		}
		// d[0] is the service and d[7] the port; field i maps to database column d(i+1), so d[1]
		// is stored as d2.
		assertEquals(SERVICE, d[0]);
		assertEquals(String.valueOf(WebApp.port), d[7]);
		assertTrue(CoreUtils.toLong(d[25]) >= 1);
		assertTrue(CoreUtils.toLong(d[15]) >= 1000);
		for (int i : new int[] { 18, 19, 27, 28, 30, 31 }) {
			assertTrue("d" + (i + 1) + "=" + d[i], CoreUtils.toDouble(d[i]) > 0);
		}
		assertTrue(CoreUtils.toDouble(d[26]) >= 0 && CoreUtils.toLong(d[21]) >= 0 && CoreUtils.toLong(d[23]) >= 0);

		// a backlog of 60 older samples: the 11th tick moves the oldest into the database
		long old = CoreUtils.toLong(d[1]) - 3600000;
		try (Jedis jedis = RedisPool.getInstance().jedispool.getResource()) {
			for (int i = 0; i < 60; i++) {
				// Swaps only the timestamp field. The separators around it keep the replacement
				// from matching the same digits in other fields.
				jedis.rpush(KEY, String.join("\u2190", d).replaceFirst("\u2190" + d[1] + "\u2190", "\u2190" + old + "\u2190"));
			}
		}
		// Moves the tick counter forward, so the next tick is the 11th one that moves the backlog
		// and prunes.
		ApplicationMaster.apm_count = 10;
		end = System.currentTimeMillis() + 20000;
		// The test is done once some sample stamped old has reached d2 and the 11-day row is gone.
		// The 1-day row must stay.
		while (System.currentTimeMillis() < end && (count("d2", old) == 0 || count("d3", "t7old") > 0)) {
			Thread.sleep(500);
		}
		assertTrue(count("d2", old) > 0);
		assertEquals(0, count("d3", "t7old"));
		assertEquals(1, count("d3", "t7new"));
	}

	@Test
	public void apmDataAnswersTheConsoleUserOnly() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && newest() == null) {
			Thread.sleep(500);
		}
		CloseableHttpClient console = WebApp.browser();
		assertEquals("login ZENTEREL", WebApp.get(console, "/t7/login.do?id=ZENTEREL").body.trim());
		WebApp.Response r = WebApp.get(console, "/jstarkconsole/apm_data.do");
		assertTrue(r.header("Content-Type").startsWith("text/xml"));
		assertTrue(r.body, r.body.contains("<response><message><d2>") && r.body.contains("</message></response>"));
		String d2 = r.body.substring(r.body.indexOf("<d2>") + 4, r.body.indexOf("</d2>"));
		try (Jedis jedis = RedisPool.getInstance().jedispool.getResource()) {
			// Checks the two newest samples, because a new one may be pushed between the feed's
			// answer and this read.
			List<String> two = jedis.lrange(KEY, 0, 1);
			assertTrue(d2, two.get(0).startsWith(SERVICE + "\u2190" + d2) || two.get(1).startsWith(SERVICE + "\u2190" + d2));
		}

		CloseableHttpClient other = WebApp.browser();
		assertEquals("login ADA", WebApp.get(other, "/t7/login.do?id=ADA").body.trim());
		// Another logged-in user and an anonymous request both get an empty body.
		assertEquals("", WebApp.get(other, "/jstarkconsole/apm_data.do").body);
		assertEquals("", WebApp.get("/jstarkconsole/apm_data.do").body);
	}

	@Test
	public void samplesGoOnWithoutAStorageSize() throws Exception {
		WebApp.config("fileupload", "UPLOAD.default.storage_size", "0");
		try {
			long since = System.currentTimeMillis();
			String[] d = newest();
			// Waits for a sample stamped after since, which shows that sampling goes on with a
			// storage size of 0.
			while (System.currentTimeMillis() < since + 15000 && (d == null || CoreUtils.toLong(d[1]) < since)) {
				Thread.sleep(500);
				d = newest();
			}
			assertTrue(CoreUtils.toLong(d[1]) >= since);
		} finally {
			// Restored in finally, so later tests see a nonzero size.
			WebApp.config("fileupload", "UPLOAD.default.storage_size", "1073741824");
		}
	}

	static String[] newest() throws Exception {
		try (Jedis jedis = RedisPool.getInstance().jedispool.getResource()) {
			List<String> list = jedis.lrange(KEY, 0, 0);
			// Returns null when the list is empty.
			return list.isEmpty() ? null : list.get(0).split("\u2190");
		}
	}

	static int count(String column, Object value) throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.query("select count(*) cnt from zenterel_apm_data where d1 = :s and d8 = :p and " + column + " = :v");
		db.set("s", SERVICE);
		db.set("p", String.valueOf(WebApp.port));
		db.set("v", value);
		return db.executeDData().getInt("cnt");
	}

	/**
	 * Binds all four names; each statement uses only those it names.
	 */
	static void sql(String query, long time, String mark) throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.query(query);
		db.set("s", SERVICE);
		db.set("t", time);
		db.set("m", mark);
		db.set("p", String.valueOf(WebApp.port));
		db.execute();
	}
}
