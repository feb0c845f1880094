/*
 * Stores per-request trace events and service performance rows in Redis lists, and reads them back
 * as DList pages for display. setTrackingData appends one event to the current thread's JSK_DATA
 * list, registers the request id once in the day's index lists (all requests, client IP, and
 * error, warning, 404 and block when flagged), and rewrites the JSK_HEAD summary string.
 * getTrackingMaxCount and getTrackingData page through those index lists, and getTrackingInfo
 * expands one request. Performance rows are pushed to the head of one list per service, read back,
 * and trimmed from the tail by getPerformancePop. Each method borrows a pooled Jedis, closes it in
 * finally, and clears ApplicationMaster.is_redis on read-timeout or pool-exhaustion messages
 * instead of throwing.
 */
package org.zenterel.framework.core.hs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.JConfigEx;
import org.zenterel.framework.core.JLog;

import redis.clients.jedis.Jedis;

/**
 * Singleton whose getInstance also reruns init, so callers always get refreshed tracking settings.
 */
public class MeteorManager {
	private MeteorManager() {
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
	 * initialisation makes that creation happen once across threads.
	 */
	private static final class SingletonHolder {
		static final MeteorManager instance = new MeteorManager();
	}

	public static MeteorManager getInstance() {
		// init runs on every call, not only on creation, so show_block follows the current config
		// while hidden_url is filled only once.
		SingletonHolder.instance.init();
		
		return SingletonHolder.instance;
	}

	/**
	 * Reads the "watch" config and does nothing unless TRACKING.startup is true.
	 */
	private void init() {
		JConfigEx confex = JConfigEx.getInstance("watch");
		if (confex.getBoolean("watch", "TRACKING.startup") == true) {
			try {
				// The map is assigned once filled, and later calls never refill it. Empty entries
				// between semicolons are skipped, and each entry is trimmed. The value X is only a
				// presence marker.
				if (TrackingMap.hidden_url == null) {
					HashMap<String, String> hidden_url = new HashMap<String, String>();

					// Example: the value "a; b;;c" yields the entries "a", " b", "" and "c", which
					// become the keys a, b and c.
					String[] h_url = confex.getString("watch", "TRACKING.hidden_url").split(";");
					for (int i = 0, j = h_url.length; i < j; i++) {
						if (!"".equals(h_url[i]))
							hidden_url.put(h_url[i].trim(), "X");
					}
					TrackingMap.hidden_url = hidden_url;
				}

				// Re-read on each init, so a config change takes effect on the next getInstance
				// call.
				TrackingMap.show_block = confex.getBoolean("watch", "TRACKING.show_block");
			} catch (Exception e) {
				// Failures are only logged with a yyyyMMddHHmmss stamp, and the settings keep
				// whatever values they already had.
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "\u318dJSTARKFRAMEWORK TRACKING INIT ERROR");
			}
		}
	}

