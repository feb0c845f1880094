/*
 * Process-wide concurrent cache of XQueryBean entries keyed by id group and query id.
 */
package org.zenterel.framework.core.hs;

import java.util.concurrent.ConcurrentHashMap;

class XQueryTable {
	public static ConcurrentHashMap xquerydata = new ConcurrentHashMap();
}
