/*
 * Exercises the framework's caches and record containers: MemDB keeping DData records, paged DList
 * lists, plain keys and hashes in Redis with expiry; JCache keeping in-process copies and trimming
 * itself once it grows past a configured count; and the DData and DList getters, sorts, sums,
 * joins and row and column walks. The static helpers build a fixed three-row list, join one column
 * into a comma string, and read a key's remaining lifetime straight from the Redis pool, so the
 * asserts can check the key names MemDB writes. The tests share the MemDB and JCache singletons
 * and use keys starting with "t6_".
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.RedisPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * MemDB against Redis, JCache copies and eviction, and DData/DList helpers.
 */
public class DataCacheTest {

	/**
	 * The column is set as "Name" but read back as "name" and "NAME" below, so the tests rely on
	 * DData keys matching regardless of case.
	 */
	static DData row(String name, String grp, String qty) {
		DData d = new DData();
		d.set("Name", name);
		d.set("grp", grp);
		d.set("qty", qty);
		return d;
	}

	/**
	 * Rows b, a, c with qty 10, 9, 100 and grp x, y, x: a text sort and a numeric sort on qty give
	 * different orders, and the y row splits the x rows.
	 */
	static DList list() {
		DList l = new DList();
		l.add(row("b", "x", "10"));
		l.add(row("a", "y", "9"));
		l.add(row("c", "x", "100"));
		return l;
	}

