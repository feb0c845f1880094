/*
 * Builds one SQL statement at a time and runs it on a fresh DataBase connection. A constructor
 * fixes how that connection is opened: the default, a named data source or a connection number. It
 * also reads the statement limits from JConfig and sets the dbms flag. Callers then append text
 * with query or xquery, add named values with the set overloads, and finish with one execute
 * method. That method opens the connection, prepares the text, binds every stored value under its
 * lower-cased name, runs it and closes the connection in finally; on success the text buffer and
 * bindings are emptied so the instance can build the next statement, and on failure they are kept.
 */
package org.zenterel.framework.core;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.zenterel.framework.core.hs.XQuery;
import org.zenterel.framework.core.hs.XQueryBean;
import org.zenterel.framework.core.hs.Xif;

/**
 * <p><B>SimpleDataBase.java</B></p>
 * 데이터베이스 접근 하기 위한 클래스
 */

public class SimpleDataBase {


	//-------------------------------------------------------
	//property
	//-------------------------------------------------------

	/** ORACLE DATABASE 구분자 */
	public boolean isORACLE = false;

	/** MSSQL DATABASE 구분자 */
	public boolean isMSSQL = false;

	/** MARIADB DATABASE 구분자 */
	public boolean isMARIADB = false;

	/** CUBRID DATABASE 구분자 */
	public boolean isCUBRID = false;

	/** POSTGRESQL DATABASE 구분자 */
	public boolean isPOSTGRESQL = false;

	/** query 별 수행시간(ms) 제한 수치 */
	private long query_max_time = 1000 ;

	/** query 별 타임아웃(초) 제한 수치 에러 발생,롤백처리( 0 = no time out) */
	private int query_timeout = 0 ;

	/** query 별 최대 레코드 개수 제한 수치 ( 0 = no limit) */
	private int max_row_count = 0 ;

	/** query 별 커럼별 저장된 데이터 최대 사이즈 제한 ( 0 = no limit) */
	private int max_field_size = 0 ;

	/** query */
	private final StringBuilder query = new StringBuilder() ;

	/** program_name */
	private String program_name = "" ;

	/** bind param list */
	private final HashMap bind_param = new HashMap() ;

	/** 데이터베이스 접속 방법 지정 */
	private int  connection_type = 0;

	/** 데이터소스 명 */
	private String ds = "";

	/** 데이터베이스 접속 번호 */
	private int cm = 0;

	/** query loging */
	private boolean query_log = false;

	/** error loging */
	private boolean error_log = true;

	/** 호출한 프로그램을 찾기 위한 stack 위치 */
	private final int stack_num = 1;

	//-------------------------------------------------------
	// method
	//-------------------------------------------------------


	// ------------------------------------------
	// Construtors
	// ------------------------------------------
	public SimpleDataBase() {
		// Default connection: connection_type 0 makes each execute method call new DataBase() with
		// no argument, and init type 1 takes the dbms name from CoreUtils.getDBMS().
		connection_type = 0 ;
		JConfig conf = JConfig.getInstance();
		// The four limits are loaded from JConfig here, so a later call to setQueryMaxTime,
		// setQueryTimeout, setMaxRowCount or setMaxFieldSize overrides the configured value for
		// this instance only.
		this.query_max_time = conf.getLong("DATABASE.query_max_time");
		this.query_timeout = conf.getInt("DATABASE.query_timeout");
		this.max_row_count = conf.getInt("DATABASE.max_row_count");
		this.max_field_size = conf.getInt("DATABASE.max_field_size");
		init(1, "") ;
	}
	public SimpleDataBase(String ds_name) {
		// Named data source: connection_type 1 makes the execute methods pass ds to DataBase, and
		// init reads the dbms name from the key DATABASE.ds.<name>.dbms.
		connection_type = 1 ;
		ds = ds_name ;
		JConfig conf = JConfig.getInstance();
		this.query_max_time = conf.getLong("DATABASE.query_max_time");
		this.query_timeout = conf.getInt("DATABASE.query_timeout");
		this.max_row_count = conf.getInt("DATABASE.max_row_count");
		this.max_field_size = conf.getInt("DATABASE.max_field_size");
		init(2, ds_name) ;
	}
	public SimpleDataBase(int cm_num) {
		// Connection number: connection_type 2 passes cm to DataBase; the number is turned into
		// text for init, so for 3 the dbms key read is DATABASE.cm.3.dbms.
		connection_type = 2 ;
		cm = cm_num ;
		JConfig conf = JConfig.getInstance();
		this.query_max_time = conf.getLong("DATABASE.query_max_time");
		this.query_timeout = conf.getInt("DATABASE.query_timeout");
		this.max_row_count = conf.getInt("DATABASE.max_row_count");
		this.max_field_size = conf.getInt("DATABASE.max_field_size");
		init(3, CoreUtils.toString(cm_num)) ;
	}

