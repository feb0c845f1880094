package org.zenterel.framework.core.hs;

import java.util.ArrayList;
import java.util.List;

import org.zenterel.framework.core.CoreUtils;

import redis.clients.jedis.Jedis;

/**
 * The Class LoggingManager.
 */
public class LoggingManager
{
	private static final class SingletonHolder
	{
		static final LoggingManager instance = new LoggingManager();
	}

	/**
	 * Instantiates a new logging manager.
	 */
	private LoggingManager()
	{
	}

	/**
	 * Gets the single instance of LoggingManager.
	 *
	 * @return single instance of LoggingManager
	 */
	public static LoggingManager getInstance()
	{
		return SingletonHolder.instance;
	}

	/**
	 * Gets the buffered length.
	 *
	 * @return the buffered length
	 * @throws Exception
	 *             the exception
	 */
	public long getBufferedLength() throws Exception
	{

		// With logging off, Redis is not contacted and the length is 0.
		if (ApplicationMaster.is_logging)
		{
			Jedis jedis = null;
			long value = 0;
			try
			{
				jedis = RedisPool.getInstance().jedispool.getResource();
				value = CoreUtils.toLong(jedis.llen("ZENTEREL_LOGGING"));
			}
			catch (Exception e)
			{
				// Read timeouts and pool exhaustion mark Redis as unavailable and return the value
				// so far. Any other failure is rethrown.
				if (e.getMessage().indexOf("Read timed out") != -1 ||
					e.getMessage().indexOf("Could not get a resource from the pool") != -1)
				{
					ApplicationMaster.is_redis = false;
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				if (jedis != null)
				{
					jedis.close();
				}
			}
			return value;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Sets the logging data push.
	 *
	 * @param strings
	 *            the strings
	 * @return the logging data push
	 * @throws Exception
	 *             the exception
	 */
	public long setLoggingDataPush(String strings[]) throws Exception
	{
		if (RedisPool.getInstance().jedispool != null)
		{
			Jedis jedis = null;
			long value = 0;
			try
			{
				jedis = RedisPool.getInstance().jedispool.getResource();
				// LPUSH adds to the head and the consumer pops from the tail, so order is kept.
				// Pushing {a, b, c} gives c b a, and a is popped first.
				value = CoreUtils.toLong(jedis.lpush("ZENTEREL_LOGGING", strings));
			}
			catch (Exception e)
			{
				if (e.getMessage().indexOf("Read timed out") != -1 ||
					e.getMessage().indexOf("Could not get a resource from the pool") != -1)
				{
					ApplicationMaster.is_redis = false;
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				if (jedis != null)
				{
					jedis.close();
				}
			}
			return value;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Gets the logging data pop.
	 *
	 * @return the logging data pop
	 * @throws Exception
	 *             the exception
	 */
	public ArrayList getLoggingDataPop() throws Exception
	{
		ArrayList value = new ArrayList();

		if (RedisPool.getInstance().jedispool != null)
		{
			Jedis jedis = null;
			try
			{
				jedis = RedisPool.getInstance().jedispool.getResource();
				List list = null;

				// Take at most 300 entries. Each BRPOP waits up to 1 second, so an empty queue
				// ends the batch after about a second.
				for (int i = 0; i < 300; i++)
				{
					if (ApplicationMaster.shutdown)
						break;
					list = jedis.brpop(1, "ZENTEREL_LOGGING");
					// BRPOP returns [key, value]. An empty value ends the batch; an entry popped
					// as shutdown begins is still returned, and the check above ends the batch.
					if (list == null
						|| list.size() < 2
						|| list.get(1) == null
						|| "".equals(list.get(1)))
					{
						break;
					}
					else
					{
						value.add(list.get(1).toString());
					}
				}
			}
			catch (Exception e)
			{
				if (e.getMessage().indexOf("Read timed out") != -1 ||
					e.getMessage().indexOf("Could not get a resource from the pool") != -1)
				{
					ApplicationMaster.is_redis = false;
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				if (jedis != null)
				{
					jedis.close();
				}
			}
		}
		return value;
	}
}
