/*
 * Lazily builds one shared Jedis connection pool from the "redis" configuration section.
 * getInstance calls the synchronized init on every call, and init builds the pool only while
 * jedispool is null, so a skipped or failed attempt is retried on the next call. Settings are read
 * only when JConfig names a properties file under "PROPERTIES.redis", and an empty password is
 * passed to the pool as null. JedisPoolClose destroys the pool but leaves the field set.
 */
package org.zenterel.framework.core.hs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JConfigEx;
import org.zenterel.framework.core.JLog;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisPool 
{
	/**
	 * Null until init succeeds; callers read it directly and must check for null.
	 */
	public JedisPool jedispool;
	
	/**
	 * The holder class is initialized on first use in getInstance, so the JVM creates a single
	 * RedisPool.
	 */
	private static final class SingletonHolder { 
		static final RedisPool instance = new RedisPool(); 
	}
	private RedisPool() 
	{
		this.jedispool = null;
	}
	public static RedisPool getInstance() 
	{
		RedisPool.SingletonHolder.instance.init();
		return RedisPool.SingletonHolder.instance;
	}
	private synchronized void init()
	{
		try
		{
			if (this.jedispool==null)
			{
				String excode = "redis";
	
	            JConfig conf = JConfig.getInstance();
	            String pp_file = conf.getString("PROPERTIES."+excode);
	            
	            if (!"".equals(pp_file))
	            {
			        JConfigEx confex = JConfigEx.getInstance(excode);
					
					String host = confex.getString(excode,"host");
					int port = confex.getInt(excode,"port");
					int timeout = confex.getInt(excode,"timeout");
					String password = confex.getString(excode,"password");
					
					if ("".equals(password))
					{
						this.jedispool = new JedisPool(new JedisPoolConfig(), host, port, timeout, null);
					}
					else
					{
						this.jedispool = new JedisPool(new JedisPoolConfig(), host, port, timeout, password);
					}
	            }
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged; jedispool stays null because it is assigned as the last
			// step.
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.sys("\u2235["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK REDIS CONNECTION ERROR");	
		}
	}
	
	public void JedisPoolClose()
	{
		if (this.jedispool!=null)
		{
			this.jedispool.destroy();
		}
	}
}
