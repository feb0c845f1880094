/*
 * Cached query entry: id group, file time, last use, hit count, id, name, text and extracted
 * if-keys.
 */
package org.zenterel.framework.core.hs;

import java.util.ArrayList;

public class XQueryBean {
	public String xml_file = "";
	public long xml_time = 0L;
	public long time = 0L;
	public long cnt = 0L;

	public String id = "";
	public String name = "";
	public String query = "";

	public ArrayList ifkeys = new ArrayList();
}
