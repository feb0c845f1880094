/*
 * Stores DData records, DList row sets, plain strings and session hashes in Redis through the
 * singleton from getInstance. Each method borrows one Jedis connection from RedisPool, works on it
 * and hands it back in finally; setDData and setDList first call del, which borrows its own. A
 * DData is one hash at key + ":ZENTEREL:DDATA". A DList is row hashes at key + ":ZENTEREL:DLIST:"
 * + index plus a string at key + ":ZENTEREL:DLIST" holding "size:page:pageRow", which getDList,
 * del and expire read to find the rows. Strings and sessions use the bare key.
 */
package org.zenterel.framework.core;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.RedisPool;

import redis.clients.jedis.Jedis;

/**
 * 모듈 DB 기능(Redis용)
 */
public class MemDB {

	// singleton
	private static final class SingletonHolder {
		static final MemDB instance = new MemDB();
	}
	private MemDB() {}
	public static MemDB getInstance() {
		return SingletonHolder.instance;
	}

	public void setDData(String key, DData data) {
		this.setDData(key, data, 0);
	}

	public void setDData(String key, DData data, int seconds) {
		Jedis jedis = null;

		try {
			// Clears whatever this base key held before writing. del borrows its own pooled
			// connection, so it runs before this one is taken.
			this.del(key);
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// With null data nothing is written, so the call only clears the key through del.
			if (data != null) {
				HashMap rdata = new HashMap();
				String mkey = "";
				Set set = data.keySet();
				Iterator keys = set.iterator();
				if (keys != null) {
					while (keys.hasNext()) {
						mkey = (String)keys.next();
						
						// Any field whose name contains "jskroot_" anywhere is left out, so it is
						// absent after getDData.
						if (mkey.indexOf("jskroot_") == -1) {
							rdata.put(mkey, CoreUtils.toString(data.get(mkey)));
						}
					}
				}
				
				// Stored as one Redis hash, e.g. key "user1" becomes "user1:ZENTEREL:DDATA". Every
				// value is turned into a string, so it reads back as a string. Redis keeps no empty
				// hash, so a DData with no stored field leaves none, and reads back empty.
				if (!rdata.isEmpty()) jedis.hmset(key + ":ZENTEREL:DDATA", rdata);
				// Redis deletes a key at once when given a negative timeout, so a negative seconds
				// value removes the hash just written.
				if (seconds != 0) {
					jedis.expire(key + ":ZENTEREL:DDATA", seconds);
				}
			}
		} catch (Exception e) {
			// Only these two messages clear ApplicationMaster.is_redis; any other error is
			// rethrown with the flag unchanged, and no method here sets it back to true. Every
			// method below repeats this handling.
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				// Returns the connection to the pool on success and on failure; it is skipped only
				// when getResource itself failed.
				jedis.close();
			}
		}
	}
	
	public void setDData(String key, DData data, String expire) {
		if (expire == null) { return; }
		// A null or wrongly sized expiry returns before del runs, so nothing is stored and the old
		// value under key stays.
		if (expire.length() != 19) { return; }
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The text must match yyyy-MM-dd HH:mm:ss; a parse failure lands in the empty catch
			// and nothing is stored.
			Date date = sdf.parse(expire);

			Timestamp timestamp = new Timestamp(date.getTime());
			// Seconds from now to that local time in the JVM default zone, passed on as the
			// seconds argument.
			long sec = (timestamp.getTime() - System.currentTimeMillis()) / 1000;

			// The empty catch also takes any Redis error rethrown by the int overload, so callers
			// of this overload never see a failure, though is_redis may still be cleared.
			this.setDData(key, data, (int)sec);
		} catch (Exception e) {}
	}

	public DData getDData(String key) {
		Jedis jedis = null;

		DData data = new DData();
		
		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			if (CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DDATA"))) {
				HashMap rdata = (HashMap) jedis.hgetAll(key + ":ZENTEREL:DDATA");
				String mkey = "";
				Set set = rdata.keySet();
				Iterator keys = set.iterator();
				if (keys != null) {
					while (keys.hasNext()) {
						mkey = (String)keys.next();
						// Every value comes back as the string setDData stored, so numbers and
						// other types must be converted by the caller.
						data.set(mkey, CoreUtils.toString(rdata.get(mkey)));
					}

					return data;
				}
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		return data;
	}

	public boolean isDData(String key) {
		Jedis jedis = null;
		boolean return_value = false;
		
		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// Checks only the DData hash, so a DList or plain string under the same base key
			// yields false.
			return_value = CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DDATA"));
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		
		return return_value;
	}
	
	public void setDList(String key, DList list) {
		this.setDList(key, list, 0);
	}

	public void setDList(String key, DList list, int seconds) {
		Jedis jedis = null;

		try {
			this.del(key);
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			if (list != null) {
				list.init();
				while (list.next()) {
					HashMap rdata = new HashMap();
					DData data = list.getDData();
					Set set = data.keySet();
					Iterator keys = set.iterator();
					if (keys != null) {
						while (keys.hasNext()) {
							String mkey = (String)keys.next();
							
							if (mkey.indexOf("jskroot_") == -1) {
								rdata.put(mkey, CoreUtils.toString(data.get(mkey)));
							}
						}
					}
					
					// One hash per row. getDList reads indexes 0 up to the stored size minus one,
					// so rows must be numbered from 0 without gaps. A row with no stored field
					// leaves no hash and reads back as an empty DData.
					if (!rdata.isEmpty()) jedis.hmset(key + ":ZENTEREL:DLIST:" + (list.i - 1), rdata);
					if (seconds != 0) {
						jedis.expire(key + ":ZENTEREL:DLIST:" + (list.i - 1), seconds);
					}
				}
				
				// Written even for an empty list, e.g. size 3, getPage() 2 and getPageRow() 10
				// give "3:2:10"; getDList, del and expire take the row count from its first part.
				jedis.set(key + ":ZENTEREL:DLIST", CoreUtils.toString(list.size()) + ":" + list.getPage() + ":" + list.getPageRow());
				if (seconds != 0) {
					jedis.expire(key + ":ZENTEREL:DLIST", seconds);
				}
				
				list.init();
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	public void setDList(String key, DList list, String expire) {
		if (expire == null) { return; }
		// As in the DData overload, a null, wrongly sized or unparsable expiry and any Redis error
		// leave nothing stored or reported to the caller.
		if (expire.length() != 19) { return; }
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(expire);

			Timestamp timestamp = new Timestamp(date.getTime());
			long sec = (timestamp.getTime() - System.currentTimeMillis()) / 1000;

			this.setDList(key, list, (int)sec);
		} catch (Exception e) {}
	}

	public DList getDList(String key) {
		Jedis jedis = null;
		
		DList list = new DList();

		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			if (CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DLIST"))) {
				String info = jedis.get(key + ":ZENTEREL:DLIST");
				// Splits the string written by setDList, e.g. "3:2:10" gives rows read from
				// indexes 0, 1 and 2, and 2 and 10 passed to setPage.
				String[] infos = info.split(":");
				int len = CoreUtils.toInt(infos[0]);
				for (int i = 0; i < len; i++) {
					// A row index with no hash returns an empty map, so that row is added as an
					// empty DData and the row count still matches the stored size.
					HashMap rdata = (HashMap) jedis.hgetAll(key + ":ZENTEREL:DLIST:" + i);
	
					DData data = new DData();
					Set set = rdata.keySet();
					Iterator keys = set.iterator();
					if (keys != null) {
						while (keys.hasNext()) {
							String mkey = (String)keys.next();
							data.set(mkey, CoreUtils.toString(rdata.get(mkey)));
						}
					}
	
					list.add(data);
				}
				list.setPage(CoreUtils.toInt(infos[1]), CoreUtils.toInt(infos[2]));
				
				return list;
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}

		return list;
	}
	
	public boolean isDList(String key) {
		Jedis jedis = null;
		boolean return_value = false;
		
		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			return_value = CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DLIST"));
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		
		return return_value;
	}

	public void set(String key, String value) {
		Jedis jedis = null;

		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// Writes the bare key with no suffix; del and expire also look for this kind under the
			// bare key.
			jedis.set(key, value);
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	public String get(String key) {
		Jedis jedis = null;

		String value = "";
		
		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// Jedis returns null for a missing key, so callers can get null rather than an empty
			// string.
			value = jedis.get(key);
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		
		return value;
	}

	public void del(String key) {
		Jedis jedis = null;

		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// Only the first kind found is removed, checked in the order DData, DList, bare key; a
			// key holding both a DData and a DList loses just the DData.
			if (CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DDATA"))) {
				jedis.del(key + ":ZENTEREL:DDATA");
			} else {
				if (CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DLIST"))) {
					// The size string tells how many row hashes to remove, e.g. "3:2:10" deletes
					// rows 0 to 2.
					int len = CoreUtils.toInt(jedis.get(key + ":ZENTEREL:DLIST").split(":")[0]);
					for (int i = 0; i < len; i++) {
						jedis.del(key + ":ZENTEREL:DLIST:" + i);
					}
					// The size string goes last, so if a row delete fails it is still there for a
					// later del to find the remaining rows.
					jedis.del(key + ":ZENTEREL:DLIST");
				} else {
					if (CoreUtils.toBoolean(jedis.exists(key))) {
						jedis.del(key);
					}
				}
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	public void expire(String key, int seconds) {
		Jedis jedis = null;
		
		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// A timeout of 0 leaves every key as it is.
			if (seconds != 0) {
				// Checked in the order bare key, DData, DList, unlike del, and only the first
				// match gets the timeout.
				if (CoreUtils.toBoolean(jedis.exists(key))) {
					jedis.expire(key, seconds);
				} else {
					if (CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DDATA"))) {
						jedis.expire(key + ":ZENTEREL:DDATA", seconds);
					} else {
						if (CoreUtils.toBoolean(jedis.exists(key + ":ZENTEREL:DLIST"))) {
							String info = jedis.get(key + ":ZENTEREL:DLIST");
							String[] infos = info.split(":");
							int len = CoreUtils.toInt(infos[0]);
							for (int i = 0; i < len; i++) {
								jedis.expire(key + ":ZENTEREL:DLIST:" + i, seconds);
							}
							jedis.expire(key + ":ZENTEREL:DLIST", seconds);
						}
					}
				}
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	public void expire(String key, String expire) {
		if (expire == null) { return; }
		if (expire.length() != 19) { return; }
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(expire);

			Timestamp timestamp = new Timestamp(date.getTime());
			// Integer division truncates, e.g. an expiry 90.7 seconds ahead gives 90; a time under
			// one second past gives 0, which changes nothing, while a later past time gives a
			// negative value, which Redis treats as delete now.
			long sec = (timestamp.getTime() - System.currentTimeMillis()) / 1000;

			// Errors, including Redis errors from the int overload, end in the empty catch.
			this.expire(key, (int)sec);
		} catch (Exception e) {}
	}

	public void setSession(String key, String field, String value) throws Exception {
		this.hset(key, field, value);
		// Each write pushes the whole session hash's expiry to session_timeout seconds from now.
		this.expire(key, ApplicationMaster.session_timeout);
	}

	public String getSession(String key, String field) {
		String value = this.hget(key, field);
		// Reading also slides the timeout. If no hash is at key, expire goes on to a DData or
		// DList under the same base key and times that out instead.
		this.expire(key, ApplicationMaster.session_timeout);
		
		return value;
	}
	
	public HashMap getSessionAll(String key) {
		// Unlike getSession, this read leaves the timeout unchanged.
		return this.hgetAll(key);
	}
	
	public void hset(String key, String field, String value) {
		Jedis jedis = null;

		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// A null or empty value is skipped, so it neither writes nor clears the field;
			// setSession still refreshes the timeout.
			if (value != null && !"".equals(value)) {
				jedis.hset(key, field, value);
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	public String hget(String key, String field) {
		Jedis jedis = null;

		String value = "";
		
		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			value = jedis.hget(key, field);
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		
		return value;
	}
	
	public HashMap hgetAll(String key) {
		Jedis jedis = null;
		
		HashMap map = new HashMap();
		
		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			// Redis returns an empty result for a missing key, so the map comes back empty rather
			// than null.
			HashMap rdata = (HashMap) jedis.hgetAll(key);
			String mkey = "";
			String mvalue = "";
			Set set = rdata.keySet();
			Iterator keys = set.iterator();
			if (keys != null) {
				while (keys.hasNext()) {
					mkey = (String)keys.next();
					mvalue = CoreUtils.toString(rdata.get(mkey));
					map.put(mkey, mvalue);
				}

				return map;
			}
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		
		return map;
	}
	
	public void hdel(String key, String field) {
		Jedis jedis = null;

		try {
			jedis = RedisPool.getInstance().jedispool.getResource();
			
			jedis.hdel(key, field);
		} catch (Exception e) {
			if (e.getMessage().indexOf("Read timed out") != -1 
					|| e.getMessage().indexOf("Could not get a resource from the pool") != -1) {
				ApplicationMaster.is_redis = false;
			}
			
			throw e;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
}
