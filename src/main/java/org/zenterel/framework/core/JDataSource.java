/*
 * Holds one pooled JDBC connection together with its state flags, timing fields and a record of
 * the running query, or acts as a sentinel with a negative id that carries a borrow failure.
 * JDataFactory sets isRunning and isClosed under its class lock. isClosed() and close() retire a
 * slot whose connection was closed and decrement the factory's shared pool_count.
 */
package org.zenterel.framework.core;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zenterel.framework.core.hs.ApplicationMaster;

public class JDataSource {
	/**
	 * A negative id builds a sentinel that is flagged closed from the start; only real slots
	 * record a creation time.
	 */
	protected JDataSource(int pool_id) {
		if (pool_id < 0) {
			this.isClosed = true;
		} else {
			this.creationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date());
		}
		this.pool_id = pool_id;
	}
	
	private Connection connection;
	/**
	 * Set by the factory when the slot is borrowed and cleared by close() or by isClosed() when it
	 * retires the slot.
	 */
	protected boolean isRunning = false;
	protected boolean isClosed = false;
	protected int pool_id = -1;
	protected String creationTime = "";
	protected String lastAccessTime = "";
	/**
	 * Epoch milliseconds of the last borrow; 0 until the first one. setNag compares it with a
	 * one-minute cutoff.
	 */
	protected long lastTime = 0;
	protected String runningClassMethodName = "";
	protected String runningQuery = "";
	protected String runningQueryParams = "";

	/**
	 * Sentinels never return a connection: -3 reports a timeout, -2 an exception while picking,
	 * and any other negative id reports that no slot was free.
	 */
	protected Connection getConnection() throws Exception {
		if (pool_id > -1) {
			return connection;
		}
		if (pool_id == -3) {
			throw new Exception("JSTARKFRAMEWORK JDCP TIMEOUT ERROR");
		} else if (pool_id == -2) {
			throw new Exception("JSTARKFRAMEWORK JDCP CONNECTION ERROR");
		} else {
			throw new Exception("JSTARKFRAMEWORK JDCP UNASSIGNED ERROR");
		}
	}

	protected void setConnection(Connection conn) {
		this.connection = conn;
	}

	/**
	 * Reports true for a slot with no connection. A connection found closed while the slot is
	 * still flagged open is dropped, the slot is flagged closed, and pool_count is decremented
	 * once, because the flag blocks the branch on later calls.
	 */
	protected boolean isClosed() throws Exception {
		if (connection == null) {
			return true;
		}
		if ((this.isClosed != true) && (connection.isClosed())) {
			connection = null;
			this.isClosed = true;
			this.isRunning = false;
			JDataFactory.pool_count.getAndDecrement();
			return true;
		}
		return false;
	}

	public void setForceRelease() throws Exception {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {}
		}
	}

	protected void close() throws Exception {
		// A -3 sentinel never got a permit, so it gives nothing back; real slots and -1 or -2
		// sentinels release one.
		if (pool_id > -3) {
			// Retires a slot whose connection was closed while it was borrowed, so the scan in the
			// factory will skip it and setRepair will reopen it.
			if ((this.isClosed != true) && (connection != null) && (connection.isClosed() == true)) {
				this.isClosed = true;
				connection = null;
				JDataFactory.pool_count.getAndDecrement();
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.err("∵[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "ㆍJSTARKFRAMEWORK JDATASOURCE CONNECTION POOL CLOSED[" + pool_id + "]");
			}
			this.isRunning = false;
			JDataFactory.active_count.getAndDecrement();
			JDataFactory.pool_block.release();
		}
	}

	protected void setInit() {
		this.lastAccessTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date());
		this.lastTime = System.currentTimeMillis();
		this.runningClassMethodName = "";
		this.runningQuery = "";
	}

	protected void setRunClassMethodName(String method_name) {
		this.runningClassMethodName = method_name;
	}

	protected void setRunQuery(String query) {
		this.runningQuery = query;
	}

	public int getPoolId() {
		return pool_id;
	}

	public boolean getIsRunnig() {
		return isRunning;
	}

	public boolean getIsClosed() {
		return isClosed;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	public String getRunningClassMethodName() {
		return runningClassMethodName;
	}

	public String getRunningQuery() {
		return runningQuery;
	}

	public String getRunningQueryParams() {
		return runningQueryParams;
	}

	protected void setRunningClassMethodName(String method_name) {
		this.runningClassMethodName = method_name;
	}

	protected void setRunningQuery(String query) {
		this.runningQuery = query;
	}

	protected void setRunningQueryParams(String params) {
		this.runningQueryParams = params;
	}
}
