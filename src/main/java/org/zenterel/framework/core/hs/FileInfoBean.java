/*
 * Tracks one transfer under a session id: a total and a running current count, an action type, and
 * the start time.
 */
package org.zenterel.framework.core.hs;

public class FileInfoBean {

	public String fileid;
	public String filename;
	public String filepath;

	public long total;
	public long current;
	public int actiontype;
	public long starttime;

	public FileInfoBean(String session_id, long total, int actiontype) {

		this.fileid = session_id;
		this.filename = "";
		this.filepath = "";
		this.total = total;
		// Progress starts at zero, and starttime is fixed at construction in epoch milliseconds.
		this.current = 0;
		this.actiontype = actiontype;
		this.starttime = System.currentTimeMillis();
	}

}