	/**
	 * Returns the length of the daily index list chosen by ttype, which callers pass as the count
	 * argument of getTrackingData.
	 */
	public long getTrackingMaxCount(String tip, String ttype, String date) throws Exception {
		// Both flags must be set; is_redis is cleared by the connection failures handled below, so
		// later calls return 0 until it is set again.
		if (ApplicationMaster.is_tracking && ApplicationMaster.is_redis) {
			long value = 0;
			Jedis jedis = null;

			if(RedisPool.getInstance().jedispool != null) {
				String mainkey = "";

				if ("TRACKING".equals(ttype)) {
					// Dashes are stripped so a yyyy-MM-dd date matches the yyyyMMdd suffix
					// setTrackingData writes.
					mainkey = "JSK_TRACKING_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");					
				} 
				else if ("ERROR".equals(ttype)) {
					mainkey = "JSK_ERROR_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				} 
				else if ("WARN".equals(ttype)) {
					mainkey = "JSK_WARN_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				} 
				else if ("404".equals(ttype)) {
					mainkey = "JSK_404_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				} 
				else if ("BLOCK".equals(ttype)) {
					mainkey = "JSK_BLOCK_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				} 
				else if ("IP".equals(ttype)) {
					// Per-IP lists are keyed by the client address instead of the service name,
					// matching ipkey in setTrackingData.
					mainkey = "JSK_IP_" + tip + "_" + date.replace("-", "");
				}

				try {
					jedis = RedisPool.getInstance().jedispool.getResource();
					value = CoreUtils.toLong(jedis.llen(mainkey));
				} 
				catch (Exception e) {
					// Only lost-connection messages are swallowed; they mark Redis unavailable and
					// leave value at 0, while any other error reaches the caller.
					if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
						ApplicationMaster.is_redis = false;
					else
						throw e;
				} 
				finally {
					if (jedis != null) jedis.close();
				}
				return value;				
			}
			else
				return 0;
		}
		else
			return 0;
	}

	/**
	 * Records one event for the request bound to the current thread; without a TrackingBean or its
	 * servicename nothing is written. The bean's flags make each index push happen at most once
	 * per request.
	 */
	public void setTrackingData(String time, long nanotime, String type_main, String type_sub, String note1, String note2, String note3, boolean hidden) throws Exception {
		if(RedisPool.getInstance().jedispool != null) {
			TrackingBean tbean = TrackingThread.getTracking();
			if(tbean == null) {
				return;
			} else if(tbean.servicename == null) {
				return;
			}
			
			Jedis jedis = null;
			// The day suffix is computed at each call from the current time.
			String mainkey = "JSK_TRACKING_" + tbean.servicename + "_" + CoreUtils.getTime("yyyyMMdd");
	
			try {
				jedis = RedisPool.getInstance().jedispool.getResource();
				
				// keysave marks the request's first event: it fixes the start time used for
				// elapsed and lists the id under the day's service and client-IP keys. The expiry
				// is in seconds, so tracking_save_days of 7 gives 7 * 86400 = 604800.
				if (tbean.keysave == false) {
					tbean.keysave = true;
	
					tbean.start_time = time;
					tbean.start_time_long = nanotime;
	
					jedis.rpush(mainkey, tbean.tracking_id);
					jedis.expire(mainkey, ApplicationMaster.tracking_save_days * 60 * 60 * 24);
					
					String ipkey = "JSK_IP_" + tbean.client_ip + "_" + CoreUtils.getTime("yyyyMMdd");
					jedis.rpush(ipkey, tbean.tracking_id);
					jedis.expire(ipkey, ApplicationMaster.tracking_save_days * 60 * 60 * 24);
				}
	
				// hidden is sticky: once any call passes true, later non-S events of this request
				// are no longer stored.
				if (hidden == true) tbean.hidden = true;
	
				if (jedis.exists(tbean.tracking_id) == false) {
					// Event format is time, nanotime, type_main, type_sub, note1, note2, note3 and
					// a closing X, joined with ←; getTrackingInfo reads the first seven parts.
					if ((tbean.hidden == false) || (tbean.hidden == true && "S".equals(type_main))) jedis.rpush("JSK_DATA_" + tbean.tracking_id, time + "←" + nanotime + "←" + type_main + "←" + type_sub + "←" + note1 + "←" + note2 + "←" + note3 + "←" + "X");
					jedis.expire("JSK_DATA_" + tbean.tracking_id, ApplicationMaster.tracking_save_days * 60 * 60 * 24);
				} 
				else {
					if ((tbean.hidden == false) || (tbean.hidden == true && "S".equals(type_main))) jedis.rpush("JSK_DATA_" + tbean.tracking_id, time + "←" + nanotime + "←" + type_main + "←" + type_sub + "←" + note1 + "←" + note2 + "←" + note3 + "←" + "X");
				}
	
				// A P/T event carries the client id in note3, and an S or Q event with sub type S
				// carries the URL in note1.
				if ("P".equals(type_main) && "T".equals(type_sub)) tbean.client_id = note3;
				if (("S".equals(type_main) || "Q".equals(type_main)) && "S".equals(type_sub)) tbean.url = note1;

				// An X/T event, or a G/T event whose note2 is ERR, flags the request; the flag
				// stops the id being pushed to the error list twice.
				if (tbean.error == false && (("X".equals(type_main) && "T".equals(type_sub)) || ("G".equals(type_main) && "T".equals(type_sub) && "ERR".equals(note2)))) {
					tbean.error = true;
	
					String key = "JSK_ERROR_" + tbean.servicename + "_" + CoreUtils.getTime("yyyyMMdd");
					// The expiry is set only when the list is created, so the day's error list
					// lives tracking_save_days from its first entry.
					if (jedis.exists(key) == false) {
						jedis.rpush(key, tbean.tracking_id);
						jedis.expire(key, ApplicationMaster.tracking_save_days * 60 * 60 * 24);
					} 
					else jedis.rpush(key, tbean.tracking_id);
				}
	
				// Same pattern for warnings: a G/T event with note2 WARN, or any A/T event.
				if (tbean.warning == false && (("G".equals(type_main) && "T".equals(type_sub) && "WARN".equals(note2)) || ("A".equals(type_main) && "T".equals(type_sub)))) {
					tbean.warning = true;
	
					String key = "JSK_WARN_" + tbean.servicename + "_" + CoreUtils.getTime("yyyyMMdd");
					if (jedis.exists(key) == false) {
						jedis.rpush(key, tbean.tracking_id);
						jedis.expire(key, ApplicationMaster.tracking_save_days * 60 * 60 * 24);
					} 
					else jedis.rpush(key, tbean.tracking_id);
				}
	
				// An S or Q end event (sub type E) whose note1 is "404" flags the request once as
				// a missing page.
				if (tbean.page404 == false && ("S".equals(type_main) || "Q".equals(type_main)) && "E".equals(type_sub) && "404".equals(note1)) {
					tbean.page404 = true;
	
					String key = "JSK_404_" + tbean.servicename + "_" + CoreUtils.getTime("yyyyMMdd");
					if (jedis.exists(key) == false) {
						jedis.rpush(key, tbean.tracking_id);
						jedis.expire(key, ApplicationMaster.tracking_save_days * 60 * 60 * 24);
					} 
					else jedis.rpush(key, tbean.tracking_id);
				}
	
				// A request counts as finished only when its end event matches its own
				// request_type: S/E for an S request, Q/E for a Q request.
				if (tbean.finished == false && (("S".equals(tbean.request_type) && "S".equals(type_main) && "E".equals(type_sub)) || ("Q".equals(tbean.request_type) && "Q".equals(type_main) && "E".equals(type_sub)))) {
					tbean.finished = true;
				}
	
				// Any event with main type T marks the request blocked and replaces url with that
				// event's note1.
				if (tbean.blocked == false && "T".equals(type_main)) {
					tbean.blocked = true;
					tbean.url = note1;
	
					String key = "JSK_BLOCK_" + tbean.servicename + "_" + CoreUtils.getTime("yyyyMMdd");
					if (jedis.exists(key) == false) {
						jedis.rpush(key, tbean.tracking_id);
						jedis.expire(key, ApplicationMaster.tracking_save_days * 60 * 60 * 24);
					} 
					else jedis.rpush(key, tbean.tracking_id);
				}
	
				// Measured from the first event's nanotime, e.g. start 1000 and now 4500 gives
				// 3500, in whatever unit callers pass.
				tbean.elasped = (nanotime - tbean.start_time_long);
	
				// Fourteen fields plus X; the positions must stay in step with getTrackingData
				// (indexes 0 to 13) and getTrackingInfo (0, 1 and 11). Rewritten on each event,
				// and its expiry restarts each time.
				jedis.set("JSK_HEAD_" + tbean.tracking_id, tbean.server_port + "←" + tbean.thread_id + "←" + tbean.request_type + "←" + tbean.start_time + "←" + tbean.start_time_long + "←" + tbean.error + "←" + tbean.warning + "←" + tbean.page404 + "←" + tbean.finished + "←" + tbean.elasped + "←" + tbean.url + "←" + tbean.client_ip + "←" + tbean.client_id + "←" + tbean.blocked + "←"	+ "X");
				jedis.expire("JSK_HEAD_" + tbean.tracking_id, ApplicationMaster.tracking_save_days * 60 * 60 * 24);			
			} 
			catch (Exception e) {
				if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
					ApplicationMaster.is_redis = false;
				else
					throw e;
			} 
			finally {
				if (jedis != null) jedis.close();
			}
		}
		else
			return;
	}

	/**
	 * Returns one page of request headers, newest first, from the index list chosen by ttype;
	 * count should be that list's length as given by getTrackingMaxCount.
	 */
	public DList getTrackingData(String tip, String ttype, String date, long count, int page, int page_num) throws Exception {
		DList list = new DList();
		
		if(RedisPool.getInstance().jedispool != null) {
			Jedis jedis = null;

			try {
				jedis = RedisPool.getInstance().jedispool.getResource();
	
				String mainkey = "";
				if ("TRACKING".equals(ttype)) {
					mainkey = "JSK_TRACKING_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				}
				else if ("ERROR".equals(ttype)) {
					mainkey = "JSK_ERROR_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				}
				else if ("WARN".equals(ttype)) {
					mainkey = "JSK_WARN_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				}
				else if ("404".equals(ttype)) {
					mainkey = "JSK_404_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				}
				else if ("BLOCK".equals(ttype)) {
					mainkey = "JSK_BLOCK_" + ApplicationMaster.getServicename() + "_" + date.replace("-", "");
				}
				else if ("IP".equals(ttype)) {
					mainkey = "JSK_IP_" + tip + "_" + date.replace("-", "");
				}
	
				// Pages count back from the tail. With count 25 and page_num 10, page 1 covers
				// 15..24, page 3 covers 0..4 after clamping, and page 4 gives end -6 and an empty
				// result.
				long end_num = count - 1 - (page - 1) * page_num;
				long start_num = (end_num - page_num) + 1;
				if (start_num < 0) start_num = 0;
	
				String txt;
				String[] arr;
				ArrayList alist = end_num < 0 ? null : (ArrayList) jedis.lrange(mainkey, start_num, end_num);
				if (alist != null) {
					// Walking the range backwards puts the newest id first; no is its 1-based
					// position in the list, e.g. 25 for index 24.
					for (int i = alist.size() - 1, j = 0; i >= j; i--) {
						txt = jedis.get("JSK_HEAD_" + alist.get(i));
						// Headers that have expired are skipped, so a page can hold fewer than
						// page_num rows.
						if (txt == null) continue;
						
						DData data = new DData();
						
						arr = txt.split("←");
						data.set("tracking_id", alist.get(i));
						data.set("no", (start_num + i + 1));
						data.set("server_port", arr[0]);
						data.set("thread_id", arr[1]);
						data.set("request_type", arr[2]);
						data.set("start_time", arr[3]);
						data.set("start_time_long", arr[4]);
						data.set("error", arr[5]);
						data.set("warning", arr[6]);
						data.set("page404", arr[7]);
						data.set("finished", arr[8]);
						data.set("elasped", arr[9]);
						data.set("url", arr[10]);
						data.set("client_ip", arr[11]);
						data.set("client_id", arr[12]);
						data.set("blocked", arr[13]);
						
						list.add(data);
					}
				}
			} 
			catch (Exception e) {
				if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
					ApplicationMaster.is_redis = false;
				else
					throw e;
			} 
			finally {
				if (jedis != null) jedis.close();
			}			
		}

		return list;
	}

	/**
	 * key is a tracking id. Returns its stored events in push order, each tagged with the port,
	 * thread and client IP from its header.
	 */
	public DList getTrackingInfo(String key) throws Exception {
		DList list = new DList();
		
		if(RedisPool.getInstance().jedispool != null) {
			Jedis jedis = null;

			try {
				jedis = RedisPool.getInstance().jedispool.getResource();
				
				String txt, server_port = "", thread_id = "", client_ip = "";
	
				txt = jedis.get("JSK_HEAD_" + key);
				// Without a header the result stays empty, even if the event list still exists.
				if (txt != null) {
					String[] arrh = txt.split("←");
					server_port = arrh[0];
					thread_id = arrh[1];
					client_ip = arrh[11];
	
					key = "JSK_DATA_" + key;
	
					String[] arr;
					// Reads at most the first 500 events (indexes 0 to 499).
					ArrayList alist = (ArrayList) jedis.lrange(key, 0, 499);
					if (alist == null) return list;
					
					for (int i = 0, j = alist.size(); i < j; i++) {
						DData data = new DData();
						
						arr = alist.get(i).toString().split("←");					
						data.set("server_port", server_port);
						data.set("thread_id", thread_id);
						data.set("client_ip", client_ip);
						data.set("time", arr[0]);
						data.set("nanotime", arr[1]);
						data.set("type_main", arr[2]);
						data.set("type_sub", arr[3]);
						data.set("note1", arr[4]);
						data.set("note2", arr[5]);
						data.set("note3", arr[6]);
						
						list.add(data);
					}
				}
			} catch (Exception e) {
				if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
					ApplicationMaster.is_redis = false;
				else
					throw e;
			} finally {
				if (jedis != null) jedis.close();
			}
		}

		return list;
	}

	/**
	 * d1 becomes the key suffix, and the getters below read the key built from
	 * ApplicationMaster.getServicename(), so their rows appear there only when d1 matches it.
	 * Nothing is written when d1 is null or empty.
	 */
	public void setPerformanceData(String d1, String d2, String d3, String d4, String d5, String d6, String d7, String d8, String d9, String d10, String d11, String d12, String d13, String d14, String d15, String d16, String d17, String d18, String d19, String d20, String d21, String d22, String d23, String d24, String d25, String d26, String d27, String d28, String d29, String d30, String d31, String d32, String d33, String d34, String d35, String d36, String d37, String d38, String d39, String d40) throws Exception {
		if(RedisPool.getInstance().jedispool != null) {
			if(d1 == null || "".equals(d1)) return;
			
			Jedis jedis = null;
			String mainkey = "JSK_PERFORMANCE_" + d1;
	
			try {
				jedis = RedisPool.getInstance().jedispool.getResource();
				
				// Only the first call after boot pushes a zero-filled row before the real one. It
				// keeps d1, d2, d4, d6 and d8 and still has 41 fields, so readers accept it. Because
				// lpush puts it in front first, it ends up directly behind the first real row.
				if(ApplicationMaster.boot == false) {
					ApplicationMaster.boot = true;
					jedis.lpush(mainkey, d1 + "←" + d2 + "←0←" + d4 + "←0←" + d6 + "←0←" + d8 + "←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←0←X");					
				}
				
				// Forty values plus X split into 41 parts, which the readers require (length >
				// 40); a value containing ← would shift every later field.
				jedis.lpush(mainkey, d1 + "←" + d2 + "←" + d3 + "←" + d4 + "←" + d5 + "←" + d6 + "←" + d7 + "←" + d8 + "←" + d9 + "←" + d10 + "←" + d11 + "←" + d12 + "←" + d13 + "←" + d14 + "←" + d15 + "←" + d16 + "←" + d17 + "←" + d18 + "←" + d19 + "←" + d20 + "←" + d21 + "←" + d22 + "←" + d23 + "←" + d24 + "←" + d25 + "←" + d26 + "←" + d27 + "←" + d28 + "←" + d29 + "←" + d30 + "←" + d31 + "←" + d32 + "←" + d33 + "←" + d34 + "←" + d35 + "←" + d36 + "←" + d37 + "←" + d38 + "←" + d39 + "←" + d40 + "←X");
			} 
			catch (Exception e) {
				if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
					ApplicationMaster.is_redis = false;
				else
					throw e;
			} 
			finally {
				if (jedis != null) jedis.close();
			}
		}
		else
			return;
	}

	/**
	 * Returns up to the 51 most recently pushed rows (indexes 0 to 50), ordered oldest to newest
	 * because the loop walks the range backwards.
	 */
	public DList getPerformanceData() throws Exception {
		DList list = new DList();
		
		if(RedisPool.getInstance().jedispool != null) {
			try {
				Jedis jedis = null;
		
				try {
					jedis = RedisPool.getInstance().jedispool.getResource();
					String mainkey = "JSK_PERFORMANCE_" + ApplicationMaster.getServicename();
		
					String[] arr;
					ArrayList alist = (ArrayList) jedis.lrange(mainkey, 0, 50);
					if (alist != null) {
						for (int i = (alist.size() - 1), j = 0; i >= j; i--) {
							DData data = new DData();
							
							arr = alist.get(i).toString().split("←");
							// Rows with 40 parts or fewer are skipped rather than failing the
							// whole read.
							if (arr.length > 40) {
								data.set("d1", arr[0]);
								data.set("d2", arr[1]);
								data.set("d3", arr[2]);
								data.set("d4", arr[3]);
								data.set("d5", arr[4]);
								data.set("d6", arr[5]);
								data.set("d7", arr[6]);
								data.set("d8", arr[7]);
								data.set("d9", arr[8]);
								data.set("d10", arr[9]);
								data.set("d11", arr[10]);
								data.set("d12", arr[11]);
								data.set("d13", arr[12]);
								data.set("d14", arr[13]);
								data.set("d15", arr[14]);
								data.set("d16", arr[15]);
								data.set("d17", arr[16]);
								data.set("d18", arr[17]);
								data.set("d19", arr[18]);
								data.set("d20", arr[19]);
								data.set("d21", arr[20]);
								data.set("d22", arr[21]);
								data.set("d23", arr[22]);
								data.set("d24", arr[23]);
								data.set("d25", arr[24]);
								data.set("d26", arr[25]);
								data.set("d27", arr[26]);
								data.set("d28", arr[27]);
								data.set("d29", arr[28]);
								data.set("d30", arr[29]);
								data.set("d31", arr[30]);
								data.set("d32", arr[31]);
								data.set("d33", arr[32]);
								data.set("d34", arr[33]);
								data.set("d35", arr[34]);
								data.set("d36", arr[35]);
								data.set("d37", arr[36]);
								data.set("d38", arr[37]);
								data.set("d39", arr[38]);
								data.set("d40", arr[39]);
								
								list.add(data);
							}
						}
					}
				} 
				catch (Exception e) {
					if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
						ApplicationMaster.is_redis = false;
					else
						throw e;
				} 
				finally {
					if (jedis != null) jedis.close();
				}
			}
			catch(Exception e) { throw e; }
		}

		return list;		
	}

	/**
	 * Returns only the head of the list, the most recently pushed row, as a list of at most one.
	 */
	public DList getPerformanceInfo() throws Exception {
		DList list = new DList();
		
		if(RedisPool.getInstance().jedispool != null) {
			Jedis jedis = null;

			try {
				jedis = RedisPool.getInstance().jedispool.getResource();
				String mainkey = "JSK_PERFORMANCE_" + ApplicationMaster.getServicename();
	
				String[] arr;
				ArrayList alist = (ArrayList) jedis.lrange(mainkey, 0, 0);
				if (alist != null) {
					for (int i = 0, j = alist.size(); i < j; i++) {
						DData data = new DData();
						
						arr = alist.get(i).toString().split("←");
						if (arr.length > 40) {
							data.set("d1", arr[0]);
							data.set("d2", arr[1]);
							data.set("d3", arr[2]);
							data.set("d4", arr[3]);
							data.set("d5", arr[4]);
							data.set("d6", arr[5]);
							data.set("d7", arr[6]);
							data.set("d8", arr[7]);
							data.set("d9", arr[8]);
							data.set("d10", arr[9]);
							data.set("d11", arr[10]);
							data.set("d12", arr[11]);
							data.set("d13", arr[12]);
							data.set("d14", arr[13]);
							data.set("d15", arr[14]);
							data.set("d16", arr[15]);
							data.set("d17", arr[16]);
							data.set("d18", arr[17]);
							data.set("d19", arr[18]);
							data.set("d20", arr[19]);
							data.set("d21", arr[20]);
							data.set("d22", arr[21]);
							data.set("d23", arr[22]);
							data.set("d24", arr[23]);
							data.set("d25", arr[24]);
							data.set("d26", arr[25]);
							data.set("d27", arr[26]);
							data.set("d28", arr[27]);
							data.set("d29", arr[28]);
							data.set("d30", arr[29]);
							data.set("d31", arr[30]);
							data.set("d32", arr[31]);
							data.set("d33", arr[32]);
							data.set("d34", arr[33]);
							data.set("d35", arr[34]);
							data.set("d36", arr[35]);
							data.set("d37", arr[36]);
							data.set("d38", arr[37]);
							data.set("d39", arr[38]);
							data.set("d40", arr[39]);
							
							list.add(data);
						}
					}
				}
			} catch (Exception e) {
				if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
					ApplicationMaster.is_redis = false;
				else
					throw e;
			} finally {
				if (jedis != null) jedis.close();
			}
		}

		return list;		
	}

	/**
	 * Trims the performance list once it holds more than 60 rows and returns the removed rows,
	 * oldest first.
	 */
	public DList getPerformancePop() throws Exception {
		DList list = new DList();
		
		if(RedisPool.getInstance().jedispool != null) {
			Jedis jedis = null;
	
			try {
				jedis = RedisPool.getInstance().jedispool.getResource();
				String mainkey = "JSK_PERFORMANCE_" + ApplicationMaster.getServicename();
	
				long value = CoreUtils.toLong(jedis.llen(mainkey));
	
				if ((value - 60) > 0) {
					String str;
					String[] arr;
					// Pops value - 55 rows, capped at 105: a length of 70 drops 15 and leaves 55,
					// while a length of 200 drops 105 (i from 55 to 159) and leaves 95.
					for (int i = 55; ((i < value) && (i < 160)); i++) {
						str = jedis.rpop(mainkey);
						
						DData data = new DData();
						
						arr = str.split("←");
						// A malformed row is still removed from Redis but left out of the result.
						if (arr.length > 40) {
							data.set("d1", arr[0]);
							data.set("d2", arr[1]);
							data.set("d3", arr[2]);
							data.set("d4", arr[3]);
							data.set("d5", arr[4]);
							data.set("d6", arr[5]);
							data.set("d7", arr[6]);
							data.set("d8", arr[7]);
							data.set("d9", arr[8]);
							data.set("d10", arr[9]);
							data.set("d11", arr[10]);
							data.set("d12", arr[11]);
							data.set("d13", arr[12]);
							data.set("d14", arr[13]);
							data.set("d15", arr[14]);
							data.set("d16", arr[15]);
							data.set("d17", arr[16]);
							data.set("d18", arr[17]);
							data.set("d19", arr[18]);
							data.set("d20", arr[19]);
							data.set("d21", arr[20]);
							data.set("d22", arr[21]);
							data.set("d23", arr[22]);
							data.set("d24", arr[23]);
							data.set("d25", arr[24]);
							data.set("d26", arr[25]);
							data.set("d27", arr[26]);
							data.set("d28", arr[27]);
							data.set("d29", arr[28]);
							data.set("d30", arr[29]);
							data.set("d31", arr[30]);
							data.set("d32", arr[31]);
							data.set("d33", arr[32]);
							data.set("d34", arr[33]);
							data.set("d35", arr[34]);
							data.set("d36", arr[35]);
							data.set("d37", arr[36]);
							data.set("d38", arr[37]);
							data.set("d39", arr[38]);
							data.set("d40", arr[39]);
							
							list.add(data);
						}
					}
				}
			} catch (Exception e) {
				if (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1)
					ApplicationMaster.is_redis = false;
				else
					throw e;
			} finally {
				if (jedis != null) jedis.close();
			}
		}

		return list;		
	}
}
