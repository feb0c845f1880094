package org.zenterel.framework.watch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.LoggingManager;
import org.zenterel.framework.core.hs.RedisPool;

import redis.clients.jedis.Jedis;

/**
* zenteRel APM Logging Collector ZenteRelCollectorLogging<br>
* @category 비상주형 로깅 수집기
*/

public class ZenteRelCollectorLogging implements Runnable
{
	@Override
	@SuppressWarnings({ "unchecked", "unused" })
	public void run()
	{
		// Checks Redis, then drains queued logging batches until the queue is empty, shutdown
		// begins, or a pop throws.
		try
		{
            // CHECK REDIS
			isRedisConnection();

			// LOGGING WATCH RUNNING
	  		ApplicationMaster.is_logging = true;

			long tid = System.currentTimeMillis();

			// CHECK THREAD NAME
      		Thread.currentThread().setName("ZENTEREL LOGGING WATCHER-"+tid);

	        ArrayList message = null;
			LoggingManager loggingManager = LoggingManager.getInstance();

			// LOGGING LOOP
			while( ApplicationMaster.is_logging )
			{
				try
				{
					message = loggingManager.getLoggingDataPop();
					if( ApplicationMaster.shutdown == false && message != null && message.size() > 0 )
					{
						// 저장 실행
						ZenteRelCollector.setLoggingData(message);
					}
					else 
					{
						// An empty pop ends this run. The thread does not wait for more data. A batch
						// popped once shutdown has begun goes back to the queue for the next start.
						if( message != null && message.size() > 0 ) loggingManager.setLoggingDataPush((String[]) message.toArray(new String[0]));
				  		break;
					}
				}
				catch(Exception pop_exception)
				{
					ApplicationMaster.is_logging = false;
					JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"\u318dJSTARKFRAMEWORK LOGGING WATCH ERROR : "+pop_exception.getMessage());
					break;
				}
			}
		}
		catch (Exception e)
		{
			// LOGGING WATCH SHUTDOWN
	  		ApplicationMaster.is_logging = false;
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK LOGGING WATCH STOP");
		}
	}

	// Redis Server Connection Ping - 관리링 서버 DB 장애여부 체크
	@SuppressWarnings("deprecation")
	private static void isRedisConnection()
	{
        // Without a pool, is_redis is left unchanged.
        if ( RedisPool.getInstance().jedispool != null )
	    {
			Jedis jedis = null;
			try
			{
				jedis = RedisPool.getInstance().jedispool.getResource();
				jedis.set("JSK_REDIS_CONN",ApplicationMaster.pid+":"+ApplicationMaster.uid);
				ApplicationMaster.is_redis = true;
			}
			catch(Exception e)
			{
				// Only timeouts or pool exhaustion set is_redis to false. Other errors leave the
				// previous value.
				if ( e.getMessage() != null && ( e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1 ) ) ApplicationMaster.is_redis = false;
			}
			finally
			{
			    // Closing returns the connection to the pool.
			    if( jedis != null ) jedis.close();
			}
		}
	}
}
