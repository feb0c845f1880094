/*
 * Runs monitoring SQL against the framework database: plain updates, batch inserts of 40-column
 * rows into zenterel_apm_data, selects mapped into DList or DData, and a keyed insert of parsed
 * performance records into zenterel_apm. Most public methods return at once when the static
 * ApplicationMaster.shutdown flag is set. Each public method then picks its connection source from
 * the static ZenteRelCollector.watch_jdcp flag. When the flag is true it borrows a JDataSource
 * from JDataFactory and tags it with the caller's class and method; otherwise it opens a container
 * DataSource through the private getConnection JNDI lookup. Failures inside the public methods'
 * try blocks are logged to JLog.sys with host, uid and timestamp, so callers get empty or partial
 * results instead of exceptions.
 */
package org.zenterel.framework.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.DataConvert;
import org.zenterel.framework.watch.ZenteRelCollector;

/**
 * JSTARKFRAMEWORK 모니터링 DB 처리
 * 
 */
public class WatchDataBase {
	
	/**
	 * Holds no fields; behaviour depends only on static flags and configuration read at each call,
	 * so a fresh instance and a shared one act the same.
	 */
	public WatchDataBase() {
		
	}
	
	/**
	* JSTARKFRAMEWORK DB 에 insert 쿼리를 수행한다.
	* @param query - DB query
	* @return void - void
	* 
	*/		
	public void setDatabase(String query) throws Exception {
		// Executes caller-built SQL as an update with no bind values, so the query must arrive as
		// complete text. Once shutdown is flagged it returns without opening any connection.
		if (ApplicationMaster.shutdown) {
			return;
		}
		
		// True routes through the framework pool from JDataFactory; false uses the container
		// DataSource from getConnection. Both branches run the same statement and log errors in
		// the same format.
		if (ZenteRelCollector.watch_jdcp) {
			JDataSource ds = null;
			Connection conn = null; 
			PreparedStatement pstmt = null;
			try {
				ds = JDataFactory.getDataSource();
				conn = ds.getConnection();
				try {
					// stacks[0] is this method, because the Throwable is built here, so stacks[1]
					// is its caller; a call from Foo.bar records "Foo.bar" on the data source. Any
					// failure while tagging is swallowed so the tag never stops the query.
					StackTraceElement[] stacks = new Throwable().getStackTrace();
					StackTraceElement currentStack = stacks[1];
					ds.setRunClassMethodName(currentStack.getClassName()+"."+currentStack.getMethodName());
				} catch (Exception fee) {}

				pstmt = conn.prepareStatement(query);
				pstmt.executeUpdate();
				// Closing here and again in finally does no harm, since closing an already closed
				// JDBC statement has no effect.
				pstmt.close();
			} catch (Exception e) {
				// Errors are logged, not rethrown, so a failed monitoring write never reaches the
				// caller. The line carries host, uid, a 14-digit yyyyMMddHHmmss timestamp, the
				// driver message and the SQL text.
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				// The pooled branch hands cleanup to ds.close(); conn itself is not closed in this
				// branch. Each close sits in its own try so one failure does not skip the next.
				if (ds!=null) { try { ds.close(); } catch (Exception eee) {} }
			}
		} else {
			Connection conn = null; 
			PreparedStatement pstmt = null;
			try {
				// getConnection logs its own failure before rethrowing, so a lookup error appears
				// twice: once as a connection error and once from the catch below.
				conn = this.getConnection();			
				pstmt = conn.prepareStatement(query);
				pstmt.executeUpdate();
				pstmt.close();
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (conn!=null) { try { conn.close(); } catch (Exception eee) {} }
			}			
		}
	}

	
	/**
	* JSTARKFRAMEWORK DB 에 performance 데이터를 batch inserts 한다.
	* @param DList list - performance data
	* @return void - void
	* 
	*/			
	public void setDatabasePerformanceData(DList list) throws Exception {
		// Writes every row that list.next() yields into zenterel_apm_data as one JDBC batch, sent
		// by a single executeBatch call.
		if (ApplicationMaster.shutdown) {
			return;
		}

		if (ZenteRelCollector.watch_jdcp) {
			JDataSource ds = null;
			Connection conn = null; 
			PreparedStatement pstmt = null;
			try {
				ds = JDataFactory.getDataSource();
				conn = ds.getConnection();
				try {
					// Same caller tagging as in setDatabase; here stacks[1] is whoever called
					// setDatabasePerformanceData.
					StackTraceElement[] stacks = new Throwable().getStackTrace();
					StackTraceElement currentStack = stacks[1];
					ds.setRunClassMethodName(currentStack.getClassName()+"."+currentStack.getMethodName());
				} catch (Exception fee) {}
				// Columns d1 to d40 bind positionally to parameters 1 to 40. Only d2 is read and
				// bound as a long; the rest are strings. Adding a column means changing the column
				// list, the placeholder count and the binding loop together, in both branches.
				pstmt = conn.prepareStatement("insert into zenterel_apm_data(d1,d2,d3,d4,d5,d6,d7,d8,d9,d10,d11,d12,d13,d14,d15,d16,d17,d18,d19,d20,d21,d22,d23,d24,d25,d26,d27,d28,d29,d30,d31,d32,d33,d34,d35,d36,d37,d38,d39,d40) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				
				// Each true result of list.next() queues one row; a list with no rows reaches
				// executeBatch with nothing queued.
				while (list.next()) {
					pstmt.setString(1,list.getString("d1"));
					pstmt.setLong(2,list.getLong("d2"));
					pstmt.setString(3,list.getString("d3"));
					pstmt.setString(4,list.getString("d4"));
					pstmt.setString(5,list.getString("d5"));
					pstmt.setString(6,list.getString("d6"));
					pstmt.setString(7,list.getString("d7"));
					pstmt.setString(8,list.getString("d8"));
					pstmt.setString(9,list.getString("d9"));
					pstmt.setString(10,list.getString("d10"));
					pstmt.setString(11,list.getString("d11"));
					pstmt.setString(12,list.getString("d12"));
					pstmt.setString(13,list.getString("d13"));
					pstmt.setString(14,list.getString("d14"));
					pstmt.setString(15,list.getString("d15"));
					pstmt.setString(16,list.getString("d16"));
					pstmt.setString(17,list.getString("d17"));
					pstmt.setString(18,list.getString("d18"));
					pstmt.setString(19,list.getString("d19"));
					pstmt.setString(20,list.getString("d20"));
					pstmt.setString(21,list.getString("d21"));
					pstmt.setString(22,list.getString("d22"));
					pstmt.setString(23,list.getString("d23"));
					pstmt.setString(24,list.getString("d24"));
					pstmt.setString(25,list.getString("d25"));
					pstmt.setString(26,list.getString("d26"));
					pstmt.setString(27,list.getString("d27"));
					pstmt.setString(28,list.getString("d28"));
					pstmt.setString(29,list.getString("d29"));
					pstmt.setString(30,list.getString("d30"));
					pstmt.setString(31,list.getString("d31"));
					pstmt.setString(32,list.getString("d32"));
					pstmt.setString(33,list.getString("d33"));
					pstmt.setString(34,list.getString("d34"));
					pstmt.setString(35,list.getString("d35"));
					pstmt.setString(36,list.getString("d36"));
					pstmt.setString(37,list.getString("d37"));
					pstmt.setString(38,list.getString("d38"));
					pstmt.setString(39,list.getString("d39"));
					pstmt.setString(40,list.getString("d40"));
					pstmt.addBatch();
				}
				// The batch is sent only after the loop finishes, so a getString or getLong
				// failure partway through aborts the whole write before anything is sent.
				pstmt.executeBatch();
				pstmt.close();
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				// This error line omits the SQL text and the row values, so a failing batch is
				// identified only by the driver message.
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR(Performance Data) : "+e.getMessage());
			} finally {
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (ds!=null) { try { ds.close(); } catch (Exception eee) {} }
			}
		} else {
			Connection conn = null; 
			PreparedStatement pstmt = null;
			try {
				conn = this.getConnection();			
				pstmt = conn.prepareStatement("insert into zenterel_apm_data(d1,d2,d3,d4,d5,d6,d7,d8,d9,d10,d11,d12,d13,d14,d15,d16,d17,d18,d19,d20,d21,d22,d23,d24,d25,d26,d27,d28,d29,d30,d31,d32,d33,d34,d35,d36,d37,d38,d39,d40) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				
				// Must stay identical to the pooled branch above so both connection modes store
				// the same row layout.
				while (list.next()) {
					pstmt.setString(1,list.getString("d1"));
					pstmt.setLong(2,list.getLong("d2"));
					pstmt.setString(3,list.getString("d3"));
					pstmt.setString(4,list.getString("d4"));
					pstmt.setString(5,list.getString("d5"));
					pstmt.setString(6,list.getString("d6"));
					pstmt.setString(7,list.getString("d7"));
					pstmt.setString(8,list.getString("d8"));
					pstmt.setString(9,list.getString("d9"));
					pstmt.setString(10,list.getString("d10"));
					pstmt.setString(11,list.getString("d11"));
					pstmt.setString(12,list.getString("d12"));
					pstmt.setString(13,list.getString("d13"));
					pstmt.setString(14,list.getString("d14"));
					pstmt.setString(15,list.getString("d15"));
					pstmt.setString(16,list.getString("d16"));
					pstmt.setString(17,list.getString("d17"));
					pstmt.setString(18,list.getString("d18"));
					pstmt.setString(19,list.getString("d19"));
					pstmt.setString(20,list.getString("d20"));
					pstmt.setString(21,list.getString("d21"));
					pstmt.setString(22,list.getString("d22"));
					pstmt.setString(23,list.getString("d23"));
					pstmt.setString(24,list.getString("d24"));
					pstmt.setString(25,list.getString("d25"));
					pstmt.setString(26,list.getString("d26"));
					pstmt.setString(27,list.getString("d27"));
					pstmt.setString(28,list.getString("d28"));
					pstmt.setString(29,list.getString("d29"));
					pstmt.setString(30,list.getString("d30"));
					pstmt.setString(31,list.getString("d31"));
					pstmt.setString(32,list.getString("d32"));
					pstmt.setString(33,list.getString("d33"));
					pstmt.setString(34,list.getString("d34"));
					pstmt.setString(35,list.getString("d35"));
					pstmt.setString(36,list.getString("d36"));
					pstmt.setString(37,list.getString("d37"));
					pstmt.setString(38,list.getString("d38"));
					pstmt.setString(39,list.getString("d39"));
					pstmt.setString(40,list.getString("d40"));
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				pstmt.close();
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR(Performance Data) : "+e.getMessage());
			} finally {
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (conn!=null) { try { conn.close(); } catch (Exception eee) {} }
			}			
		}
	}

	/**
	* JSTARKFRAMEWORK DB 에 select 쿼리를 수행하고 결과를 DList 로 매핑하여 반환한다.
	* @param query - DB query
	* @return DList - DList
	* 
	*/				
	public DList getDatabaseDList(String query) throws Exception {
		// The list is created before any check, so shutdown, a failed connection or a failed query
		// each return an empty DList rather than null.
		DList list = new DList();
		if (ApplicationMaster.shutdown) {
			return list;
		}
		
		DData data = null;
		if (ZenteRelCollector.watch_jdcp) {
			JDataSource ds = null;
			Connection conn = null; 
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				ds = JDataFactory.getDataSource();
				conn = ds.getConnection();
				try {
					StackTraceElement[] stacks = new Throwable().getStackTrace();
					StackTraceElement currentStack = stacks[1];
					ds.setRunClassMethodName(currentStack.getClassName()+"."+currentStack.getMethodName());
				} catch (Exception fee) {}

				pstmt = conn.prepareStatement(query);
				rs = pstmt.executeQuery();
				
				// Each row is turned into a DData by DataConvert.toConvert while the cursor sits
				// on it, and appended in result order. If a later row fails, the rows already
				// added stay in the returned list, so a caller can receive a partial result with
				// only a log line to show it.
				while (rs!=null && rs.next()) {
					data = DataConvert.toConvert(rs);
					list.add(data);
				}
				rs.close();
				pstmt.close();
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (rs!=null) { try { rs.close(); } catch (Exception eee) {} }				
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (ds!=null) { try { ds.close(); } catch (Exception eee) {} }
			}
		} else {
			Connection conn = null; 
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				// Same read-and-map loop as the pooled branch, with the container connection
				// closed in finally instead of a JDataSource.
				conn = this.getConnection();
				pstmt = conn.prepareStatement(query);
				rs = pstmt.executeQuery();

				while (rs!=null && rs.next()) {
					data = DataConvert.toConvert(rs);
					list.add(data);
				}
				rs.close();
				pstmt.close();
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (rs!=null) { try { rs.close(); } catch (Exception eee) {} }
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (conn!=null) { try { conn.close(); } catch (Exception eee) {} }
			}			
		}
		return list;
	}
		
	/**
	* JSTARKFRAMEWORK DB 에 select 쿼리를 수행하고 결과를 DData 로 매핑하여 반환한다.
	* @param query - DB query
	* @return DData - DData
	* 
	*/					
	public DData getDatabaseDData(String query) throws Exception {
		// Starts from an empty DData so that shutdown, an empty result, or an error before the
		// first row all return an empty object instead of null.
		DData data = new DData();
		if (ApplicationMaster.shutdown) {
			return data;
		}		

		if (ZenteRelCollector.watch_jdcp) {
			JDataSource ds = null;
			Connection conn = null; 
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				ds = JDataFactory.getDataSource();
				conn = ds.getConnection();
				try {
					StackTraceElement[] stacks = new Throwable().getStackTrace();
					StackTraceElement currentStack = stacks[1];
					ds.setRunClassMethodName(currentStack.getClassName()+"."+currentStack.getMethodName());
				} catch (Exception fee) {}

				pstmt = conn.prepareStatement(query);
				rs = pstmt.executeQuery();
				
				// Only the first row is mapped and any further rows are ignored. The query should
				// therefore produce at most one row, or order its rows so the wanted one comes
				// first.
				if (rs!=null && rs.next()) {
					data = DataConvert.toConvert(rs);
				}
				rs.close();
				pstmt.close();
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (rs!=null) { try { rs.close(); } catch (Exception eee) {} }				
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (ds!=null) { try { ds.close(); } catch (Exception eee) {} }
			}
		} else {
			Connection conn = null; 
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				conn = this.getConnection();
				pstmt = conn.prepareStatement(query);
				rs = pstmt.executeQuery();

				if (rs!=null && rs.next()) {
					data = DataConvert.toConvert(rs);
				}
				rs.close();
				pstmt.close();
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (rs!=null) { try { rs.close(); } catch (Exception eee) {} }
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (conn!=null) { try { conn.close(); } catch (Exception eee) {} }
			}			
		}
		// Either the mapped first row or the empty DData created at the top.
		return data;
	}	

	
	/**
	* JSTARKFRAMEWORK DB 에 performance 데이터를 insert 한다.
	* @param String performanceData - performance data
	* @return void - void
	* 
	*/					
	public void setDatabasePerformance(String performanceData) throws Exception {
		// Each field is taken from the performance string by its marker name through
		// CoreUtils.getPerformanceValue. The check at parameter 9 compares against "", which
		// assumes that absent markers come back as empty strings.
		String apm_key = CoreUtils.getPerformanceValue(performanceData,"JSKA");
		// Parses one performance record and inserts it into zenterel_apm only when no row with the
		// same apm_key exists, so resubmitting a key changes nothing. This method has no shutdown
		// check. The parsing runs before any try block, so a failure in getPerformanceValue would
		// propagate to the caller rather than be logged.
		String apm_server =	CoreUtils.getPerformanceValue(performanceData,"JSKC");
		String apm_type = CoreUtils.getPerformanceValue(performanceData,"JSKE");
		String apm_time = CoreUtils.getPerformanceValue(performanceData,"JSKG");
		String apm_url = CoreUtils.getPerformanceValue(performanceData,"JSKH");
		String apm_program = CoreUtils.getPerformanceValue(performanceData,"JSKI");
		String apm_domethod = CoreUtils.getPerformanceValue(performanceData,"JSKJ");
		String apm_use_ip = CoreUtils.getPerformanceValue(performanceData,"JSKK");
		String apm_elapsed = CoreUtils.getPerformanceValue(performanceData,"JSKL");
		String apm_query_key = CoreUtils.getPerformanceValue(performanceData,"JSKM");
		String apm_query_name = CoreUtils.getPerformanceValue(performanceData,"JSKN");
		String apm_query_params = CoreUtils.getPerformanceValue(performanceData,"JSKO");
		String apm_query = CoreUtils.getPerformanceValue(performanceData,"JSKR");
		String apm_msg = CoreUtils.getPerformanceValue(performanceData,"JSKS");
		String apm_class = CoreUtils.getPerformanceValue(performanceData,"JSKT");
		String apm_file = CoreUtils.getPerformanceValue(performanceData,"JSKU");
		String apm_content = CoreUtils.getPerformanceValue(performanceData,"JSKY");
		String apm_map = CoreUtils.getPerformanceValue(performanceData,"JSKMAP");
		
		if (ZenteRelCollector.watch_jdcp) {
			JDataSource ds = null;
			Connection conn = null; 
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			// query and cnt are declared before the try so the catch can log the statement last
			// assigned and the existence check defaults to 0.
			String query = "";
			int cnt = 0;
			try {
				ds = JDataFactory.getDataSource();
				conn = ds.getConnection();
				try {
					StackTraceElement[] stacks = new Throwable().getStackTrace();
					StackTraceElement currentStack = stacks[1];
					ds.setRunClassMethodName(currentStack.getClassName()+"."+currentStack.getMethodName());
				} catch (Exception fee) {}
				
				// The lookup only needs to know whether a matching row exists, so each dialect
				// caps the result at one row: rownum for ORACLE and CUBRID, top 1 with nolock for
				// MSSQL, limit for MARIADB and POSTGRESQL. Any other getDBMS value leaves query as
				// the empty string.
				String dbms = CoreUtils.getDBMS();
				if ("ORACLE".equals(dbms) || "CUBRID".equals(dbms)) {
					query = " select 1 cnt from zenterel_apm where apm_key=? and rownum=1 ";
				} else if ("MSSQL".equals(dbms)) {
					query = " select top 1 1 as cnt from zenterel_apm (nolock) where apm_key=? ";
				} else if ("MARIADB".equals(dbms) || "POSTGRESQL".equals(dbms)) {
					query = " select 1 cnt from zenterel_apm where apm_key=? limit 1 ";
				}
				
				pstmt = conn.prepareStatement(query);
				// The key is cut with toSubstring from 0 to 30 before the lookup, keeping it
				// within the 30 limit that the insert applies to apm_key.
				pstmt.setString(1,CoreUtils.toSubstring(apm_key, 0, 30));
				rs = pstmt.executeQuery();
				// select 1 gives cnt 1 when a matching row exists; an empty result leaves cnt at
				// 0, which leads to the insert.
				if (rs!=null && rs.next()) {
					cnt = rs.getInt(1);
				}
				rs.close();
				pstmt.close();
				
				// An existing key skips the insert entirely; the stored row is not updated with
				// the new values.
				if (cnt==0) {
					// apm_time arrives as text and each dialect converts it. Oracle uses to_date
					// and CUBRID and PostgreSQL use to_timestamp, both with the 'YYYY-MM-DD
					// hh24:mi:ss' mask. MSSQL uses convert style 20, and MariaDB uses str_to_date.
					// The 19 limit on parameter 4 fits that shape: 10 date characters, a space and
					// 8 time characters.
					if ("ORACLE".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,to_date(?,'YYYY-MM-DD hh24:mi:ss'),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					} else if ("CUBRID".equals(dbms) || "POSTGRESQL".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,to_timestamp(?,'YYYY-MM-DD hh24:mi:ss'),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					} else if ("MSSQL".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,convert(datetime,?,20),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					} else if ("MARIADB".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,str_to_date(date_format(?,'%Y-%m-%d %T'),'%Y-%m-%d %T'),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					}
					
					pstmt = conn.prepareStatement(query);
					// The numbers passed to toByteUtf8String are the per-column limits for
					// zenterel_apm. Keep them in step with the table definition when changing column
					// sizes.
					pstmt.setString(1,CoreUtils.toByteUtf8String(apm_key,30));
					pstmt.setString(2,CoreUtils.toByteUtf8String(apm_server,30));
					pstmt.setString(3,CoreUtils.toByteUtf8String(apm_type,30));
					pstmt.setString(4,CoreUtils.toByteUtf8String(apm_time,19));
					pstmt.setString(5,CoreUtils.toByteUtf8String(apm_url,1000));
					pstmt.setString(6,CoreUtils.toByteUtf8String(apm_program,1000));
					pstmt.setString(7,CoreUtils.toByteUtf8String(apm_domethod,300));
					pstmt.setString(8,CoreUtils.toByteUtf8String(apm_use_ip,20));
					// Elapsed is the only numeric column. An empty value stores 0; anything else
					// goes through CoreUtils.toInt.
					pstmt.setInt(9,"".equals(apm_elapsed)?0:CoreUtils.toInt(apm_elapsed));
					pstmt.setString(10,CoreUtils.toByteUtf8String(apm_query_key,500));
					pstmt.setString(11,CoreUtils.toByteUtf8String(apm_query_name,500));
					pstmt.setString(12,CoreUtils.toByteUtf8String(apm_query_params,4000));
					pstmt.setString(13,CoreUtils.toByteUtf8String(apm_query,4000));
					pstmt.setString(14,CoreUtils.toByteUtf8String(apm_msg,4000));
					pstmt.setString(15,CoreUtils.toByteUtf8String(apm_class,2000));
					pstmt.setString(16,CoreUtils.toByteUtf8String(apm_file,2000));
					pstmt.setString(17,CoreUtils.toByteUtf8String(apm_content,4000));
					pstmt.setString(18,CoreUtils.toByteUtf8String(apm_map,4000));
					pstmt.executeUpdate();
					
					rs.close();
					pstmt.close();
				}
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				// Depending on where the failure happened, the logged query is the lookup SQL, the
				// chosen insert SQL, or empty when no dialect matched.
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (rs!=null) { try { rs.close(); } catch (Exception eee) {} }
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (ds!=null) { try { ds.close(); } catch (Exception eee) {} }
			}
		} else {
			Connection conn = null; 
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			String query = "";
			int cnt = 0;
			try {
				// The container branch repeats the lookup-then-insert sequence without tagging a
				// data source; changes to SQL or limits must be made in both branches.
				conn = this.getConnection();				
				String dbms = CoreUtils.getDBMS();
				if ("ORACLE".equals(dbms) || "CUBRID".equals(dbms)) {
					query = " select 1 cnt from zenterel_apm where apm_key=? and rownum=1 ";
				} else if ("MSSQL".equals(dbms)) {
					query = " select top 1 1 as cnt from zenterel_apm (nolock) where apm_key=? ";
				} else if ("MARIADB".equals(dbms) || "POSTGRESQL".equals(dbms)) {
					query = " select 1 cnt from zenterel_apm where apm_key=? limit 1 ";
				}				
				pstmt = conn.prepareStatement(query);
				pstmt.setString(1,CoreUtils.toSubstring(apm_key, 0, 30));
				rs = pstmt.executeQuery();
				if (rs!=null && rs.next()) {
					cnt = rs.getInt(1);
				}
				rs.close();
				pstmt.close();
				
				if (cnt==0) {
					if ("ORACLE".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,to_date(?,'YYYY-MM-DD hh24:mi:ss'),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					} else if ("CUBRID".equals(dbms) || "POSTGRESQL".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,to_timestamp(?,'YYYY-MM-DD hh24:mi:ss'),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					} else if ("MSSQL".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,convert(datetime,?,20),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					} else if ("MARIADB".equals(dbms)) {
						query = " insert into zenterel_apm(apm_key,apm_server,apm_type,apm_time,apm_url,apm_program,apm_domethod,apm_use_ip,apm_elapsed,apm_query_key,apm_query_name,apm_query_params,apm_query,apm_msg,apm_class,apm_file,apm_content,apm_map) values(?,?,?,str_to_date(date_format(?,'%Y-%m-%d %T'),'%Y-%m-%d %T'),?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					}
					
					pstmt = conn.prepareStatement(query);
					pstmt.setString(1,CoreUtils.toByteUtf8String(apm_key,30));
					pstmt.setString(2,CoreUtils.toByteUtf8String(apm_server,30));
					pstmt.setString(3,CoreUtils.toByteUtf8String(apm_type,30));
					pstmt.setString(4,CoreUtils.toByteUtf8String(apm_time,19));
					pstmt.setString(5,CoreUtils.toByteUtf8String(apm_url,1000));
					pstmt.setString(6,CoreUtils.toByteUtf8String(apm_program,1000));
					pstmt.setString(7,CoreUtils.toByteUtf8String(apm_domethod,300));
					pstmt.setString(8,CoreUtils.toByteUtf8String(apm_use_ip,20));
					pstmt.setInt(9,"".equals(apm_elapsed)?0:CoreUtils.toInt(apm_elapsed));
					pstmt.setString(10,CoreUtils.toByteUtf8String(apm_query_key,500));
					pstmt.setString(11,CoreUtils.toByteUtf8String(apm_query_name,500));
					pstmt.setString(12,CoreUtils.toByteUtf8String(apm_query_params,4000));
					pstmt.setString(13,CoreUtils.toByteUtf8String(apm_query,4000));
					pstmt.setString(14,CoreUtils.toByteUtf8String(apm_msg,4000));
					pstmt.setString(15,CoreUtils.toByteUtf8String(apm_class,2000));
					pstmt.setString(16,CoreUtils.toByteUtf8String(apm_file,2000));
					pstmt.setString(17,CoreUtils.toByteUtf8String(apm_content,4000));
					pstmt.setString(18,CoreUtils.toByteUtf8String(apm_map,4000));
					pstmt.executeUpdate();
					
					rs.close();
					pstmt.close();
				}
			} catch (Exception e) {
				String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE ERROR : "+e.getMessage()+" : "+query);
			} finally {
				if (rs!=null) { try { rs.close(); } catch (Exception eee) {} }
				if (pstmt!=null) { try { pstmt.close(); } catch (Exception eee) {} }
				if (conn!=null) { try { conn.close(); } catch (Exception eee) {} }
			}		
		}
	}	
	
	/**
	 * Resolves the DataSource named by the DATABASE.ds.name setting through JNDI and opens a new
	 * connection that the calling method closes.
	 */
	private Connection getConnection() throws Exception {
		DataSource ds = null;
		String ds_name = JConfig.getInstance().getString("DATABASE.ds.name");
		try {
			// Tries three lookup forms in order: java:/comp/env, then java:comp/env, then the bare
			// name on the root InitialContext. The same setting can then resolve under containers
			// that expose the environment context at either name or not at all. Only a failure of
			// the last form leaves the nested tries.
			try {
				Context initContext = new InitialContext();
		        Context env = (Context) initContext.lookup("java:/comp/env");
		        ds = (DataSource) env.lookup(ds_name);
			} catch (Exception ee) {
				try {
					Context env = (Context) new InitialContext().lookup("java:comp/env");
					ds = (DataSource) env.lookup(ds_name);
				} catch (Exception eee) {
					Context env = new InitialContext();
					ds = (DataSource) env.lookup(ds_name);
				}
			}			
		    // A failure of the root lookup or of ds.getConnection reaches the outer catch.
		    return ds.getConnection();
		} catch (Exception e) {
			String timestamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			// Logged through JLog.err with the configured name, passed to ErrorUtils.err, then
			// rethrown so the calling method's own catch logs it again through JLog.sys.
			JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK WATCHDATABASE CONNECTION ERROR : "+ds_name);
			ErrorUtils.err(e);
			throw e;
		}
	}
	
}
