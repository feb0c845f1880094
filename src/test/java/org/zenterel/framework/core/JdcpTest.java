package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.watch.ZenteRelCollectorJDCP;
import org.zenterel.framework.watch.ZenteRelContextListener;

/**
 * The JDCP watch of the started web app: it closes connections idle for over a minute down to
 * pool_min (on every second run) and checks idle ones with DATABASE.jdcp.test_query.
 */
public class JdcpTest {

	@BeforeClass
	public static void start() throws Exception {
		// below the floor of 60 s
		WebApp.config("DATABASE.jdcp.test_interval_sec", "10");
		// nothing else borrows from the pool
		WebApp.config("watch", "SCHEDULER.startup", "false");
		WebApp.config("watch", "PERFORMANCE.startup", "false");
		WebApp.start();
	}

	static JDataSource slot(int i) {
		return (JDataSource) JDataFactory.getPoolList().get(i);
	}

	/** Makes every open slot look unused for two minutes. */
	static void age() {
		for (int i = 0; i < JDataFactory.getMaxCount(); i++) {
			slot(i).lastTime -= 120000;
		}
	}

	/** One run of the JDCP watch on its own executor, waited for. */
	static void watch() throws Exception {
		ZenteRelContextListener.exec_jdcp.submit(new ZenteRelCollectorJDCP()).get(60, TimeUnit.SECONDS);
	}

	@Test
	public void watchShrinksIdleConnectionsAndTestsThem() throws Exception {
		Delayed next = null;
		while (next == null) {
			next = (Delayed) ZenteRelContextListener.exec_jdcp.getQueue().peek();
		}
		long delay = next.getDelay(TimeUnit.SECONDS);
		assertTrue("next run in " + delay + " s", delay > 30 && delay <= 60);

		int min = JDataFactory.getMinCount();
		JDataSource[] busy = new JDataSource[min + 2];
		for (int i = 0; i < busy.length; i++) {
			busy[i] = JDataFactory.getDataSource();
		}
		for (JDataSource ds : busy) {
			ds.close();
		}
		assertEquals(min + 2, JDataFactory.getPoolCount());
		age();
		watch();
		assertEquals(min + 2, JDataFactory.getPoolCount());
		for (int i = 0; i < min + 2; i++) {
			assertEquals("JDCP CONNECTION TEST", slot(i).getRunningClassMethodName());
		}
		watch();
		assertEquals(min, JDataFactory.getPoolCount());
		for (int i = 0; i < min + 2; i++) {
			assertEquals(i >= min, slot(i).getIsClosed());
		}

		// a test query that fails retires the connections it ran on; the next borrow reopens them
		WebApp.config("DATABASE.jdcp.test_query", "select * from t8_missing_table");
		age();
		watch();
		WebApp.config("DATABASE.jdcp.test_query", "select 1");
		assertEquals(0, JDataFactory.getPoolCount());
		JDataSource ds = JDataFactory.getDataSource();
		assertTrue(!ds.getConnection().isClosed());
		ds.close();
		assertEquals(min, JDataFactory.getPoolCount());

		// with every permit held by callers the test pass does not wait for one
		int permits = JDataFactory.pool_block.drainPermits();
		try {
			age();
			long start = System.currentTimeMillis();
			watch();
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			JDataFactory.pool_block.release(permits);
		}
	}
}
