/*
 * Starts and stops the framework's background watch work with the servlet context. On startup it
 * prepares the application context. It then reads JConfig and the "watch" JConfigEx section to
 * decide which collectors run, each on its own single-thread scheduled executor, and sets matching
 * ApplicationMaster flags that the rest of the framework reads. Most startup steps sit in their
 * own try block, so a failure writes one system log line and the next step still runs. On shutdown
 * it raises the shutdown flag, destroys the data factory, stops every executor with a short grace
 * period and closes the Redis pool.
 */
package org.zenterel.framework.watch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import zenterel.framework.ZenteRelInit;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JConfigEx;
import org.zenterel.framework.core.JDataFactory;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.MeteorManager;
import org.zenterel.framework.core.hs.RedisPool;
import org.zenterel.framework.web.annotation.AnnotationsManager;

import redis.clients.jedis.Jedis;

/**
<pre>

	APPLICATION 기동
	
	ZenteRelContextListener

	Logging, JDCP, Performance Data, Scheduler 등 watch 작업에 대한 기본 구성을 갖음
	
</pre>
**/
public class ZenteRelContextListener implements ServletContextListener{ 

	/**
	 * Each executor has one thread, so a collector's runs never overlap; they are static and live
	 * as long as this class, shared by every listener instance.
	 */
	public static final ScheduledThreadPoolExecutor	exec_logging = new ScheduledThreadPoolExecutor(1);

	public static final ScheduledThreadPoolExecutor	exec_jdcp = new ScheduledThreadPoolExecutor(1);
	
	public static final ScheduledThreadPoolExecutor	exec_performance = new ScheduledThreadPoolExecutor(1);
	
	public static final ScheduledThreadPoolExecutor	exec_scheduler = new ScheduledThreadPoolExecutor(1);

