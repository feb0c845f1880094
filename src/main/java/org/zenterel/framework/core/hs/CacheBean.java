/*
 * Mutable holder for a cache entry's id, time, count, data and list.
 */
package org.zenterel.framework.core.hs;

public class CacheBean {
	public long time = 0;
	public long cnt = 0;
	public String id = "";
	public Object data = null;
	public Object list = null;
}