	/**
	 * Reads each cell by index rather than through next(), giving for example "b,a,c" for the name
	 * column of list().
	 */
	static String col(DList l, String key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.size(); i++) sb.append(i > 0 ? "," : "").append(l.getString(i, key));
		return sb.toString();
	}

	/**
	 * Redis answers -1 for a key without expiry and -2 for a missing key, and the asserts below
	 * use both; try-with-resources hands the connection back to the pool.
	 */
	static long ttl(String key) {
		try (Jedis jedis = RedisPool.getInstance().jedispool.getResource()) {
			return jedis.ttl(key);
		}
	}

	@Test
	public void memDbKeepsDataListsKeysAndHashes() throws Exception {
		MemDB m = MemDB.getInstance();
		// The qty "1,234" comes back as 1234 through getInt, and the jskroot_ column is not
		// stored, so it reads as null after the round trip.
		DData d = row("kim", "x", "1,234");
		d.set("jskroot_hidden", "no");
		m.setDData("t6_dd", d);
		assertTrue(m.isDData("t6_dd"));
		DData r = m.getDData("t6_dd");
		assertEquals("kim", r.getString("name"));
		assertEquals(1234, r.getInt("qty"));
		assertTrue(r.nullString("jskroot_hidden"));
		assertFalse(m.isDData("t6_none"));
		// A missing key gives an empty DData rather than null.
		assertTrue(m.getDData("t6_none").isNull());

		DList l = list();
		// The page number is stored with the list: getPage returns it, and the Redis key written
		// later ends in ":2".
		l.setPage(2, 3);
		m.setDList("t6_dl", l);
		DList rl = m.getDList("t6_dl");
		assertEquals("b,a,c", col(rl, "name"));
		assertEquals(2, rl.getPage());

		m.set("t6_s", "v1");
		assertEquals("v1", m.get("t6_s"));
		m.hset("t6_h", "a", "1");
		m.hset("t6_h", "b", "2");
		// An empty value leaves the earlier "2" in place, as the next assert shows.
		m.hset("t6_h", "b", "");
		assertEquals("2", m.hget("t6_h", "b"));
		m.hdel("t6_h", "a");
		assertEquals("{b=2}", m.hgetAll("t6_h").toString());

		// expiry by seconds and by a date one hour ahead; a date of another form is ignored
		m.setDData("t6_dd", d, 100);
		// The record lives under the name plus ":ZENTEREL:DDATA"; the window from 90 to 100 allows
		// for the time between the write and the read.
		assertTrue(ttl("t6_dd:ZENTEREL:DDATA") > 90 && ttl("t6_dd:ZENTEREL:DDATA") <= 100);
		// A "yyyy-MM-dd HH:mm:ss" time 3,600,000 ms ahead gives a lifetime just under 3600 s.
		String hour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
		m.setDList("t6_dl", l, hour);
		assertTrue(ttl("t6_dl:ZENTEREL:DLIST:2") > 3590 && ttl("t6_dl:ZENTEREL:DLIST:2") <= 3600);
		m.expire("t6_s", hour);
		assertTrue(ttl("t6_s") > 3590 && ttl("t6_s") <= 3600);
		// A date without a time part is ignored, so the hash keeps no expiry and Redis reports -1.
		m.expire("t6_h", "2099-01-01");
		assertEquals(-1, ttl("t6_h"));

		// nothing to store: stored as empty
		DData none = new DData();
		none.set("jskroot_hidden", "no");
		// A record whose only column is a jskroot_ one reads back empty, yet appended to the list
		// it still counts as a fourth row.
		m.setDData("t6_dd", none);
		assertTrue(m.getDData("t6_dd").isNull());
		l.add(none);
		m.setDList("t6_dl", l);
		assertEquals(4, m.getDList("t6_dl").size());

		m.del("t6_dl");
		assertFalse(m.isDList("t6_dl"));
		// After del on the base name, isDList is false and Redis reports -2 for the page-0 key.
		assertEquals(-2, ttl("t6_dl:ZENTEREL:DLIST:0"));
		m.del("t6_dd");
		m.del("t6_s");
		m.del("t6_h");
		assertNull(m.get("t6_s"));
	}

	@Test
	public void memDbWritesWithOneConnectionFree() throws Exception {
		JedisPool pool = RedisPool.getInstance().jedispool;
		// Borrows connections until only one below the JedisPool default maximum is active, then
		// runs both MemDB writes on another thread, so a write that needed two connections at once
		// would not finish within the 10 s wait.
		ArrayList<Jedis> held = new ArrayList<Jedis>();
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			while (pool.getNumActive() < new JedisPoolConfig().getMaxTotal() - 1) held.add(pool.getResource());
			exec.submit(() -> {
				MemDB.getInstance().setDData("t6_busy", row("kim", "x", "1"));
				MemDB.getInstance().setDList("t6_busy", list());
				return null;
			}).get(10, TimeUnit.SECONDS);
		} finally {
			// The held connections go back to the pool even when the wait times out, and the list
			// is only read back after that.
			for (Jedis jedis : held) jedis.close();
			exec.shutdown();
		}
		assertEquals(3, MemDB.getInstance().getDList("t6_busy").size());
		MemDB.getInstance().del("t6_busy");
	}

	@Test
	public void jCacheKeepsCopiesAndEvictsTheLeastUsed() throws Exception {
		DData d = row("kim", "x", "1");
		// JCache keeps and hands out copies: renaming the original after the put, or the returned
		// record after a get, leaves "kim" in the cache.
		JCache.setDData("t6_d", d);
		d.set("name", "lee");
		JCache.getDData("t6_d").set("name", "park");
		assertEquals("kim", JCache.getDData("t6_d").getString("name"));
		DList l = list();
		JCache.setDList("t6_l", l);
		l.add(row("d", "y", "1"));
		assertEquals(3, JCache.getDList("t6_l").size());
		assertTrue(JCache.isDList("t6_l"));
		assertFalse(JCache.isDData("t6_l"));
		// Asking for a DData under a key that holds a list gives an empty record.
		assertTrue(JCache.getDData("t6_l").isNull());
		JCache.remove("t6_d");
		JCache.remove("t6_l");
		assertFalse(JCache.isDData("t6_d"));

		// above 100 entries the cache keeps the 70% most recently used and the newest
		WebApp.config("DATACACHE.cache_max_cnt", "100");
		// Entries are written 2 ms apart so their use times differ. Reading e0 makes it the most
		// recent, so the add of e100 keeps e0 and e31..e99 (70 entries) plus e100, which is 71,
		// and drops e1..e30.
		for (int i = 0; i < 100; i++) {
			JCache.setDData("t6_e" + i, d);
			Thread.sleep(2);
		}
		JCache.getDData("t6_e0");
		Thread.sleep(2);
		JCache.setDData("t6_e100", d);
		assertEquals(71, JCache.getTable().size());
		assertTrue(JCache.isDData("t6_e0"));
		assertFalse(JCache.isDData("t6_e30"));
		assertTrue(JCache.isDData("t6_e31"));
	}

	@Test
	public void dataAndListHelpers() throws Exception {
		DData d = row("Kim", "x", "1,234");
		d.set("rate", "2.5");
		d.set("ok", "TRUE");
		assertEquals("Kim", d.getString("NAME"));
		assertEquals(1234, d.getInt("qty"));
		assertEquals(1234L, d.getLong("qty"));
		// 2.5 read with getInt gives 3, text gives 0, and a missing key gives the default.
		assertEquals(3, d.getInt("rate"));
		assertEquals(2.5, d.getDouble("rate"), 0);
		assertTrue(d.getBoolean("ok"));
		assertEquals(0, d.getInt("name"));
		assertEquals(7, d.getInt("missing", 7));
		d.set("tags", new ArrayList<String>(Arrays.asList("a", "b")));
		assertEquals("[a, b]", d.getArrayList("tags").toString());
		// to_html is static and shared, so it is switched off again straight after the escaped
		// read of the String[] value.
		ApplicationMaster.to_html = true;
		d.set("tag", new String[] { "<b>" });
		assertEquals("&lt;b&gt;", d.getDList("tag").getString(0, "tag"));
		ApplicationMaster.to_html = false;

		DList l = list();
		l.setSort("name", "asc");
		assertEquals("a,b,c", col(l, "name"));
		// setSort compares text, so "100" sorts before "9"; setSortInt compares numbers.
		l.setSort("qty", "asc");
		assertEquals("10,100,9", col(l, "qty"));
		l.setSortInt("qty", "asc");
		assertEquals("9,10,100", col(l, "qty"));
		l.setSortInt("qty", "desc");
		// Reversing the descending 100,10,9 gives ascending order again.
		l.reverse();
		assertEquals("9,10,100", col(l, "qty"));
		// A direction of "up" still gives ascending order here.
		l.setSort("name", "up");
		assertEquals("a,b,c", col(l, "name"));

		l.setGroup(new String[] { "qty" });
		// Sum 10 + 9 + 100 = 119 and average 119 / 3 over the three rows.
		assertEquals(119, l.getSum("qty"), 0);
		assertEquals(119 / 3.0, l.getAvg("qty"), 0.0001);

		DList prices = new DList();
		for (String p : new String[] { "p1", "p2", "p3" }) {
			DData pd = new DData();
			pd.set("price", p);
			prices.add(pd);
		}
		// The price column is copied onto the rows by position.
		l.setJoin(prices);
		assertEquals("p1,p2,p3", col(l, "price"));
		// The second join, with two rows against three, leaves the earlier prices p1, p2, p3
		// unchanged.
		prices.remove(0);
		prices.getDData(0).set("price", "other");
		l.setJoin(prices);
		assertEquals("p1,p2,p3", col(l, "price"));

		// rows grouped by grp: x spans two rows
		l.setSort("grp", "asc");
		// After sorting, grp reads x, x, y: isRow(0) holds on the first row of each run, and
		// getRow(0) gives that run's length, so the output is 2, 0, 1.
		l.setRow(new String[] { "grp" });
		StringBuilder rows = new StringBuilder();
		while (l.next()) rows.append(l.isRow(0) ? l.getRow(0) : 0);
		assertEquals("201", rows.toString());
		assertTrue(l.isLast());
		// x, x, y, x: the span of the first x ends at y
		l.add(row("d", "x", "1"));
		l.setRow(new String[] { "grp" });
		// init rewinds the cursor; the added x comes after y, so it starts a run of its own and
		// the output is 2, 0, 1, 1.
		l.init();
		rows.setLength(0);
		while (l.next()) rows.append(l.isRow(0) ? l.getRow(0) : 0);
		assertEquals("2011", rows.toString());

		// two columns a line: the last line is filled with an empty cell
		DList c = list();
		// Three rows two to a line leave the last line one short, and its empty cell reads as ""
		// for name.
		c.setCol(2);
		StringBuilder cells = new StringBuilder();
		while (c.next()) cells.append(c.isColFirst() ? "[" : "").append(c.getString("name")).append(c.isColLast() ? "]" : ",");
		assertEquals("[b,a][c,]", cells.toString());

		// The limit is 4 only while g is built and 0 afterwards; with init between the two passes,
		// next() returns true three times in all.
		WebApp.config("DLIST.max_next_count", "4");
		DList g = list();
		WebApp.config("DLIST.max_next_count", "0");
		int n = 0;
		while (g.next()) n++;
		g.init();
		while (g.next()) n++;
		assertEquals(3, n);
	}
}
