/*
 * Pools JDBC connections in a fixed list of pool_max JDataSource slots whose list index equals the
 * slot's pool_id. setInit opens the first pool_min slots and leaves the rest as closed
 * placeholders; setRepair later opens placeholders when a borrower finds no free slot. A borrower
 * first takes a semaphore permit, then scans the slots under the class lock, and hands the permit
 * back through JDataSource.close(). setNag is a periodic pass that closes idle slots above
 * pool_min and can test idle slots with a query. The atomic counters are shared with JDataSource,
 * which updates them when it retires a slot or is closed.
 */
package org.zenterel.framework.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.zenterel.framework.core.hs.ApplicationMaster;

public class JDataFactory {
	protected static int pool_max = 0;
	protected static int pool_min = 0;
	/**
	 * Used only by the waiting borrow; it holds 60 until setInit reads the configured value.
	 */
	protected static int wait_timeout_sec = 60;
	protected static int pool_no = 0;

	protected static String driver = null;
	protected static String url = null;
	protected static String id = null;
	protected static String pw = null;

	/**
	 * Monitoring counters read through the getters below; pool_count is the number of slots
	 * holding an open connection.
	 */
	protected static final AtomicInteger active_count = new AtomicInteger();
	protected static final AtomicInteger waiting_count = new AtomicInteger();
	protected static final AtomicInteger pool_count = new AtomicInteger();
	protected static final AtomicInteger timeout_count = new AtomicInteger();
	protected static final AtomicInteger exception_count = new AtomicInteger();
	protected static final AtomicInteger unassigned_count = new AtomicInteger();

	/**
	 * Stays empty until setInit runs and then always holds pool_max entries; setRepair replaces a
	 * slot at its own index and never shrinks the list.
	 */
	private final static CopyOnWriteArrayList pool_list = new CopyOnWriteArrayList();

	/**
	 * Sized from the same pool_max key as setInit, but read when the class loads, so the permit
	 * count does not depend on setInit having run.
	 */
	protected static final Semaphore pool_block = new Semaphore(JConfig.getInstance().getInt("DATABASE.jdcp.pool_max"));

	/**
	 * Returns a pooled source, or a sentinel with a negative id that throws on getConnection: -1
	 * means no slot was free, -2 means an exception while picking, -3 means the wait timed out.
	 * A borrow by index (setNag's test pass, which holds the class lock that permit holders wait
	 * on in getConnectionPool) does not wait: with no permit free it gets -3 at once.
	 * For -1 and -2 the permit stays taken until close() is called on the sentinel.
	 */
	private static JDataSource getDataSource(int no) throws Exception {
		// Lazy start: the first borrow builds the pool, and setInit's own emptiness check makes a
		// second call harmless.
		if (pool_list.isEmpty()) {
			setInit();
		}
		// Counts only threads that are blocked in tryAcquire, so getWaitingCount shows the current
		// queue for permits.
		waiting_count.getAndIncrement();
		boolean permit;
		try {
			permit = pool_block.tryAcquire(no == -1 ? wait_timeout_sec : 0, TimeUnit.SECONDS);
		} finally {
			waiting_count.getAndDecrement();
		}
		if (permit) {
			active_count.getAndIncrement();
			try {
				// A permit does not pick a slot; the synchronized scan below does, so permit
				// holders queue on the class lock.
				JDataSource ds = getConnectionPool(no);
				if (ds != null) {
					return ds;
				}
				unassigned_count.getAndIncrement();
				active_count.getAndDecrement();
				return new JDataSource(-1);
			} catch (Exception e) {
				exception_count.getAndIncrement();
				active_count.getAndDecrement();
				return new JDataSource(-2);
			}
		}
		timeout_count.getAndIncrement();
		return new JDataSource(-3);
	}

	public static JDataSource getDataSource() throws Exception {
		return getDataSource(-1);
	}

	/**
	 * Tries a free slot, and if none is usable calls setRepair to open placeholder slots, then
	 * scans once more; null means both scans failed.
	 */
	private synchronized static JDataSource getConnectionPool(int no) throws Exception {
		if (!pool_list.isEmpty()) {
			JDataSource ds = getSource(no);
			if (ds != null) {
				return ds;
			}
			setRepair();
			ds = getSource(no);
			if (ds != null) {
				return ds;
			}
		}
		return null;
	}

