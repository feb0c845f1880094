package org.zenterel.framework.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.CacheBean;

/**
 * Each cache id holds either a DData or a DList. Reads refresh the entry's time, and eviction
 * removes the least recently used entries by that time.
 */
public class JCache {

	/**
	 * is cache
	 * 	- DData or DList
	 * 
	 * @param cache_id
	 * @return
	 */
	protected static boolean isCache(String cache_id) {
		// default value
		boolean value = false;
		// check if exist
		if ( CacheTable.cachedata.get(cache_id)!=null) value = true;
		return value;
	}
	
	/**
	 * is cache - DData
	 * 
	 * @param cache_id
	 * @return
	 */
	public static boolean isDData(String cache_id) {
		// default value
		boolean value = false;
		// get cache
		CacheBean cclass = (CacheBean)CacheTable.cachedata.get(cache_id);
		// check if exist
		if ( cclass!=null &&
				cclass.data instanceof DData) value = true;
		return value;
	}
	/**
	 * is cache - DList
	 * 
	 * @param cache_id
	 * @return
	 */
	public static boolean isDList(String cache_id) {
		// default value
		boolean value = false;
		// get cache
		CacheBean cclass = (CacheBean)CacheTable.cachedata.get(cache_id);
		// check if exist
		if ( cclass!=null &&
				cclass.list instanceof DList) value = true;
		return value;
	}
	
	/**
	 * get cache - DData
	 * @param cache_id
	 * @return
	 */
	public static DData getDData(String cache_id) {
		// get cache
		CacheBean cclass = (CacheBean)CacheTable.cachedata.get(cache_id);
		// check if exist
		if ( cclass!=null ) {
			// reset
			cclass.time = System.currentTimeMillis();
			cclass.cnt += 1;
			if (cclass.cnt > Long.MAX_VALUE) cclass.cnt = 1;
			// Refreshing time on every read keeps entries in use above the cut-off in setRelease.
			CacheTable.cachedata.put(cache_id, cclass);
			if (cclass.data instanceof DData) {
				DData data = (DData)cclass.data;
				// Callers get the result of clone(), not the stored object. A missing id and an id
				// holding a DList both yield an empty DData; use isDData to tell them apart.
				return (DData)data.clone();
			} else {
				return new DData();
			}
		} else {
			return new DData();
		}
	}

	/**
	 * get cache - DList
	 * @param cache_id
	 * @return
	 */
	public static DList getDList(String cache_id) {
		// get cache
		CacheBean cclass = (CacheBean)CacheTable.cachedata.get(cache_id);
		// check if exist
		if ( cclass!=null ) {
			// reset
			cclass.time = System.currentTimeMillis();
			cclass.cnt += 1;
			if (cclass.cnt > Long.MAX_VALUE) cclass.cnt = 1;
			CacheTable.cachedata.put(cache_id, cclass);
			// A missing id and an id holding a DData both yield an empty DList; use isDList to
			// tell them apart.
			if (cclass.list instanceof DList) {
				DList list = (DList)cclass.list;
				return (DList)list.clone();
			} else {
				return new DList();
			}
		} else {
			return new DList();
		}
	}
	
