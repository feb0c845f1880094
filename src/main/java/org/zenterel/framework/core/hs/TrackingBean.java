/*
 * Per-request tracking record holding identifiers, start and elapsed time, outcome flags, and
 * client and URL details; its fields are public and set directly, and TrackingThread binds one to
 * a thread.
 */
package org.zenterel.framework.core.hs;

public class TrackingBean {
	public String tracking_id;
	public boolean keysave = false;
	public long thread_id = 0L;
	public String request_type;
	public String start_time;
	public long start_time_long = 0L;
	public boolean error = false;
	public boolean warning = false;
	public boolean page404 = false;
	public boolean finished = false;
	public boolean blocked = false;
	public long elasped = 0L;
	public String client_ip;
	public String client_id;
	public String url;
	public String servicename;
	public boolean hidden = false;
	public String server_port;
}