	// ------------------------------------------
	// set db type name
	// ------------------------------------------
	private void init(int type, String dscm) {
		// The type argument is always the calling constructor's connection_type plus one; it only
		// decides where the dbms name is read from.
		String dbms = "" ;
		JConfig conf = JConfig.getInstance();
		if(type == 1) {
			dbms = CoreUtils.getDBMS() ;
		}
		else if(type == 2) {
			dbms = conf.getString("DATABASE.ds."+dscm+".dbms");
		}
		else if(type == 3) {
			dbms = conf.getString("DATABASE.cm."+dscm+".dbms");
		}

		// The name must match one of the five upper-case names exactly, so at most one flag
		// becomes true; an unknown, lower-case or null name leaves all five false, and because
		// equals is called on the literal a null name does not throw.
		if("ORACLE".equals(dbms)) {
			isORACLE = true ;
		}
		else if("MSSQL".equals(dbms)) {
			isMSSQL = true ;
		}
		else if("MARIADB".equals(dbms)) {
			isMARIADB = true ;
		}
		else if("CUBRID".equals(dbms)) {
			isCUBRID = true ;
		}
		else if("POSTGRESQL".equals(dbms)) {
			isPOSTGRESQL = true ;
		}
	}

	// ------------------------------------------
	// set query max time (setting)
	// ------------------------------------------
	public void setQueryMaxTime(long time) throws Exception {
		// Takes effect on the next execute call, which hands it to the DataBase after prepare.
		query_max_time = time ;
	}

	// ------------------------------------------
	// set query timeout (setting)
	// ------------------------------------------
	public void setQueryTimeout(int time) throws Exception {
		// Copied to the DataBase before prepare by every execute method.
		query_timeout = time;
	}

	// ------------------------------------------
	// set query max row count (setting)
	// ------------------------------------------
	public void setMaxRowCount(int count) throws Exception {
		max_row_count = count;
	}

	// ------------------------------------------
	// set query max field size (setting)
	// ------------------------------------------
	public void setMaxFieldSize(int size) throws Exception {
		max_field_size = size;
	}

	// ------------------------------------------
	// set query loging (setting)
	// ------------------------------------------
	public void setQueryLog(boolean flag) throws Exception {
		// Forwarded to each new DataBase as its query-log setting.
		query_log = flag;
	}

	// ------------------------------------------
	// set error loging (setting)
	// ------------------------------------------
	public void setErrorLog(boolean flag) throws Exception {
		// Also decides whether the execute methods pass a failure to ErrorUtils.err before
		// rethrowing it; the default is true.
		error_log = flag;
	}

	// ------------------------------------------
	// XQuery (setting)
	// ------------------------------------------
	public void xquery(String key,Xif xif) throws Exception {
		// The stored query bean is looked up by key, merged with the values in xif by
		// CoreUtils.convertXif, and the resulting text is appended like any other fragment, so it
		// can be mixed with plain query calls.
		XQueryBean xclass = XQuery.getQuery(key) ;
		this.query(CoreUtils.convertXif(xclass, xif));
	}

	// ------------------------------------------
	// query (setting)
	// ------------------------------------------
	public void query(String value) {
		// Fragments accumulate until an execute method succeeds, each followed by a space and a
		// newline, so query("SELECT a") then query("FROM t") gives "SELECT a \nFROM t \n" and
		// words from separate calls never run together.
		this.query.append(value+" \n");
	}

