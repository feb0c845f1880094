/*
 * Holds one static, untyped ConcurrentHashMap that only code in this package can reach, because
 * the class is package-private.
 */
package org.zenterel.framework.core;

import java.util.concurrent.ConcurrentHashMap;

class CacheTable {
	//공용 캐시 저장소
	public static ConcurrentHashMap cachedata=new ConcurrentHashMap();
}
