/*
 * Runs one tick of performance collection when performance and Redis are both enabled and no
 * shutdown is flagged. Each tick records APM data through ZenteRelCollector. Once per calendar day
 * it also resets request counters and calls the APM delete. Every eleventh tick it pops queued
 * performance rows from MeteorManager and writes them through WatchDataBase. The tick counter and
 * the day marker are shared ApplicationMaster statics.
 */
package org.zenterel.framework.watch;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.WatchDataBase;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.MeteorManager;
import org.zenterel.framework.core.hs.PerformanceAgent;

public class ZenteRelCollectorPerformance implements Runnable {
	@Override
	public void run()
	{
		if(!ApplicationMaster.is_performance || !ApplicationMaster.is_redis)
			return;
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = timestampFormat.format(new Date());
		try
		{
			if(ApplicationMaster.shutdown)
				return;

			ApplicationMaster.apm_count++;

			Thread.currentThread().setName("ZENTEREL PERFORMANCE WATCHER-"+timestamp);

			ZenteRelCollector.setApmData();

			// The date check makes the reset fire on the first tick of each new day; with no port
			// configured it never fires.
			if(ApplicationMaster.port != null && !"".equals(ApplicationMaster.port) && !ApplicationMaster.apm_change_date.equals(CoreUtils.getTime("yyyyMMdd"))) {
				ApplicationMaster.apm_change_date = CoreUtils.getTime("yyyyMMdd");
				PerformanceAgent.setHttpRequestInit();
				ZenteRelCollector.setApmDelete();
			}

			// After a reset the counter runs 1 to 11, so the flush happens on every 11th tick.
			if(ApplicationMaster.apm_count > 10) {
				ApplicationMaster.apm_count = 0;
				DList apmList = MeteorManager.getInstance().getPerformancePop();
				if(apmList.size() > 0)
				{
					WatchDataBase watchDataBase = new WatchDataBase();
					watchDataBase.setDatabasePerformanceData(apmList);
				}
			}
		} catch(Exception e) {
			// Errors are logged only while Redis is still marked available.
			if(ApplicationMaster.is_redis)
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"ㆍJSTARKFRAMEWORK PERFORMANCE WATCH STOP");
		}
	}
}