	/**
	 * set cache - DData
	 * @param cache_id
	 * @param data
	 */
	public static void setDData(String cache_id, DData data) {
		// create cache
		CacheBean cclass = new CacheBean();
		cclass.time = System.currentTimeMillis();
		cclass.id = cache_id;
		cclass.cnt += 1;
		if (cclass.cnt > Long.MAX_VALUE) cclass.cnt = 1;
		// Storing data and nulling list means the id holds only a DData, replacing any DList
		// stored under the same id.
		cclass.data = data.clone();
		cclass.list = null;
		// push cache
		CacheTable.cachedata.put(cache_id, cclass);
		// amount of cache cnt 
		cacheMaxCheck();
		// log message cache add
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format( new Date() );
		JLog.info( "\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "\u318DJSTARKFRAMEWORK CACHE ADD(DData) : " + cache_id );
	}	

	/**
	 * set cache - DList
	 * @param cache_id
	 * @param list
	 */
	public static void setDList(String cache_id, DList list) {
		// create cache
		CacheBean cclass = new CacheBean();
		cclass.time = System.currentTimeMillis();
		cclass.id = cache_id;
		cclass.cnt += 1;
		if (cclass.cnt > Long.MAX_VALUE) cclass.cnt = 1;
		cclass.data = null;
		// Nulling data means the id holds only a DList, replacing any DData stored under the same
		// id.
		cclass.list = list.clone();
		// push cache
		CacheTable.cachedata.put(cache_id, cclass);
		// amount of cache cnt 
		cacheMaxCheck();
		// log message cache add
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format( new Date() );
		JLog.info( "\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "\u318DJSTARKFRAMEWORK CACHE ADD(DList) : " + cache_id );
	}	
	
	/**
	 * remove cache
	 * @param cache_id
	 */
	public static void remove(String cache_id) {
		// remove cache
		CacheTable.cachedata.remove(cache_id);
		// log message cache remove
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format( new Date() );
		JLog.info( "\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "\u318DJSTARKFRAMEWORK CACHE REMOVE : " + cache_id );
	}
	
	/**
	 * get cache count
	 * @return
	 */
	private static int getCount() {
		return CacheTable.cachedata.size();
	}
	
	/**
	 * cache max count check
	 */
	private static void cacheMaxCheck() {
		// cache cnt default
		int default_max_cache_cnt = 100;
		// cache cnt
		JConfig conf = JConfig.getInstance();
		int max_cache_cnt = conf.getInt("DATACACHE.cache_max_cnt");
		// Configured limits below 100 are raised to 100: a setting of 50 gives 100, and a setting
		// of 250 stays 250.
		int cache_cnt = ( max_cache_cnt > default_max_cache_cnt ? max_cache_cnt : default_max_cache_cnt );
		// check
		if ( getCount() > cache_cnt ) {
			// cache release
			setRelease(cache_cnt);
		}
	}
	
	/**
	 * set release
	 * @param cache_cnt
	 */
	private synchronized static void setRelease(int cache_cnt) {
		// parm
		Enumeration keys1 = CacheTable.cachedata.keys();
		Enumeration keys2 = CacheTable.cachedata.keys();
		CacheBean data = null;
		String key = "";
		ArrayList list = new ArrayList();
		// default
		long base_time = 0;
		// max - lru time
		// set cache time list
		while (keys1.hasMoreElements()) {
			key = (String)keys1.nextElement();
			data = (CacheBean)CacheTable.cachedata.get(key);
			// an entry removed meanwhile by another thread is skipped
			if ( data != null ) list.add( new Long( CoreUtils.toString(data.time) ) );
		}
		// list sorting
		Collections.sort(list);
		// list reverse sorting
		Collections.reverse(list);
		// cache max cnt
		//-> get lru list time
		//--> use 70% base
		base_time = CoreUtils.toLong( list.get( (int)(cache_cnt*0.7) ) ); 
		// release list
		// set cache time list
		ArrayList del_list = new ArrayList();
		while (keys2.hasMoreElements()) {
			key = (String)keys2.nextElement();
			data = (CacheBean)CacheTable.cachedata.get(key);
			// The comparison is strict, so entries whose time equals the cut-off are kept.
			if ( data != null && base_time > data.time ) {
				// remove list create
				del_list.add(key);
			}
		}
		// set cache to remove
		int del_list_size = del_list.size();
		for (int i=0; i<del_list_size; i++) {
			CacheTable.cachedata.remove( del_list.get(i) );
			// log message cache remove
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format( new Date() );
			JLog.info( "\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "\u318DJSTARKFRAMEWORK CACHE REMOVE : " + del_list.get(i) );
		}
	}

	/**
	 * get cache table
	 * @return
	 */
	public static DList getTable() {
		// parm
		DList list = new DList();
		// Builds one row per entry, for inspection, holding time, cnt, id, and whether data or
		// list is set, all as strings.
		Enumeration keys = CacheTable.cachedata.keys();
		CacheBean data = null;
		String key = "";
		DData ddata = null;
		while (keys.hasMoreElements()) {
			key = (String)keys.nextElement();
			data = (CacheBean)CacheTable.cachedata.get(key);
			// an entry removed meanwhile by another thread is skipped
			if ( data == null ) continue;
			ddata = new DData();
			ddata.put("key", key);
			ddata.put("time", CoreUtils.toString(data.time));
			ddata.put("cnt", CoreUtils.toString(data.cnt));
			ddata.put("id", CoreUtils.toString(data.id));
			ddata.put("data", CoreUtils.toString(data.data!=null));
			ddata.put("list", CoreUtils.toString(data.list!=null));
			list.add(ddata);
		}
		return list;
	}
}
