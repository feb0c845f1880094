/*
 * Runs one check of the database connection pool. It names its thread with the start time and,
 * unless ApplicationMaster.shutdown is set, calls JDataFactory.setNag. If anything throws, the
 * thread gets a general name back, a stop line is logged, and the
 * ZenteRelContextListener.exec_jdcp executor is shut down.
 */
package org.zenterel.framework.watch;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zenterel.framework.core.JDataFactory;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.hs.ApplicationMaster;

/**
* zenteRel APM DBConnectionFactory Verify ZenteRelCollectorJDCP<br>
* @category 상주형 JDCP 구동기
*/

public class ZenteRelCollectorJDCP implements Runnable
{
	// RUN
	@Override
	public void run() 
	{
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	
		try
		{
			// CHECK THREAD NAME
      		Thread.currentThread().setName("ZENTEREL JDCP WATCHER-"+timestamp);

			// Watch Run
			if (ApplicationMaster.shutdown == false) JDataFactory.setNag();
		}
		catch (Exception e)
		{
			Thread.currentThread().setName("ZENTEREL FRAMEWORK THREAD");
			JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JDCP WATCH STOP");
			ZenteRelContextListener.exec_jdcp.shutdown();
		}
	}
}