	// ------------------------------------------
	// binding request param ( POST / COOKIE / SESSION ) (setting)
	// ------------------------------------------
	public void set(RequestObject ro, String type) throws Exception {
		// The type letters can be combined, as in "PS". Sources are read in the order POST,
		// cookie, session, and every value goes through HashMap.put, so a later source replaces an
		// earlier value with the same name. A null type throws NullPointerException at the first
		// indexOf.
		String key="", value="";

		if(type.indexOf("P") > -1) ///value in POST
		{
			Set set = ro.keySet();
			Iterator keys = set.iterator();
			if(keys != null) {
				while( keys.hasNext() )
				{
					key = (String) keys.next();
					// Request keys that contain jskroot_ anywhere are left unbound.
					if(key.indexOf("jskroot_") < 0) {
						this.bind_param.put(key, ro.getString(key)) ;
					}
				}
			}
		}
		// Cookies and session values are read only when the RequestObject wraps a request; without
		// one, only the POST part can bind anything.
		if(ro.getRequest() != null) {
			if(type.indexOf("C") > -1) ///value in COOKIE
			{
				Cookie[] cookies = ro.getHttpCookies();
				if(cookies != null) {
					for(int j=0; j < cookies.length ; j++)
					{
						// Cookie values are URL-decoded through CoreUtils before binding, and the
						// cookie name is used as the key unchanged.
						this.bind_param.put(cookies[j].getName(), CoreUtils.getURLDecoder(cookies[j].getValue())) ;
					}
				}
			}
			if(type.indexOf("S") > -1) ///value in SESSION
			{
				HashMap session = ro.getSessionAll();
				if(session != null) {
					Set  sset = session.keySet();
					Iterator skeys = sset.iterator();
					if(skeys != null) {
						while(skeys.hasNext()) {
							key = (String) skeys.next();
							// Session entries must hold String values; the cast throws
							// ClassCastException for any other type.
							value = (String) session.get(key);
							this.bind_param.put(key, value) ;
						}
					}

				}
			}
		}
	}

	// ------------------------------------------
	// binding object ( setting )
	// ------------------------------------------
	public void set(String key,Object value) throws Exception {
		// The stored object is matched by type in execute: String, Integer, Long, Float and Double
		// keep their type, any other object is bound as its toString text, and null is bound as an
		// empty string.
		this.bind_param.put(key, value) ;
	}

	// ------------------------------------------
	// binding int ( setting )
	// ------------------------------------------
	public void set(String key,int value) throws Exception {
		try {
			// Stored boxed as Integer so that execute binds it through the int overload of
			// DataBase.set.
			this.bind_param.put(key, new Integer(value)) ;
		}
		catch(Exception e) {
			this.bind_param.put(key, value) ;
		}
	}

	// ------------------------------------------
	// binding long ( setting )
	// ------------------------------------------
	public void set(String key,long value) throws Exception {
		try {
			// Stored boxed as Long so that execute binds it through the long overload.
			this.bind_param.put(key, new Long(value)) ;
		}
		catch(Exception e) {
			this.bind_param.put(key, value) ;
		}
	}

	// ------------------------------------------
	// binding float ( setting )
	// ------------------------------------------
	public void set(String key,float value) throws Exception {
		try {
			// Stored boxed as Float; execute rebuilds it with Float.valueOf from its text form.
			this.bind_param.put(key, new Float(value)) ;
		}
		catch(Exception e) {
			this.bind_param.put(key, value) ;
		}
	}

	// ------------------------------------------
	// binding double ( setting )
	// ------------------------------------------
	public void set(String key,double value) throws Exception {
		try {
			this.bind_param.put(key, new Double(value)) ;
		}
		catch(Exception e) {
			this.bind_param.put(key, value) ;
		}
	}

	// ------------------------------------------
	// binding boolean ( setting )
	// ------------------------------------------
	public void set(String key,boolean value) throws Exception {
		try {
			// Boolean has no branch of its own in execute, so it reaches DataBase as the text
			// "true" or "false".
			this.bind_param.put(key, new Boolean(value)) ;
		}
		catch(Exception e) {
			this.bind_param.put(key, value) ;
		}
	}

