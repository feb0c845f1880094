/*
 * Starts the app with the scheduler watch on and serves one request so the JDCP pool holds
 * connections. It then stops the app and checks the shutdown flag, the four watch executors, the
 * pool and the Redis pool. Running two collectors by hand after the stop must change neither the
 * pool count nor any slot's closed state.
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.RedisPool;
import org.zenterel.framework.watch.ZenteRelCollectorJDCP;
import org.zenterel.framework.watch.ZenteRelCollectorScheduler;
import org.zenterel.framework.watch.ZenteRelContextListener;

/**
 * Stopping the web app ends its watches and closes the JDCP and Redis pools.
 */
public class ShutdownTest {

	@Test
	public void stoppingTheWebAppEndsWatchesAndPool() throws Exception {
		WebApp.config("watch", "SCHEDULER.startup", "true");
		WebApp.start();
		assertEquals(200, WebApp.get("/hello.do?name=t8").status);
		// Recorded so the count after the stop and the later collector runs can be compared.
		int open = JDataFactory.getPoolCount();
		assertTrue(open > 0);

		WebApp.stop();
		assertTrue(ApplicationMaster.shutdown);
		for (ScheduledThreadPoolExecutor exec : new ScheduledThreadPoolExecutor[] { ZenteRelContextListener.exec_logging,
				ZenteRelContextListener.exec_jdcp, ZenteRelContextListener.exec_performance, ZenteRelContextListener.exec_scheduler }) {
			assertTrue(exec.isTerminated());
		}
		// a watch run after the stop leaves the pool and the scheduler alone
		new ZenteRelCollectorJDCP().run();
		new ZenteRelCollectorScheduler().run();
		assertEquals(open, JDataFactory.getPoolCount());
		// Every slot up to the maximum count is expected closed, not just the ones in use.
		for (int i = 0; i < JDataFactory.getMaxCount(); i++) {
			assertTrue(((JDataSource) JDataFactory.getPoolList().get(i)).isClosed());
		}
		assertTrue(RedisPool.getInstance().jedispool.isClosed());
	}
}