	private static JDataSource getSource(int no) throws Exception {
		JDataSource ds;
		if (no == -1) {
			// Scans all slots up to twice. A slot qualifies only if it is not running, not flagged
			// closed and its connection is still open; isClosed() also retires a slot whose
			// connection was closed underneath it.
			for (int ii = 0; ii < 2; ii++) {
				for (int i = 0; i < pool_max; i++) {
					ds = (JDataSource) pool_list.get(i);
					if (ds.isRunning == true || ds.isClosed == true || ds.isClosed() == true) {
						continue;
					}
					// Marking the slot running before the lock is released makes the next scanner
					// skip it; setInit stamps lastTime, which the idle checks in setNag use.
					ds.isRunning = true;
					ds.setInit();
					return ds;
				}
			}
			return null;
		}
		// The index borrow from setNag looks at that one slot only and returns null rather than
		// trying another.
		ds = (JDataSource) pool_list.get(no);
		if (ds.isRunning == true || ds.isClosed == true || ds.isClosed() == true) {
			return null;
		}
		ds.isRunning = true;
		ds.setInit();
		return ds;
	}

	public synchronized static void setInit() throws Exception {
		if (!pool_list.isEmpty()) return;
		JConfig conf = JConfig.getInstance();
		if (conf.getBoolean("DATABASE.jdcp")) {
			driver = conf.getString("DATABASE.jdcp.driver");
			url = conf.getString("DATABASE.jdcp.url");
			id = conf.getString("DATABASE.jdcp.id");
			pw = conf.getString("DATABASE.jdcp.pw");
			pool_max = conf.getInt("DATABASE.jdcp.pool_max");
			pool_min = conf.getInt("DATABASE.jdcp.pool_min");
			wait_timeout_sec = conf.getInt("DATABASE.jdcp.wait_timeout_sec");
			Class.forName(driver);
			for(int i=0;i<pool_max;i++) {
				JDataSource ds = new JDataSource(i);
				// With pool_min 2 and pool_max 5, slots 0 and 1 get connections and slots 2 to 4
				// become closed placeholders. A slot whose open fails is still added, flagged
				// closed, so the indices stay aligned.
				if (i < pool_min) {
					try {
						ds.setConnection(DriverManager.getConnection(url, id, pw));
						pool_list.add(ds);
						pool_count.getAndIncrement();
					} catch (Exception e) {
						ErrorUtils.err(e);
						ds.isClosed = true;
						pool_list.add(ds);
					}
				} else {
					ds.isClosed = true;
					pool_list.add(ds);
				}
			}
		}
	}

	/**
	 * Closes every connection but leaves the slot flags unchanged; the next isClosed() or close()
	 * on a slot notices the closed connection and retires it.
	 */
	public synchronized static void setDistory() throws Exception {
		if (!pool_list.isEmpty()) {
			for (int i=0;i<pool_max;i++) {
				JDataSource ds = (JDataSource) pool_list.get(i);
				if (ds != null) {
					ds.setForceRelease();
				}
			}
		}
	}