	// ------------------------------------------
	// binding string ( setting )
	// ------------------------------------------
	public void set(String key,String value) throws Exception {
		this.bind_param.put(key, value) ;
	}

	// ------------------------------------------
	// execution (query worker)
	// ------------------------------------------
	public int execute() throws Exception {
		// Returns whatever DataBase.execute returns for the statement; an empty buffer throws
		// SQLException without opening a connection.
		int result = 0 ;
		if( query != null && !"".equals(query.toString()) ) {
			DataBase db = null ;
			try {
				// connection_type is only ever set to 0, 1 or 2 by the constructors, so one of
				// these branches always creates db.
				if(connection_type == 0) {
					db = new DataBase();
				}
				else if(connection_type == 1) {
					db = new DataBase(ds);
				}
				else if(connection_type == 2) {
					db = new DataBase(cm);
				}
				try {
					// The caller's name is resolved once per instance. Stack index stack_num (1)
					// is the method that called execute, because index 0 is execute itself, so a
					// call from OrderDao.save stores "OrderDao.save". Later calls reuse that name
					// even when they come from elsewhere, and any failure here is ignored, leaving
					// the name empty.
					if(program_name == null || "".equals(program_name)) {
						final StackTraceElement[] stacks = (new Throwable()).getStackTrace();
						final StackTraceElement currentStack = stacks[stack_num];
						program_name = currentStack.getClassName()+"."+currentStack.getMethodName() ;
					}
				}catch (Exception e){}
				db.setProgramName(program_name);
				db.setQueryLog(query_log);
				db.setErrorLog(error_log);
				db.query( query.toString() );
				// The statement limits are copied into the statement by prepare, so they come first;
				// the bindings follow it.
				db.setQueryTimeout(query_timeout);
				db.setMaxRowCount(max_row_count);
				db.setMaxFieldSize(max_field_size);
				db.prepare();
				db.setQueryMaxTime(query_max_time);
				if(bind_param.size() > 0)
				{
					Set set = bind_param.keySet();
					Iterator keys = set.iterator();

					String key = "" ;
					Object value = null ;
					String s_value = "" ;
					if(keys != null) {
						while( keys.hasNext() )
						{
							key = (String) keys.next();
							value = bind_param.get(key);
							s_value = "" ;
							if(value != null) {
								s_value = value.toString();
							}
							// Keys are lower-cased at binding time, so set("UserId", v) is bound
							// as userid, and two keys that differ only in case reach DataBase
							// under the same name.
							key = key.toLowerCase();
							// Each value is rebuilt in its own type from its string form; for
							// example, Integer 42 becomes "42" and then 42 through the int
							// overload. A null value matches no instanceof check and falls to the
							// else branch.
							if(value instanceof String) {
								db.set(key, s_value);
							}
							else if(value instanceof Integer) {
								db.set(key, Integer.parseInt(s_value) );
							}
							else if(value instanceof Long) {
								db.set(key, Long.parseLong(s_value) );
							}
							else if(value instanceof Float) {
								db.set(key, Float.valueOf(s_value).floatValue() );
							}
							else if(value instanceof Double) {
								db.set(key, Double.valueOf(s_value).doubleValue() );
							}
							else {
								db.set(key, s_value);
							}
						}
					}
				}
				result =  db.execute();
				// Clearing happens only after a successful run. delete is given the capacity,
				// which StringBuilder clamps to the current length, so the whole buffer is
				// emptied. If execution throws, the text and bindings stay, and a retry on this
				// instance sends the same statement again.
				this.query.delete(0, query.capacity());
				bind_param.clear();
			}
			catch(Exception e) {
				// Roll back, then log if enabled, then rethrow. The finally below closes the
				// connection in every case. db is null when the connection could not be opened.
				if(db != null) db.back();
				if(error_log)	ErrorUtils.err(e);
				throw e ;
			}
			finally {
				if(db != null) db.close();
				db = null ;
			}
		}
		else {
			// Also reached when a previous successful execute emptied the buffer and nothing has
			// been appended since.
			throw new SQLException("query is null");
		}
		return result  ;
	}