	public void contextInitialized(ServletContextEvent sce) 
	{    
		JConfig conf = JConfig.getInstance();
		JConfigEx confex = JConfigEx.getInstance("watch");
		
		// 1.1 APPLICATION CONTEXT -----------------------------
		if ( ApplicationMaster.initialize_context == false ) { ApplicationMaster.initializeContext(); }
		// 1.2 LOGGING WATCH -----------------------------------
		try
		{
			if ( ApplicationMaster.is_logging == true ) 
			{
				// Fixed at 10 seconds, not read from configuration; delay 0 makes the first
				// collection run immediately.
				int logging_interval = 10000;
				exec_logging.scheduleAtFixedRate(new ZenteRelCollectorLogging(), 0, logging_interval, TimeUnit.MILLISECONDS );
			}
		}catch(Exception ignore) { JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK LOGGING WATCH ERROR"); }
		// 1.3 JDCP WATCH --------------------------------------
		if ( conf.getBoolean("DATABASE.jdcp") == true ) 
		{ 
			// A failed JDataFactory init is only logged; the JDCP collector below is still
			// scheduled.
			try { JDataFactory.setInit(); } catch( Exception e ) { JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK JDCP INIT ERROR"); }
			try
			{
				int test_interval_sec = conf.getInt("DATABASE.jdcp.test_interval_sec");
				// Values under 60 seconds are raised: a configured 30 becomes 60, while 120 is
				// kept.
				if ( test_interval_sec < 60 ) { test_interval_sec = 60; }
				exec_jdcp.scheduleAtFixedRate(new ZenteRelCollectorJDCP(), 0, test_interval_sec, TimeUnit.SECONDS );	
			}catch(Exception ignore) { JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK JDCP WATCH ERROR"); }	
		}
		// 1.4 PERFORMANCE WATCH -------------------------------
		try
		{
			if ( confex.getBoolean("watch","PERFORMANCE.startup") == true )
			{ 
				// The flag and retention days are set before the collector is scheduled, because
				// its first run starts at once with delay 0.
				ApplicationMaster.is_performance = true;
				ApplicationMaster.apm_save_days = confex.getInt("watch","PERFORMANCE.save_days");
				exec_performance.scheduleAtFixedRate(new ZenteRelCollectorPerformance(), 0, 5000, TimeUnit.MILLISECONDS );
			}
		}catch(Exception ignore) { JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK PERFORMANCE WATCH ERROR"); }	
		// 1.5 TRACKING WATCH ----------------------------------
		if ( confex.getBoolean("watch","TRACKING.startup") == true ) 
		{
			ApplicationMaster.is_tracking = true;
			ApplicationMaster.tracking_save_days = confex.getInt("watch","TRACKING.save_days");
			// hidden_url and show_block are loaded here, so the first request already sees them.
			MeteorManager.getInstance();
		}
		// 1.6 ANNOTATION CHECK --------------------------------
		try
		{
			AnnotationsManager.annotations_check_time = 0;
			ZenteRelCollectorAnnotations.scanAnnotations();
		}catch(Exception ignore) { JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK ANNOTATION ERROR"); }
		
		// 1.7 APPLICATION STARTUP TIME ------------------------
		try
		{
			// Elapsed milliseconds from ApplicationMaster.application_started_time up to this
			// point, so it covers every startup step above.
			long started_time = (System.currentTimeMillis() - ApplicationMaster.application_started_time);
			JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK APPLICATION STARTED "+CoreUtils.toComma( started_time + "" )+" ms");
		}
		catch ( Exception e ) {}	
		
		// 1.8 ZENTEREL Initialize =------------------------------
		try
		{
			ZenteRelInit.init();
		}catch(Exception ignore) { JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK APPLICATION INIT ERROR"); }
			
			
		// 1.9 SCHEDULER --------------------------------------
		try 
		{
			if ( confex.getBoolean("watch","SCHEDULER.startup") == true ) 
			{
				ApplicationMaster.is_scheduler = true;
				ApplicationMaster.scheduler_host = confex.getString("watch","SCHEDULER.host");
				ApplicationMaster.scheduler_interval = confex.getInt("watch","SCHEDULER.interval");
				// The interval is in milliseconds with a 30-second floor: a configured 10000
				// becomes 30000.
				if ( ApplicationMaster.scheduler_interval < 30000 ) { ApplicationMaster.scheduler_interval = 30000; }
				
				StringBuilder zenterel_info_message = new StringBuilder();
				zenterel_info_message.append("\n\n  -----------------");
				zenterel_info_message.append("\n | ZENTEREL SCHEDULE |");
				zenterel_info_message.append("\n  -----------------");
				zenterel_info_message.append("\n  - Host : "+ApplicationMaster.scheduler_host);
				zenterel_info_message.append("\n  - Interval : "+ApplicationMaster.scheduler_interval);
				zenterel_info_message.append("\n");
				JLog.sys(zenterel_info_message);
				
				// Writing the scheduler key first means it is already in Redis when the
				// collector's first run starts immediately below.
				setScheduler();
				exec_scheduler.scheduleAtFixedRate(new ZenteRelCollectorScheduler(), 0, ApplicationMaster.scheduler_interval, TimeUnit.MILLISECONDS );
			}
		} catch ( Exception ignore ) { JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())+"\u318d"+"JSTARKFRAMEWORK SCHEDULER WATCH ERROR"); }

	}
	
	    
	/**
	 * The shutdown flag is set first, before the data factory is destroyed or any executor is
	 * stopped.
	 */
	public void contextDestroyed(ServletContextEvent sce) 
	{
		
		ApplicationMaster.shutdown = true;
		
		try { JDataFactory.setDistory(); } catch( Exception ignore ) {}
		
		try
		{
			if ( exec_jdcp != null ) 
			{
				// shutdown() cancels further runs of periodic tasks, awaitTermination waits up to
				// 2 seconds for a running one, and shutdownNow() interrupts whatever is still
				// active.
				exec_jdcp.shutdown();
				exec_jdcp.awaitTermination(2, TimeUnit.SECONDS);
				exec_jdcp.shutdownNow();
			}
		}
		catch( Exception ignore ) {}

		try
		{
			if ( exec_performance != null ) 
			{ 
				exec_performance.shutdown(); 
				exec_performance.awaitTermination(2, TimeUnit.SECONDS);
				exec_performance.shutdownNow(); 
			}		
		}
		catch(Exception ignore) {}
		
		try			
		{
			if ( exec_scheduler != null )
			{ 
				exec_scheduler.shutdown();
				exec_scheduler.awaitTermination(2, TimeUnit.SECONDS);
				exec_scheduler.shutdownNow();
			}	
		}
		catch(Exception ignore) {}
		
		try
		{
			if ( exec_logging != null )
			{
				exec_logging.shutdown();
				exec_logging.awaitTermination(2, TimeUnit.SECONDS);
				exec_logging.shutdownNow();
			}
		}
		catch( Exception ignore ) {}
		
		// The Redis pool is closed last, after every executor has been told to stop.
		try { RedisPool.getInstance().JedisPoolClose(); } catch( Exception ignore ) {}
	}
	
	
	/**
	 * Records this process as the scheduler owner by storing "pid:uid" under the Redis key
	 * JSK_SCHEDULER; it does nothing when no Jedis pool exists.
	 */
	private static void setScheduler()
	{
		if ( RedisPool.getInstance().jedispool != null )
		{
			Jedis jedis = null;
	        try {
	        	jedis = RedisPool.getInstance().jedispool.getResource();
	        	jedis.set("JSK_SCHEDULER", ApplicationMaster.pid+":"+ApplicationMaster.uid);
	        	// The finally block still runs on this return, so the connection is released on
	        	// success as well.
	        	return;
	        }
	        catch ( Exception e )
	        {
	        	// Only a read timeout or an exhausted pool, matched by message text, marks Redis
	        	// as unavailable; any other exception, or one with a null message, is swallowed
	        	// and the flag is left as it was.
	        	if ( e.getMessage() != null && ( e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1 ) )
	        	{
	        		ApplicationMaster.is_redis = false;
	        		return;
	        	}
	        }
	        finally { if ( jedis != null ) { jedis.close(); } }
		}
	}
	
	
	
}