	private synchronized static void setRepair() throws Exception {
		JDataSource ds;
		// Runs only while some slot lacks an open connection.
		if (pool_count.intValue() < pool_max) {
			Class.forName(driver);
			for(int i=0;i<pool_max;i++) {
				ds = (JDataSource) pool_list.get(i);
				if (!ds.isClosed) continue; 
				// A failed open throws out of the loop and up to getDataSource, which returns the
				// -2 sentinel.
				Connection conn = DriverManager.getConnection(url, id, pw);
				if (conn != null && !conn.isClosed()) {
					JDataSource temp_ds = new JDataSource(i);
					temp_ds.setConnection(conn);
					ds = null;
					// Remove then add at the same index keeps each slot's index equal to its
					// pool_id.
					pool_list.remove(i);
					pool_list.add(i, temp_ds);
					pool_count.getAndIncrement();
					// With pool_min 2 and pool_count 3 out of 5, the first open raises the count
					// to 4, which is at least 2, so the method returns; above pool_min each repair
					// opens a single slot.
					if (pool_count.intValue() >= pool_min) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Shrinks the pool while it is above pool_min and, if DATABASE.jdcp.test is set, runs the test
	 * query on idle slots; it holds the class lock for the whole pass.
	 */
	public synchronized static void setNag() {
		if (!pool_list.isEmpty()) {
			JDataSource ds;
			if (pool_count.intValue() > pool_min) {
				ApplicationMaster.jdcp_nag_count++;
				// The shrink runs only on every second call that finds the pool above pool_min,
				// because jdcp_nag_count is reset after each shrink.
				if (ApplicationMaster.jdcp_nag_count >= 2) {
					long cutoff_time = System.currentTimeMillis() - 1000 * 60;
					// Walks from the highest index down, so the lower slots are the last ones
					// closed.
					for(int i=pool_max-1;i>=0;i--) {
						ds = (JDataSource) pool_list.get(i);
						if ((ds.isRunning == true || ds.isClosed == true)) continue; 
						try {
							// A lastTime of 0 marks a slot that was never borrowed, and such a
							// slot is never shrunk.
							if ((ds.getLastTime() != 0) && (ds.getLastTime() < cutoff_time) && (ds.isClosed() != true)) {
								ds.setForceRelease();
								// This call sees the closed connection, flags the slot closed and
								// decrements pool_count, so the check below reads the reduced
								// count.
								ds.isClosed();
								if (pool_count.intValue() <= pool_min) {
									break;
								}
							}
						} catch (Exception e) {
							String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
							JLog.sys("∵[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "ㆍJSTARKFRAMEWORK WATCHDATABASE ERROR : " + e.getMessage());
						}
					}
					ApplicationMaster.jdcp_nag_count = 0;
				}
			}
			// Tests only slots that have sat idle for more than a minute.
			if (JConfig.getInstance().getBoolean("DATABASE.jdcp.test")) {
				long cutoff_time = System.currentTimeMillis() - 1000 * 60;
				for(int i=pool_max-1;i>=0;i--) {
					ds = (JDataSource) pool_list.get(i);
					if ((ds == null) || (ds.isRunning == true || ds.isClosed == true)) continue;
					try {
						if ((ds.getLastTime() >= cutoff_time) || (ds.isClosed() == true)) {
							continue;
						}
						// Borrowing through getDataSource takes a permit and marks the slot
						// running, so the test cannot share a slot with a real caller. close()
						// gives both back. The test is no use of the slot: it keeps its idle time,
						// so the shrink pass can still close it.
						long last_time = ds.getLastTime();
						ds = getDataSource(i);
						if (ds != null) {
							dataSourceTest(ds);
							ds.lastTime = last_time;
							ds.close();
						}
					} catch (Exception e) {
						String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
						JLog.sys("∵[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "ㆍJSTARKFRAMEWORK WATCHDATABASE ERROR : " + e.getMessage());
					}
				}
			}
		}
	}

	public static int getActiveCount() {
		return active_count.intValue();
	}

	public static int getMaxCount() {
		return pool_max;
	}

	public static int getMinCount() {
		return pool_min;
	}

	public static int getWaitingCount() {
		return waiting_count.intValue();
	}

	public static int getPoolCount() {
		return pool_count.intValue();
	}

	public static int getTimeoutCount() {
		return timeout_count.intValue();
	}

	public static int getExceptionCount() {
		return exception_count.intValue();
	}

	public static int getUnassignedCount() {
		return unassigned_count.intValue();
	}

	public static CopyOnWriteArrayList getPoolList() {
		return pool_list;
	}

	/**
	 * Runs the configured test query on a borrowed slot; if it fails, the connection is
	 * force-closed and isClosed() retires the slot, so the later close() only gives back the
	 * permit.
	 */
	private static void dataSourceTest(JDataSource ds) {
		ds.setInit();
		Connection conn = null;
		PreparedStatement pstmt = null;
		String query = JConfig.getInstance().getString("DATABASE.jdcp.test_query");
		try {
			conn = ds.getConnection();
			ds.setRunningQuery(query);
			ds.setRunningQueryParams("");
			ds.setRunClassMethodName("JDCP CONNECTION TEST");
			pstmt = conn.prepareStatement(query);
			// The result set is not read; it only matters whether the query throws.
			pstmt.executeQuery();
			pstmt.close();
		} catch (Exception e) {
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			JLog.sys("∵[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "ㆍJSTARKFRAMEWORK WATCHDATABASE TEST ERROR : " + e.getMessage() + " : " + query);
			try {
				ds.setForceRelease();
				ds.isClosed();
			} catch (Exception e1) {}
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {}
			}
		}
	}
}