	// ------------------------------------------
	// execution (select 1 result)
	// ------------------------------------------
	public DData executeDData() throws Exception {
		// Same flow as execute, but the update count is discarded and the returned object is
		// whatever DataBase.getDData holds after running.
		DData data = new DData();
		if( query != null && !"".equals(query.toString()) ) {
			DataBase db = null ;
			try {
				if(connection_type == 0) {
					db = new DataBase();
				}
				else if(connection_type == 1) {
					db = new DataBase(ds);
				}
				else if(connection_type == 2) {
					db = new DataBase(cm);
				}
				try {
					if(program_name == null || "".equals(program_name)) {
						final StackTraceElement[] stacks = (new Throwable()).getStackTrace();
						final StackTraceElement currentStack = stacks[stack_num];
						program_name = currentStack.getClassName()+"."+currentStack.getMethodName() ;
					}
				}catch (Exception e){}
				db.setProgramName(program_name);
				db.setQueryLog(query_log);
				db.setErrorLog(error_log);
				db.query( query.toString() );
				// The three statement limits go in before prepare here as well, in the same order
				// as in execute.
				db.setQueryTimeout(query_timeout);
				db.setMaxRowCount(max_row_count);
				db.setMaxFieldSize(max_field_size);
				db.prepare();
				db.setQueryMaxTime(query_max_time);
				if(bind_param.size() > 0)
				{
					Set set = bind_param.keySet();
					Iterator keys = set.iterator();

					String key = "" ;
					Object value = null ;
					String s_value = "" ;
					if(keys != null) {
						while( keys.hasNext() )
						{
							key = (String) keys.next();
							value = bind_param.get(key);
							s_value = "" ;
							if(value != null) {
								s_value = value.toString();
							}
							key = key.toLowerCase();
							if(value instanceof String) {
								db.set(key, s_value);
							}
							else if(value instanceof Integer) {
								db.set(key, Integer.parseInt(s_value) );
							}
							else if(value instanceof Long) {
								db.set(key, Long.parseLong(s_value) );
							}
							else if(value instanceof Float) {
								db.set(key, Float.valueOf(s_value).floatValue() );
							}
							else if(value instanceof Double) {
								db.set(key, Double.valueOf(s_value).doubleValue() );
							}
							else {
								db.set(key, s_value);
							}
						}
					}
				}
				// getDData is read after execute and before the buffer is cleared, while the
				// connection is still open; finally closes it afterwards.
				db.execute();
				data =  db.getDData();
				this.query.delete(0, query.capacity());
				bind_param.clear();
			}
			catch(Exception e) {
				if(db != null) db.back();
				if(error_log)	ErrorUtils.err(e);
				throw e ;
			}
			finally {
				if(db != null) db.close();
				db = null ;
			}
		}
		else {
			throw new SQLException("query is null");
		}
		return data  ;
	}

	// ------------------------------------------
	// execution ( select all result )
	// ------------------------------------------
	public DList executeDList() throws Exception {
		// Same flow again, returning what DataBase.getDList holds after execution.
		DList list = new DList();
		if( query != null && !"".equals(query.toString()) ) {
			DataBase db = null ;
			try {
				if(connection_type == 0) {
					db = new DataBase();
				}
				else if(connection_type == 1) {
					db = new DataBase(ds);
				}
				else if(connection_type == 2) {
					db = new DataBase(cm);
				}
				try {
					if(program_name == null || "".equals(program_name)) {
						final StackTraceElement[] stacks = (new Throwable()).getStackTrace();
						final StackTraceElement currentStack = stacks[stack_num];
						program_name = currentStack.getClassName()+"."+currentStack.getMethodName() ;
					}
				}catch (Exception e){}
				db.setProgramName(program_name);
				db.setQueryLog(query_log);
				db.setErrorLog(error_log);
				db.query( query.toString() );
				db.setQueryTimeout(query_timeout);
				db.setMaxRowCount(max_row_count);
				db.setMaxFieldSize(max_field_size);
				db.prepare();
				db.setQueryMaxTime(query_max_time);
				if(bind_param.size() > 0)
				{
					Set set = bind_param.keySet();
					Iterator keys = set.iterator();

					String key = "" ;
					Object value = null ;
					String s_value = "" ;
					if(keys != null) {
						while( keys.hasNext() )
						{
							key = (String) keys.next();
							value = bind_param.get(key);
							s_value = "" ;
							if(value != null) {
								s_value = value.toString();
							}
							key = key.toLowerCase();
							if(value instanceof String) {
								db.set(key, s_value);
							}
							else if(value instanceof Integer) {
								db.set(key, Integer.parseInt(s_value) );
							}
							else if(value instanceof Long) {
								db.set(key, Long.parseLong(s_value) );
							}
							else if(value instanceof Float) {
								db.set(key, Float.valueOf(s_value).floatValue() );
							}
							else if(value instanceof Double) {
								db.set(key, Double.valueOf(s_value).doubleValue() );
							}
							else {
								db.set(key, s_value);
							}
						}
					}
				}
				db.execute();
				// The list is taken before the finally block closes the connection.
				list =  db.getDList();
				this.query.delete(0, query.capacity());
				bind_param.clear();
			}
			catch(Exception e) {
				if(db != null) db.back();
				if(error_log)	ErrorUtils.err(e);
				throw e ;
			}
			finally {
				if(db != null) db.close();
				db = null ;
			}
		}
		else {
			throw new SQLException("query is null");
		}
		return list  ;
	}

	// ------------------------------------------
	// execution ( select paging result )
	// ------------------------------------------
	public DList executeDList(int page, int page_num) throws Exception {
		// Paged variant: page and page_num are passed unchanged to DataBase.setPage, and how they
		// limit the rows is decided there.
		DList list = new DList();
		if( query != null && !"".equals(query.toString()) ) {
			DataBase db = null ;
			try {
				if(connection_type == 0) {
					db = new DataBase();
				}
				else if(connection_type == 1) {
					db = new DataBase(ds);
				}
				else if(connection_type == 2) {
					db = new DataBase(cm);
				}
				try {
					if(program_name == null || "".equals(program_name)) {
						final StackTraceElement[] stacks = (new Throwable()).getStackTrace();
						final StackTraceElement currentStack = stacks[stack_num];
						program_name = currentStack.getClassName()+"."+currentStack.getMethodName() ;
					}
				}catch (Exception e){}
				db.setProgramName(program_name);
				db.setQueryLog(query_log);
				db.setErrorLog(error_log);
				db.query( query.toString() );
				db.setQueryTimeout(query_timeout);
				db.setMaxRowCount(max_row_count);
				db.setMaxFieldSize(max_field_size);
				// Paging uses preparePage instead of prepare. setPage follows it, before the
				// bindings are set.
				db.preparePage();
				db.setPage(page, page_num);
				db.setQueryMaxTime(query_max_time);
				if(bind_param.size() > 0)
				{
					Set set = bind_param.keySet();
					Iterator keys = set.iterator();

					String key = "" ;
					Object value = null ;
					String s_value = "" ;
					if(keys != null) {
						while( keys.hasNext() )
						{
							key = (String) keys.next();
							value = bind_param.get(key);
							s_value = "" ;
							if(value != null) {
								s_value = value.toString();
							}
							key = key.toLowerCase();
							if(value instanceof String) {
								db.set(key, s_value);
							}
							else if(value instanceof Integer) {
								db.set(key, Integer.parseInt(s_value) );
							}
							else if(value instanceof Long) {
								db.set(key, Long.parseLong(s_value) );
							}
							else if(value instanceof Float) {
								db.set(key, Float.valueOf(s_value).floatValue() );
							}
							else if(value instanceof Double) {
								db.set(key, Double.valueOf(s_value).doubleValue() );
							}
							else {
								db.set(key, s_value);
							}
						}
					}
				}
				// Execution, result reading and clearing follow the same order as in the unpaged
				// executeDList.
				db.execute();
				list =  db.getDList();
				this.query.delete(0, query.capacity());
				bind_param.clear();
			}
			catch(Exception e) {
				if(db != null) db.back();
				if(error_log)	ErrorUtils.err(e);
				throw e ;
			}
			finally {
				if(db != null) db.close();
				db = null ;
			}
		}
		else {
			throw new SQLException("query is null");
		}
		return list  ;
	}
}
