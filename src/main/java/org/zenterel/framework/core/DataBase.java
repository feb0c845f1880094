/*
 * Wraps one JDBC connection per instance and runs SQL written with named placeholders. A
 * constructor reads the DATABASE.* settings through init, gets a connection from JNDI,
 * JDataFactory or DriverManager, and applies the configured auto-commit mode. Callers first define
 * any ;name texts and array sizes, then add SQL with query or xquery, which replaces each ;name
 * with its defined text and turns each :name into ? while recording the bind names in v_param. One
 * of prepare, prepareCall, preparePage or prepareNPage then builds the statement and empties the
 * query buffer. Values are collected in bind_param by the set methods, execute binds them by name
 * and runs the statement, and rows are read through next, getDData, getDList or the typed getters.
 * close commits, releases every JDBC object and the connection, and drops the buffers.
 */
package org.zenterel.framework.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.DataConvert;
import org.zenterel.framework.core.hs.EData;
import org.zenterel.framework.core.hs.ObjectUtils;
import org.zenterel.framework.core.hs.PerformanceAgent;
import org.zenterel.framework.core.hs.TrackingMap;
import org.zenterel.framework.core.hs.TrackingSequence;
import org.zenterel.framework.core.hs.TrackingThread;
import org.zenterel.framework.core.hs.XQuery;
import org.zenterel.framework.core.hs.XQueryBean;
import org.zenterel.framework.core.hs.Xif;

/*
 * JDBC wrapper with named bind parameters (:name), text substitution (;name),
 * paging queries and query logging.
 */
public class DataBase {
    /**
     * Assigned only by the no-argument constructor when jdcp is on. close and the execute paths
     * check it for null before using it.
     */
    JDataSource ds = null;
    /**
     * Chosen by the constructor that ran, through init. close reads it with jdcp to decide how the
     * connection is released.
     */
    private int conn_type = 0; // conn type : 1. default ds, 2. named ds, 3. cm, 4. ds with dbms
    private Connection conn = null;
    protected PreparedStatement pstmt = null;
    protected CallableStatement cstmt = null;
    protected ResultSet rs = null;

    /**
     * init sets at most one of these flags, through an else-if chain on the upper-cased dbms name.
     * With any other name all five stay false, and the paging methods then throw.
     */
    public boolean isORACLE = false;
    public boolean isMSSQL = false;
    public boolean isMARIADB = false;
    public boolean isCUBRID = false;
    public boolean isPOSTGRESQL = false;
    
    /**
     * Read from DATABASE.jdcp in init. Only the no-argument constructor and close consult it.
     */
    private boolean jdcp = false;
    /**
     * Prepared by prepareNPage as a count(*) wrapper around the same user query. In npstmt mode
     * every positional setter also binds the same index on it.
     */
    private PreparedStatement pstmt2 = null; // total count for npstmt

    /**
     * Holds SQL that query() has already translated, one line per call. The prepare methods read
     * it, and queryClean then empties it.
     */
    private StringBuilder query = null; // concat query by query call
    private String query_key = "";  // query key
    private String query_name = ""; // query name
    /**
     * Running position used by setters called with index 0, and by the page binds in execute. The
     * prepare methods, addBatch and execute reset it to 0.
     */
    private int stmt_num = 0;       // set statement number
    /**
     * The translated SQL handed to the driver. It is logged when the query had no named
     * parameters.
     */
    private String exec_query = ""; // executr query
    private String program_name = "";// invocation program name
    private boolean query_log = false; // query logging setting
    private boolean error_log = true;  // error logging setting
    /**
     * Set by whichever prepare method ran last. Every setter, getter and execute branches on it to
     * choose pstmt or cstmt and the paging binds.
     */
    private String statement_type = ""; // statement type : pstmt, ppstmt, npstmt, cstmt
    private StringBuilder params = null;  // bind values
    private boolean cstmt_cursor_flag = false; // cstmt select cursor flag

    /**
     * Characters that can continue a name after ':' or ';'. Any other character ends the name. For
     * ':user_id,' the name is user_id, and the ',' is copied after the ?.
     */
    final private String queryParam = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_"; // query to < param 구분 문자열
    /**
     * Bind names in the order their ? marks appear. Entry i names statement position i+1, so a
     * name used twice is listed twice and is bound at both positions.
     */
    private ArrayList v_param = null; // query param
    private boolean v_param_twice = false; // v_param already doubled for the page query
    /**
     * Pending values by name, filled by the set methods and by setParameter, setSession and
     * setCookie. setParamBind empties it after each bind pass.
     */
    private HashMap bind_param = null; // query bind data
    /**
     * Lowercased name to element count, set by defineArray. query() expands such a name into that
     * many ? marks.
     */
    private HashMap array_param = null; // query array data
    /**
     * Lowercased name to replacement text, set by defineText and used when query() replaces ;name.
     */
    private HashMap text_param = null; // query text data
    /**
     * Every line given to query() after ;name substitution but before :name translation. Logs show
     * this named form.
     */
    private String v_exec_query = ""; // executr query : 반드시필요
    /**
     * Becomes true once any query line contains ':' that is not part of ':='. execute and
     * executeBatch then log v_exec_query and v_params instead of exec_query and params.
     */
    private boolean v_param_flag = false; // param flag : 반드시필요
    private StringBuilder v_params = null; // bind values
    /**
     * Key built when the connection opens and passed again at close, so the trace calls for open
     * and close carry the same value.
     */
    private String db_open_close_str = ""; // connection open string
    /**
     * This and the next fields down to quotation_flag are scratch state for the character scanners
     * in query() and prepareNPage. Each scan resets them before it starts.
     */
    private StringBuilder new_query = new StringBuilder(); // for query call
    private String cut_str = ""; // for query call
    private String cut_str2 = ""; // for quere call
    private StringBuilder param = new StringBuilder(); // for query call
    private boolean start_param = false; // for query call
    private boolean pass_flag = true; // for query call
    private boolean comment_flag = false; // for query call
    private boolean quotation_flag = false; // for query call
    private StringBuilder rnum_query = new StringBuilder(); // for page query
    /**
     * The current row as read by getDData. null means the row has not been read yet.
     */
    private DData rs_data = null; // for select data
    private boolean next_row = false; // row moved to by next(), not yet read into rs_data
    private String log_query = ""; // for log query
    private String log_params = ""; // for log params
    /**
     * Index into a stack trace taken inside a constructor. Element 0 is the constructor itself, so
     * index 2 skips it and one more frame.
     */
    private final int stack_num = 2; // get stake number
    /**
     * Counts rows converted by getDData and getDList. close reports it in its end capture.
     */
    private long fatch_count = 0L; // select data row count

    public String dbms = "";

    private boolean conn_trace = false; // connection trace flag
    private boolean query_trace = false; // query trace flag
    /**
     * Threshold in milliseconds, compared with the measured elapsed time. A run at or above it
     * always logs a warning. init replaces this default with the configured value.
     */
    private long query_max_time = 1000; // query suspend time
    /**
     * This and the two limits below are applied to a statement only when greater than 0.
     */
    private int query_timeout = 0; // query timeout time
    /**
     * Also used as the fetch size when positive.
     */
    private int max_row_count = 0; // max row count
    private int max_field_size = 0; // max field size
    private int warn_row_count = 0; // warn_row_count
    /**
     * page and page_row feed the paging binds in execute and are stamped on each DList. Defaults:
     * page 1 of 10 rows.
     */
    private int page = 1; // page number
    private int page_row = 10; // page row number
    /**
     * A run gets an info log when query_log and db_log are both on, or when db_all_log is on.
     */
    private boolean db_log = false;  // db log write(Only Query Log)
    private boolean db_all_log = false;  // db log write(Query, Error)
    
    /**
     * Read from configuration in init and applied by each constructor after the connection is
     * obtained.
     */
    private boolean auto_commit = false; // auto commit flag
    
    /**
     * 생성자
     * 
     */
    protected DataBase() throws Exception  {
        // get invocation informaition
        try {
            // program_name names the frame two steps above the constructor. It tags logs, traces
            // and the tracking entries. If the trace is too short, program_name stays empty and
            // construction goes on.
            final StackTraceElement[] stacks = new Throwable().getStackTrace();
            final StackTraceElement currentStack = stacks[stack_num];
            program_name = currentStack.getClassName()+"."+currentStack.getMethodName();
        } catch(Exception e) {}

        try {
            // init has to run first: it resets every buffer and sets jdcp and the dbms flags read
            // below. With jdcp on, the connection comes from JDataFactory and is tagged with
            // program_name. Otherwise the configured DATABASE.ds.name is looked up through JNDI.
            String ds_name = init(1, "", "");
            
            if(jdcp) {
                ds = JDataFactory.getDataSource();
                conn = ds.getConnection();
                ds.setRunClassMethodName(program_name);
            } else {
                conn = getConnection(ds_name);
            }
            // The configured auto-commit mode is applied before the trace opens, so a connection
            // that failed to open is never traced.
            setAutoCommit(auto_commit);
            setConnectionTraceOpen();
        } catch(Exception e) {
            // Any failure is logged with host and uid and rethrown, so the caller never gets an
            // instance without a connection.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE CONNECTION ERROR");
            throw e;
        }
    }
    
    /**
     *  DataBase("cubrid");
     */
    protected DataBase(String ds_name) throws Exception  {
        // get invocation informaition
        try {
            final StackTraceElement[] stacks = new Throwable().getStackTrace();
            final StackTraceElement currentStack = stacks[stack_num];
            program_name = currentStack.getClassName()+"."+currentStack.getMethodName();
        } catch(Exception e) {}

        try {
            // Type 2 reads DATABASE.ds.<ds_name>.dbms and .name, so the argument is a
            // configuration key and the JNDI name comes from the configuration.
            String ds_name_local = init(2, ds_name, "");
            conn = getConnection(ds_name_local);
            setAutoCommit(auto_commit);
            setConnectionTraceOpen();
        } catch(Exception e) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE CONNECTION ERROR("+ds_name+")");
            throw e;
        }
    }
    
    /**
     * 생성자
     *  DataBase(5);
     */
    protected DataBase(int cm) throws Exception  {
        // get invocation informaition
        try {
            final StackTraceElement[] stacks = new Throwable().getStackTrace();
            final StackTraceElement currentStack = stacks[stack_num];
            program_name = currentStack.getClassName()+"."+currentStack.getMethodName();
        } catch(Exception e) {}

        try {
            // The number selects the DATABASE.cm.<n> settings. init runs after these reads, so its
            // buffers and flags are ready before the connection is set up.
            final JConfig conf = JConfig.getInstance();
            final String driver = conf.getString("DATABASE.cm."+cm+".driver");
            final String url = conf.getString("DATABASE.cm."+cm+".url");
            final String id = conf.getString("DATABASE.cm."+cm+".id");
            final String pw = conf.getString("DATABASE.cm."+cm+".pw");
            
            init(3, Integer.toString(cm), "");

            // Loads the configured driver class so DriverManager can serve the url. A missing
            // class lands in the catch, is logged with the message and rethrown.
            Class.forName(driver);
            conn = DriverManager.getConnection(url, id, pw);

            setAutoCommit(auto_commit);
            setConnectionTraceOpen();
        } catch(Exception e) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE CONNECTION ERROR(cm."+cm+") : "+e.getMessage());
            throw e;
        }
    }
    
    /**
     * 생성자
     *  DataBase("CreditCard", "oracle");
     */
    protected DataBase(String ds_name, String dbms) throws Exception  {
        // get invocation informaition
        try {
            final StackTraceElement[] stacks = new Throwable().getStackTrace();
            final StackTraceElement currentStack = stacks[stack_num];
            program_name = currentStack.getClassName()+"."+currentStack.getMethodName();
        } catch(Exception e) {}

        try {
            // Type 4 uses ds_name directly as the JNDI name and takes the dbms from the argument
            // instead of from configuration.
            String ds_name_local = init(4, ds_name, dbms);
            conn = getConnection(ds_name_local);
            setAutoCommit(auto_commit);
            setConnectionTraceOpen();
        } catch(Exception e) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE CONNECTION ERROR("+ds_name+":"+dbms+")");
            throw e;
        }
    }

    /**
     *  set connection
     * 
     * @param type connection type (1:default ds, 2:named ds, 3:cm, 4:ds with dbms)
     * @param dscm ds or cm configuration name
     * @param dbms dbms code (type 4)
     * @return     configuration data source name
     */
    private String init(int type, String dscm, String dbms) throws Exception {
        // Returns the JNDI name to look up. It is empty for type 3, which connects by URL, and for
        // type 1 with jdcp on.
        String ds_name = "";
        try {
            PerformanceAgent.setDbConnection();

            conn_type = type;
            query = new StringBuilder();
            params = new StringBuilder();
            v_param = new ArrayList();
            v_params = new StringBuilder();
            bind_param = new HashMap();
            array_param = new HashMap();
            text_param = new HashMap();
            new_query = new StringBuilder();
            param = new StringBuilder();
            rnum_query = new StringBuilder();

            final JConfig conf = JConfig.getInstance();
            // Every limit and log flag is read again for each instance. The public setters
            // override them only for this instance.
            conn_trace = conf.getBoolean("DATABASE.conn_trace");
            query_trace = conf.getBoolean("DATABASE.query_trace");
            db_log = conf.getBoolean("DATABASE.db_log");
            db_all_log = conf.getBoolean("DATABASE.db_all_log");
            query_max_time = conf.getLong("DATABASE.query_max_time");
            query_timeout = conf.getInt("DATABASE.query_timeout");
            max_row_count = conf.getInt("DATABASE.max_row_count");
            max_field_size = conf.getInt("DATABASE.max_field_size");
            warn_row_count = conf.getInt("DATABASE.warn_row_count");
            auto_commit = conf.getBoolean("DATABASE.auto_commit");
            jdcp = conf.getBoolean("DATABASE.jdcp");

            if(type == 1) { // 1.ds
                if(jdcp) {
                    // Upper-casing makes the match case-insensitive: a configured "oracle" becomes
                    // ORACLE and sets isORACLE below.
                    this.dbms = conf.getString("DATABASE.jdcp.dbms").toUpperCase();
                    TrackingMap.capture("C", "S", "JDCP", this.dbms, "");
                } else {
                    this.dbms = conf.getString("DATABASE.ds.dbms").toUpperCase();
                    ds_name = conf.getString("DATABASE.ds.name");
                    TrackingMap.capture("C", "S", ds_name, this.dbms, "");
                }
            } else if(type == 2) { // 2.named ds
                this.dbms = conf.getString("DATABASE.ds."+dscm+".dbms").toUpperCase();
                ds_name = conf.getString("DATABASE.ds."+dscm+".name");
                TrackingMap.capture("C", "S", "ds."+dscm, this.dbms, "");
            } else if(type == 3) { // 3.cm
                this.dbms = conf.getString("DATABASE.cm."+dscm+".dbms").toUpperCase();
                TrackingMap.capture("C", "S", "cm."+dscm, this.dbms, "");
            } else if(type == 4) { // 4.dbcm
                ds_name = dscm;
                this.dbms = dbms.toUpperCase();
                TrackingMap.capture("C", "S", "dc."+dscm, this.dbms, "");
            }
            
            if("ORACLE".equals(this.dbms)) { isORACLE = true; }
            else if("MSSQL".equals(this.dbms)) { isMSSQL = true; }
            else if("MARIADB".equals(this.dbms)) { isMARIADB = true; }
            else if("CUBRID".equals(this.dbms)) { isCUBRID = true; }
            else if("POSTGRESQL".equals(this.dbms)) { isPOSTGRESQL = true; }
            
        } catch(Exception e) {
            throw e;
        }
        
        // Empty unless type 1 without jdcp, type 2 or type 4 set it above.
        return ds_name;
    }
    
    /**
     *  get connection data
     * 
     * @param   ds_name   data source name
     * @return            connection data
     */
    private Connection getConnection(String ds_name) throws Exception {
        // Tries java:/comp/env first, then java:comp/env, then the initial context itself. Each
        // step runs only when the previous lookup threw.
        DataSource ds = null;
        try {
            try {
                Context initContext = new InitialContext();
                Context env = (Context) initContext.lookup("java:/comp/env");
                ds = (DataSource) env.lookup(ds_name);
            } catch(Exception ee){
                try {
                    Context env = (Context) new InitialContext().lookup("java:comp/env");
                    ds = (DataSource) env.lookup(ds_name);
                } catch(Exception eee) {
                    Context env = new InitialContext();
                    ds = (DataSource) env.lookup(ds_name);
                }
            }
            // If a lookup returns null, this call throws inside the try, so the failure is logged
            // and rethrown like a failed lookup.
            return ds.getConnection();
        } catch(Exception e) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE CONNECTION ERROR : "+ds_name);
            ErrorUtils.err(e);
            throw e;
        }
    }

    /**
     *  set program_name to new
     * 
     * @param program_name  new program name
     */
    protected void setProgramName(String program_name) throws Exception {
        this.program_name = program_name;
    }

    /**
     *  get database meta data
     * 
     */
    public DatabaseMetaData getDatabaseMetaData() throws Exception {
        if(conn != null) return conn.getMetaData();
        return null;
    }
    
    /**
     *  set conn trace
     * 
     **/
    private void setConnectionTraceOpen() throws Exception {
        // Runs only with conn_trace on. The key joins program_name, the time and a 100-character
        // random string. A trace failure is logged but does not fail the connection.
        if(conn_trace) {
            try {
                db_open_close_str = program_name+"  "+CoreUtils.getTime()+"  "+CoreUtils.getRandomString(100);
                PerformanceAgent.setDbConnectionOpen(db_open_close_str, "O");
            } catch(Exception e) {
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE TRACE OPEN ERROR");
            }
        }
    }
    
    /**
     *  set conn trace
     * 
     **/
    private void setConnectionTraceClose() {
        // conn_trace is set only in init, so close traces exactly when open did, using the key
        // stored there.
        if(conn_trace) {
            try {
                PerformanceAgent.setDbConnectionClose(db_open_close_str);
            } catch(Exception e) {
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE TRACE CLOSE ERROR");
            }
        }
    }
    
    /**
     *  set query exec max time
     * 
     **/
    public void setQueryMaxTime(long time) throws Exception {
        this.query_max_time = time;
    }
    
    /**
     *  set query timeout(sec)
     * 
     **/
    public void setQueryTimeout(int time) throws Exception {
        this.query_timeout = time;
    }
    
    /**
     *  set max row count
     * 
     **/
    public void setMaxRowCount(int count) throws Exception {
        this.max_row_count = count;
    }
    
    /**
     *  set max field size
     * 
     **/
    public void setMaxFieldSize(int size) throws Exception {
        this.max_field_size = size;
    }
    
    /**
     *  set warn row count
     * 
     **/
    public void setWarnRowCount(int count) throws Exception {
        this.warn_row_count = count;
    }
    
    /**
     *  auto commit mode setting
     * 
     **/
    public void setAutoCommit(boolean flag) {
        // Does nothing without a connection. Errors are logged and swallowed, so a failed mode
        // change does not stop construction or close.
        try {
            if(conn != null) conn.setAutoCommit(flag);
        } catch(Exception e) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE AUTOCOMMIT ERROR");
        }
    }
    
    /**
     *  commit
     * 
     **/
    public void commit() {
        try {
            // A failed commit is rolled back, logged and thrown, so callers do not take the work
            // for saved. In auto-commit mode there is nothing to commit.
            if(conn != null && !conn.getAutoCommit()) conn.commit();
        } catch(Exception e) {
            back();
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE COMMIT ERROR");
            throw new RuntimeException(e);
        }
    }
    
    /**
     *  rollback
     * 
     **/
    public void back(Throwable exception) {
        // The cause is logged before the rollback, so it is recorded even when the rollback fails.
        ErrorUtils.err(exception);
        back();
    }
    
    /**
     *  rollback
     * 
     **/
    public void back() {
        // Rollback errors, including the one a driver raises in auto-commit mode, are logged and
        // not thrown.
        try {
            if(conn != null) conn.rollback();
        } catch(Exception e) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK DATABASE ROLLBACK ERROR");
        }
    }
    
    /**
     *  connection close
     * 
     **/
    public void close() {
        // close always commits first. Work that must not be kept has to be rolled back with back()
        // before close. A failed commit is thrown once the connection is released.
        RuntimeException commit_error = null;
        try { commit(); } catch(RuntimeException e) { commit_error = e; }
        // The trace closes right after the commit attempt and before any resource is released.
        setConnectionTraceClose();
        
        // The connection is put back in auto-commit mode before it is released.
        setAutoCommit(true);
        // Each resource closes in its own try, so one failure does not keep the others open.
        // Nulling the fields makes a second close skip them.
        try { if(rs != null) { rs.close(); rs = null; } } catch(Exception e) {}
        try { if(pstmt != null) { pstmt.close(); pstmt = null; } } catch(Exception e) {}
        try { if(cstmt != null) { cstmt.close(); cstmt = null; } } catch(Exception e) {}
        try { if(pstmt2 != null) { pstmt2.close(); pstmt2 = null; } } catch(Exception e) {}
        try {
            if(conn_type == 1 && jdcp) {
                // Both are dropped, so a second close cannot commit, reset or release a slot that
                // another caller has borrowed since.
                if(ds != null && ds.isRunning) { conn = null; ds.close(); ds = null; }
            } else {
                // Every other connection type closes the JDBC connection directly.
                if(conn != null) { conn.close(); conn = null; }
            }
        } catch(Exception e) {}

        // this will all emptied
        query = null;
        // These buffers are dropped, not cleared, so query, set and the other buffer users cannot
        // be called on this instance after close.
        params = null;
        v_param = null;
        v_params = null;
        bind_param = null;
        array_param = null;
        text_param = null;
        new_query = null;
        param = null;
        rnum_query = null;
        rs_data = null;
        
        // Reports fatch_count, the number of rows read through getDData and getDList.
        TrackingMap.capture("C", "E", CoreUtils.toString(fatch_count), "", "");
        // A commit failure is rethrown only after everything above has been released.
        if(commit_error != null) throw commit_error;
    }
    // --------------------------------------------------------------------------------------------------------
    
    /**
     *  add query of xquery key
     *  xquery(key, xif);
     * 
     **/
    public void xquery(String key, Xif xif) throws Exception {
        // Gets the stored query by key, expands it with xif, and sends the text through query().
        // query() clears query_name and query_key, so they are set after the call.
        XQueryBean xclass = XQuery.getQuery(key);
        this.query(CoreUtils.convertXif(xclass, xif));
        this.query_name = xclass.name;
        this.query_key = key;
    }

    /**
     *   get xquery
     *   getXQuery(key, xif);
     *
     **/
    public String getXQuery(String key, Xif xif) throws Exception {
        // Same expansion as xquery, but the SQL is returned and not added to this instance's
        // query.
        XQueryBean xclass = XQuery.getQuery(key);
        return CoreUtils.convertXif(xclass, xif);
    }

    /**
     *  define text replacing ;key in query
     *  value not matching allowed words is replaced
     * 
     **/
    public void defineText(String key, String value) throws Exception {
        // The value must fully match ALLOWED_WORDS. Otherwise the SQL receives NOT_ALLOWED_VALUE_
        // followed by the key. Call this before the query() call containing ;key, because query()
        // does the replacement.
        if(!CoreUtils.ALLOWED_WORDS.matcher(value).matches()) {
            value = "NOT_ALLOWED_VALUE_"+key;
        }
        text_param.put(key.toLowerCase(), value);
    }
    
    /**
     *  query array setting
     * 
     **/
    public void defineArray(String key, int value) throws Exception {
        try {
            // Stores the element count under the lowercased name. It must come before query():
            // defineArray("ids", 3) and then "in (:ids)" gives "in (?,?,?)" with three indexed
            // bind names.
            array_param.put(key.toLowerCase(), new Integer(value));
        } catch(Exception e) {
            array_param.put(key.toLowerCase(), value);
        }
    }
    
    /**
     *  query set
     *  query("select name from test where name=:name");
     * 
     **/
    public void query(String query) throws Exception {
        // Cleared on every call. xquery sets them again after this returns.
        query_name = "";
        query_key = "";
        // An empty buffer means a new statement is starting, so bind names, the logged SQL and
        // logged values are reset. v_param survives prepare and execute, so a prepared statement
        // can run again with the same names.
        if(this.query == null || "".equals(this.query.toString())) {
            v_param.clear();
            v_exec_query = "";
            v_param_flag = false;
            v_params.delete(0, v_params.capacity());
        }
        
        /* query call */
        if(query.indexOf(";") > -1) {
            // Text pass: each ;name found outside literals and comments becomes a numbered marker,
            // and its name is recorded. The markers are replaced with text only after the whole
            // scan.
            final ArrayList t_param = new ArrayList();
            new_query.delete(0, new_query.capacity());
            cut_str = "";
            cut_str2 = "";
            param.delete(0, param.capacity());
            start_param = false;
            pass_flag = true;
            comment_flag = false;
            quotation_flag = false;
            final int query_length = query.length();
            for(int i=0; i<query_length; i++) {
                // Two-character lookahead: a "--" outside a string literal starts a comment, and
                // nothing in it is parsed until the newline.
                if(i < query_length-1) {
                    cut_str2 = query.substring(i,i+2);
                    if("--".equals(cut_str2) && !quotation_flag) {
                        pass_flag = false;
                        comment_flag = true;
                    }
                }
                cut_str = query.substring(i,i+1);

                // A newline ends any comment and also resets the quote state.
                if("\n".equals(cut_str)) {
                    pass_flag = true;
                    comment_flag = false;
                    quotation_flag = false;
                }
                // Outside comments, each quote switches between inside and outside a literal. A
                // doubled quote inside a literal switches twice, so 'it''s' stays one literal.
                if("\'".equals(cut_str) && !comment_flag) {
                    if(pass_flag) {
                        pass_flag = false;
                        quotation_flag = true;
                    } else {
                        pass_flag = true;
                        quotation_flag = false;
                    }
                }

                // Only outside literals and comments: ';' starts a name and emits the marker, name
                // characters extend the name, and the first other character ends it and is copied.
                // "order by ;col desc" records col and keeps " desc".
                if(pass_flag) {
                    if(";".equals(cut_str)) {
                        start_param = true;
                        param.delete(0, param.capacity());
                        new_query.append("\u15d2"+t_param.size()+"\u15d5");
                    } else if(start_param &&
                              queryParam.indexOf(cut_str) > -1) {
                        param.append(cut_str);
                    } else if(start_param) {
                        start_param = false;
                        new_query.append(cut_str);
                        t_param.add(param.toString().toLowerCase());
                    } else {
                        new_query.append(cut_str);
                    }
                } else {
                    new_query.append(cut_str);
                }
            }
            // A name that reaches the end of the text has no character to end it, so it is closed
            // here.
            if(start_param) {
                start_param = false;
                t_param.add(param.toString().toLowerCase());
            }
            
            // set query to new_query
            query = new_query.toString();
            
            // Marker i becomes the text defined for name i. An undefined name becomes
            // NOT_DEFINED_TEXT_ followed by the name, and that text goes to the database as
            // written.
            if(t_param != null && t_param.size() > 0) {
                String key = "";
                String value = "";
                final int t_param_size = t_param.size();
                for(int i=0; i<t_param_size; i++) {
                    key = t_param.get(i).toString();
                    // A bare semicolon has no name and stays as written.
                    value = ";";
                    if(!"".equals(key)) {
                        if(text_param.get(key) != null) {
                            value = text_param.get(key).toString();
                        } else {
                            value = "NOT_DEFINED_TEXT_"+key;
                        }
                    }
                    query = query.replace("\u15d2"+i+"\u15d5",value);
                }
            }
        }

        // translate v_exec_query
        final String v_exec_query = this.v_exec_query;
        this.v_exec_query = v_exec_query + query + "\n";
        
        /* query param set to bind variables(?) */
        query = query.replace(":=", "\ua228=");
        // ':=' was masked in the line above so assignments are not read as bind names. It is
        // restored after the scan. Only text that still contains ':' is scanned, and that sets
        // v_param_flag.
        if(query.indexOf(":") > -1) {
            v_param_flag = true;

            new_query.delete(0, new_query.capacity());
            cut_str = "";
            cut_str2 = "";
            param.delete(0, param.capacity());
            start_param = false;
            pass_flag = true;
            comment_flag = false;
            quotation_flag = false;
            final int query_length = query.length();
            for(int i=0; i<query_length; i++) {
                if(i < query_length-1) {
                    cut_str2 = query.substring(i,i+2);
                    if("--".equals(cut_str2) && !quotation_flag) {
                        pass_flag = false;
                        comment_flag = true;
                    }
                }
                cut_str = query.substring(i,i+1);

                if("\n".equals(cut_str)) {
                    pass_flag = true;
                    comment_flag = false;
                    quotation_flag = false;
                }
                if("\'".equals(cut_str) && !comment_flag) {
                    if(pass_flag) {
                        pass_flag = false;
                        quotation_flag = true;
                    } else {
                        pass_flag = true;
                        quotation_flag = false;
                    }
                }
                
                // Outside literals and comments, ':' emits ? and starts a name that is lowercased
                // and added to v_param when it ends. "where id=:ID and nm=:nm" gives "where id=?
                // and nm=?" with v_param [id, nm]. A ':' inside '10:30' is left alone.
                if(pass_flag) {
                    if(":".equals(cut_str)) {
                        start_param = true;
                        param.delete(0, param.capacity());
                        new_query.append("?");
                    } else if(start_param && queryParam.indexOf(cut_str) > -1) {
                        param.append(cut_str);
                    } else if(start_param) {
                        start_param = false;

                        // 배열처리
                        if(array_param != null && array_param.get(param.toString().toLowerCase()) != null) {
                            // The ? for the first element was already emitted at ':'. The loop
                            // adds ",?" for each further element and records name+separator+index
                            // for indexes 0 to count-1, the keys that set(name, list) writes.
                            final int as = CoreUtils.toInt(array_param.get(param.toString().toLowerCase()));
                            for(int ai=0; ai<as; ai++) {
                                if(ai > 0) { new_query.append(",?"); }
                                v_param.add(param.toString().toLowerCase()+"፨"+ai);
                            }
                        } else {
                            v_param.add(param.toString().toLowerCase());
                        }
                        new_query.append(cut_str);
                    } else {
                        new_query.append(cut_str);
                    }
                } else {
                    new_query.append(cut_str);
                }
            }

            // Same closing step for a name that ends the text, including array expansion.
            if(start_param) {
                start_param = false;

                // 배열처리
                if(array_param != null && array_param.get(param.toString().toLowerCase()) != null) {
                    final int as = CoreUtils.toInt(array_param.get(param.toString().toLowerCase()));
                    for(int ai=0; ai<as; ai++) {
                        if(ai > 0) { new_query.append(",?"); }
                        v_param.add(param.toString().toLowerCase()+"፨"+ai);
                    }
                } else {
                    v_param.add(param.toString().toLowerCase());
                }
            }

            // query using bind value(?)
            query = new_query.toString();
        }
        // Restores the masked ':=' and ends the line with a newline, so lines from separate
        // query() calls stay apart.
        query = query.replace("\ua228=", ":=");
        this.query.append(query+"\n");
    }

    /**
     *  query clean
     *  queryClean();
     * 
     **/
    public void queryClean() throws Exception {
        // delete clamps its end to the length, so passing the capacity empties the builder.
        // v_param is kept so the names stay tied to the statement just prepared. The next query()
        // finds the buffer empty and resets them.
        query.delete(0, query.capacity());
        array_param.clear();
        text_param.clear();
    }
    
    /**
     *  set query logging
     * 
     **/
    public void setQueryLog(boolean flag) throws Exception {
        // An info log of each run needs this flag and DATABASE.db_log, unless db_all_log is on.
        query_log = flag;
    }
    
    /**
     *  set error logging
     * 
     **/
    public void setErrorLog(boolean flag) throws Exception {
        // When false, prepare and execute failures are thrown without a log entry. next, getDData
        // and getDList log their failures either way.
        error_log = flag;
    }
    
    /**
     *  prepaer
     *  prpare PreparedStatement
     * 
     **/
    public void prepare() throws Exception {
        // Does nothing without a connection. An empty buffer is logged and thrown as SQLException.
        // Otherwise the statement is built, limits are applied where positive, and the buffer is
        // emptied so the next query() starts a new statement.
        if(conn != null) {
            stmt_num = 0;
            final String query = this.query.toString();
            if(query == null || "".equals(query)) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", "query is null");
                throw new SQLException("DataBase : query is null");
            }
            
            try {
                statement_type = "pstmt";
                exec_query = query;
                // The earlier statement is closed before it is replaced, so only one pstmt is open
                // at a time.
                if(pstmt != null) pstmt.close();
                pstmt = conn.prepareStatement(query);
                
                if(query_timeout > 0) pstmt.setQueryTimeout(query_timeout);
                if(max_field_size > 0) pstmt.setMaxFieldSize(max_field_size);
                if(max_row_count > 0) { pstmt.setMaxRows(max_row_count); pstmt.setFetchSize(max_row_count); }
                
                queryClean();
            } catch(SQLException e) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", e.getMessage());
                throw e;
            }
        }
    }
    
    /**
     *  prepare call
     * 
     **/
    public void prepareCall() throws Exception {
        if(conn != null) {
            // Same steps as prepare, but with a CallableStatement. Getters then read output
            // parameters from cstmt instead of rs.
            stmt_num = 0;
            final String query = this.query.toString();
            if(query == null || "".equals(query)) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", "query is null");
                throw new SQLException("DataBase : query is null");
            }
            
            try {
                statement_type = "cstmt";
                exec_query = query;
                if(cstmt != null) cstmt.close();
                cstmt = conn.prepareCall(query);
                
                if(query_timeout > 0) cstmt.setQueryTimeout(query_timeout);
                if(max_field_size > 0) cstmt.setMaxFieldSize(max_field_size);
                if(max_row_count > 0) { cstmt.setMaxRows(max_row_count); cstmt.setFetchSize(max_row_count); }
                
                queryClean();
            } catch(SQLException e) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", e.getMessage());
                throw e;
                
            }
        }
    }
    
    /**
     *  prepare page query
     * 
     **/
    public void preparePage() throws Exception {
        // MSSQL and PostgreSQL go to prepareNPage. The others wrap the query in one statement that
        // numbers and counts rows itself, with four trailing ? marks that execute fills with page,
        // page_row, page, page_row after the named values.
        if(isMSSQL || isPOSTGRESQL) {
            prepareNPage();
        } else {
            if(conn != null) {
                stmt_num = 0;
                final String query = this.query.toString();
                if(query == null || "".equals(query)) {
                    if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", "query is null");
                    throw new SQLException("DataBase : query is null");
                }
                
                try {
                    statement_type = "ppstmt";
                    // Reset so setParamBind doubles the name list only once for this new
                    // statement.
                    v_param_twice = false;
                    exec_query = query;
                    rnum_query.delete(0, rnum_query.capacity());
                    if(isORACLE) {
                        // count(*) over() puts the total on every row, and zenterel_desc counts down
                        // from it. With 95 rows, row 21 gets zenterel_desc 75.
                        rnum_query.append(" with zenterel_page_table_with as ( select count(*) over() zenterel_count, ((count(*) over())+1-rownum) zenterel_desc, rownum zenterel_asc, zenterel_page_table.* from ( \n \n ");
                        rnum_query.append(query);
                        // The page bounds: with page 3 and page_row 10, ((3-1)*10)+1 = 21 to 3*10
                        // = 30.
                        rnum_query.append(" \n ) zenterel_page_table ) select * from zenterel_page_table_with where zenterel_asc between ((?-1)*?)+1 and ?*? ");
                        rnum_query.append(" order by zenterel_asc ");
                    } else if(isMARIADB) {
                        // Rows are numbered with a user variable that a joined subquery resets to
                        // 0. The total comes from a second copy of the user query, also joined in.
                        rnum_query.append(" select zenterel_count+1-zenterel_asc zenterel_desc, zenterel_page_table.* from ( ");
                        rnum_query.append(" select (@rownum:=@rownum+1) zenterel_asc, zenterel_table.*,zenterel_count_table.* from ");
                        rnum_query.append(" ("+query+" limit 18446744073709551615) zenterel_table, ");
                        rnum_query.append(" (select @rownum:=0) ROWNUMTEMP, ");
                        rnum_query.append(" (select count(*) zenterel_count from ("+query+") zenterel_cnt_table) zenterel_count_table ");
                        rnum_query.append(" ) zenterel_page_table where zenterel_asc between ((?-1)*?)+1 and ?*? ");
                        rnum_query.append(" order by zenterel_asc ");
                    } else if(isCUBRID) {
                        // The ascending number comes from rownum. The count comes from a joined
                        // second copy of the query, as for MariaDB.
                        rnum_query.append(" select zenterel_count+1-zenterel_asc zenterel_desc, zenterel_page_table.* from ( ");
                        rnum_query.append(" select rownum zenterel_asc, zenterel_table.*,zenterel_count_table.* from ");
                        rnum_query.append(" ("+query+") zenterel_table, ");
                        rnum_query.append(" (select count(*) zenterel_count from ("+query+") zenterel_cnt_table) zenterel_count_table ");
                        rnum_query.append(" ) zenterel_page_table where zenterel_asc between ((?-1)*?)+1 and ?*? ");
                        rnum_query.append(" order by zenterel_asc ");
                    } else {
                        throw new SQLException("DataBase : preparePage is not supported");
                    }
                                        
                    if(pstmt != null) pstmt.close();
                    pstmt = conn.prepareStatement(rnum_query.toString());
                    
                    if(query_timeout > 0) pstmt.setQueryTimeout(query_timeout);
                    if(max_field_size > 0) pstmt.setMaxFieldSize(max_field_size);
                    if(max_row_count > 0) { pstmt.setMaxRows(max_row_count); pstmt.setFetchSize(max_row_count); }
                    
                    queryClean();
                } catch(SQLException e) {
                    if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", e.getMessage());
                    throw e;
                }
            }
        }
    }
    
    /**
     *  prepare page query
     * 
     **/
    public void prepareNPage() throws Exception {
        if(conn != null) {
            stmt_num = 0;
            String query = this.query.toString();
            if(query == null || "".equals(query)) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", "query is null");
                throw new SQLException("DataBase : query is null");
            }
            
            try {
                statement_type = "npstmt";
                exec_query = query;
                rnum_query.delete(0, rnum_query.capacity());
                if(isORACLE) {
                    // Keeps rows numbered up to page*page_row and from ((page-1)*page_row)+1, and
                    // takes the total from a bound value. Bind order after the user binds: page,
                    // page_row, page, page_row, total. With total 95, row 21 gets zenterel_desc
                    // 75.
                    rnum_query.append(" select zenterel_dual.zenterel_total zenterel_count, (zenterel_dual.zenterel_total+1-zenterel_asc) zenterel_desc, zenterel_page_table.* from ( select * from ( select /*+ FIRST_ROWS(n) */ rownum zenterel_asc, zenterel_table.* from ( ");
                    rnum_query.append(query);
                    rnum_query.append(" ) zenterel_table where rownum <=?*?) where zenterel_asc >=((?-1)*?)+1) zenterel_page_table , (select ? zenterel_total from dual) zenterel_dual ");
                    rnum_query.append(" order by zenterel_asc ");
                } else if(isMSSQL || isPOSTGRESQL) {
                    // The user query must itself expose a zenterel_row column. The page filter and
                    // the zenterel_asc/zenterel_desc numbering are built on it, not on a generated row
                    // number.
                    rnum_query.append(" select zenterel_table.*, zenterel_row zenterel_asc, zenterel_dual.zenterel_total zenterel_count, zenterel_dual.zenterel_total-(zenterel_row-1) zenterel_desc from ( ");
                    rnum_query.append(query);
                    rnum_query.append(" ) zenterel_table, (select ? zenterel_total) zenterel_dual where zenterel_table.zenterel_row between ((?-1)*?)+1 and ?*? ");
                    rnum_query.append(" order by zenterel_asc ");
                } else if(isMARIADB) {
                    // Same filter and bind order as Oracle, with a user variable for the row
                    // number.
                    rnum_query.append(" select zenterel_count, (zenterel_count+1-zenterel_asc) zenterel_desc, zenterel_page_table.* from ( select * from ( select * from ( select @rownum:=@rownum+1 zenterel_asc, zenterel_table.* from ( ");
                    rnum_query.append(query + " limit 18446744073709551615");
                    rnum_query.append(" ) zenterel_table, (select @rownum:=0) rownumtemp) zenterel_row_data where zenterel_asc <=?*?) zenterel_page_table where zenterel_asc >=((?-1)*?)+1) zenterel_page_table , (select ? zenterel_count from dual) zenterel_dual ");
                    rnum_query.append(" order by zenterel_asc ");
                } else if(isCUBRID) {
                    // Same filter and bind order as Oracle, using rownum.
                    rnum_query.append(" select zenterel_dual.zenterel_total zenterel_count, (zenterel_dual.zenterel_total+1-zenterel_asc) zenterel_desc, zenterel_page_table.* from ( select * from ( select rownum zenterel_asc, zenterel_table.* from ( ");
                    rnum_query.append(query);
                    rnum_query.append(" ) zenterel_table where rownum <=?*?) where zenterel_asc >=((?-1)*?)+1) zenterel_page_table , (select ? zenterel_total from dual) zenterel_dual ");
                    rnum_query.append(" order by zenterel_asc ");
                } else {
                    throw new SQLException("DataBase : prepareNPage is not supported");
                }
                                        
                if(pstmt != null) pstmt.close();
                pstmt = conn.prepareStatement(rnum_query.toString());
                
                if(query_timeout > 0) pstmt.setQueryTimeout(query_timeout);
                if(max_field_size > 0) pstmt.setMaxFieldSize(max_field_size);
                if(max_row_count > 0) { pstmt.setMaxRows(max_row_count); pstmt.setFetchSize(max_row_count); }

                /* delete order by */
                if((isORACLE || isMARIADB || isCUBRID) && query.toLowerCase().indexOf("order by") > -1) {
                    // For the count statement only, text from each "order by" (any case) up to the
                    // next ')' is dropped, and the ')' is kept. "select * from (select a from t
                    // order by a) v" becomes "select * from (select a from t ) v".
                    new_query.delete(0, new_query.capacity());
                    cut_str = "";
                    cut_str2 = "";
                    pass_flag = true;

                    final int query_length = query.length();
                    for(int i=0; i<query_length; i++) {
                        // The bound keeps eight characters in range for the "order by" lookahead.
                        if(i < query_length-7) {
                            cut_str2 = query.toLowerCase().substring(i,i+8);
                            if("order by".equals(cut_str2)) {
                                pass_flag = false;
                            }
                        }
                        cut_str = query.substring(i,i+1);

                        if(")".equals(cut_str)) {
                            pass_flag = true;
                        }

                        if(pass_flag) {
                            new_query.append(cut_str);
                        }
                    }
                    query = new_query.toString();
                }
                // In every page wrapper the user query comes before the extra ? marks. So named
                // binds at positions 1..n sit at the same positions in pstmt and in this count
                // statement.
                rnum_query.delete(0, rnum_query.capacity());
                rnum_query.append(" select count(*) cnt from ( ");
                rnum_query.append(query);
                rnum_query.append(" ) zenterel_dual ");
                if(pstmt2 != null) pstmt2.close();
                pstmt2 = conn.prepareStatement(rnum_query.toString());
                
                queryClean();
            } catch(SQLException e) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, query, "", e.getMessage());
                throw e;
            }
        }
    }
    
    /**
     *  add to pstmt batch
     *  db.addBatch();
     * 
     **/
    public void addBatch() throws Exception {
        // Only for statements from prepare(). The logs are cleared first, so they show only the
        // latest row's values. Then the pending names are bound, the row is queued and positions
        // restart at 1.
        if("pstmt".equals(statement_type)) {
            params.delete(0, params.capacity());
            v_params.delete(0, v_params.capacity());
            setParamBind();
            pstmt.addBatch();
            stmt_num = 0;
        }
    }
    
    /**
     *  pstmt batch execute
     *  db.executeBatch();
     * 
     **/
    public void executeBatch() throws Exception {
        // Runs the queued batch with the same timing and logging as execute. Only a pstmt batch is
        // sent to the driver.
        try {
            log_query = "";
            log_params = "";
            try {
                PerformanceAgent.setDbExecute();
                
                // With named binds the log shows the named SQL and name=value lines. Otherwise it
                // shows the positional SQL and " ## index:value" lines.
                log_query = exec_query;
                log_params = params.toString();
                if(v_param_flag) {
                    log_query = v_exec_query;
                    log_params = v_params.toString();
                }

                TrackingMap.capture("B", "S", "", log_query, log_params);
                if(ds != null) { ds.setRunningQuery(log_query); ds.setRunningQueryParams(log_params); }
                final long start = System.currentTimeMillis();

                if("pstmt".equals(statement_type)) {
                    pstmt.executeBatch();
                }
                
                final long end = System.currentTimeMillis();
                final long time = end - start;

                // An info log is written when the flags ask for it, or when query_trace is on and
                // this program is in the trace map. In that case setQueryTraceAdd is also called.
                boolean log_flag = false;
                if((query_log && db_log) || db_all_log) {
                    log_flag = true;
                }
                if(query_trace && PerformanceAgent.getQueryTraceMap().get(program_name) != null) {
                    PerformanceAgent.setQueryTraceAdd(program_name);
                    log_flag = true;
                }
                if(log_flag) executeLog(1, "DB LOG", CoreUtils.getTime(), program_name, CoreUtils.toString(time), query_key, query_name, log_query, log_params, "");
                
                // A warning is logged whatever the flags: with query_max_time 1000, a run of
                // exactly 1000 ms warns.
                if(time >= query_max_time) {
                    PerformanceAgent.setDbWarning();
                    executeLog(2, "SERVICE TIME WARNING", CoreUtils.getTime(), program_name, CoreUtils.toString(time), query_key, query_name, log_query, log_params, "");
                }
            } catch(SQLException e) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, log_query, log_params, e.getMessage());
                throw e;
            } finally {
                // The logs and the position counter reset whether or not the run succeeded, so the
                // next execution starts from position 1.
                params.delete(0, params.capacity());
                v_params.delete(0, v_params.capacity());
                stmt_num = 0;
            }
        } finally {
            // Runs even when the setup before the inner try threw.
            TrackingMap.capture("B", "E", "", "", "");
        }
    }
    
    /**
     *  statement execute
     * 
     **/
    public int execute() throws Exception {
        // Binds the pending named values, then runs the statement by type. Only pstmt gives an
        // update count, which is -1 when the statement returned rows. Every other type returns 0.
        int update_row = 0;
        try {
            // Bind errors thrown here skip the error log below but still reach the end capture.
            setParamBind();
            
            log_query = "";
            log_params = "";
            try {
                PerformanceAgent.setDbExecute();

                log_query = exec_query;
                log_params = params.toString();
                if(v_param_flag) {
                    log_query = v_exec_query;
                    log_params = v_params.toString();
                }
                
                TrackingMap.capture("E", "S", "", log_query, log_params);
                if(ds != null) { ds.setRunningQuery(log_query); ds.setRunningQueryParams(log_params); }
                final long start = System.currentTimeMillis();

                if("pstmt".equals(statement_type)) {
                    pstmt.execute();
                    // The update count and any result set are both taken from the one execute()
                    // call.
                    update_row = pstmt.getUpdateCount();
                    if(rs != null) rs.close();
                    rs = pstmt.getResultSet();
                } else if("ppstmt".equals(statement_type)) {
                    if(isORACLE) {
                        // stmt_num already counts the positions filled by name. With two names on
                        // Oracle the page values go to 3 to 6. On MariaDB or CUBRID the doubled
                        // list fills 1 to 4, so the page values go to 5 to 8.
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                    } else if(isMARIADB) {
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                    } else if(isCUBRID) {
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                    } else {
                        throw new SQLException("DataBase : preparePage is not supported");
                    }
                    if(rs != null) rs.close();
                    rs = pstmt.executeQuery();
                } else if("npstmt".equals(statement_type)) {
                    if(isORACLE || isMARIADB || isCUBRID) {
                        // The count runs first, and its first column becomes total_num, or 0 with
                        // no row. Its result set is closed before the page query replaces rs.
                        int total_num = 0;
                        if(rs != null) rs.close();
                        rs = pstmt2.executeQuery();
                        if(rs.next()) total_num = rs.getInt(1);
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                        stmt_num++; pstmt.setInt(stmt_num,total_num); 
                    } else if(isMSSQL || isPOSTGRESQL) {
                        int total_num = 0;
                        if(rs != null) rs.close();
                        rs = pstmt2.executeQuery();
                        if(rs.next()) total_num = rs.getInt(1);
                        // In the MSSQL/PostgreSQL wrapper the "select ? zenterel_total" subquery
                        // comes before the between clause. So the total binds first here, then
                        // page, page_row, page, page_row.
                        stmt_num++; pstmt.setInt(stmt_num,total_num); 
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                        stmt_num++; pstmt.setInt(stmt_num,page); 
                        stmt_num++; pstmt.setInt(stmt_num,page_row); 
                    } else {
                        throw new SQLException("DataBase : prepareNPage is not supported");
                    }
                    if(rs != null) rs.close();
                    rs = pstmt.executeQuery();
                } else if("cstmt".equals(statement_type)) {
                    cstmt.execute();
                    // With a cursor registered, the result set comes from output parameter 1.
                    // Otherwise rs is left as it was.
                    if(cstmt_cursor_flag) {
                        if(rs != null) rs.close();
                        rs = (ResultSet) cstmt.getObject(1);
                    }
                }

                final long end = System.currentTimeMillis();
                final long time = end - start;
                boolean log_flag = false;
                if((query_log && db_log) || db_all_log) {
                    log_flag = true;
                }
                if(query_trace && PerformanceAgent.getQueryTraceMap().get(program_name) != null) {
                    PerformanceAgent.setQueryTraceAdd(program_name);
                    log_flag = true;
                }
                if(log_flag) executeLog(1, "DB LOG", CoreUtils.getTime(), program_name, CoreUtils.toString(time), query_key, query_name, log_query, log_params, "");
                
                if(time >= query_max_time) {
                    PerformanceAgent.setDbWarning();
                    executeLog(2, "SERVICE TIME WARNING", CoreUtils.getTime(), program_name, CoreUtils.toString(time), query_key, query_name, log_query, log_params, "");
                }
            } catch(SQLException e) {
                if(error_log) executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, log_query, log_params, e.getMessage());
                throw e;
            } finally {
                params.delete(0, params.capacity());
                v_params.delete(0, v_params.capacity());
                stmt_num = 0;
            }
        } finally {
            TrackingMap.capture("E", "E", CoreUtils.toString(update_row), "", "");
        }
        return update_row;
    }
    
    /**
     *  log out
     *  executeLog(SERVICE TYPE, log msg, ....);
     */
    private void executeLog(int type, String zenterel_log_type, String zenterel_log_time, String zenterel_log_program, String zenterel_log_elapsed, String zenterel_log_query_key, String zenterel_log_query_name, String zenterel_log_query, String zenterel_log_query_params, String zenterel_log_msg) throws Exception {
        // Builds one record with a fresh JD_ sequence key and writes it at info, warn or error
        // level for types 1, 2 and 3. Any other type builds the record but writes nothing.
        String zenterel_log_key = TrackingSequence.getSequence("JD_");
        String tracking_id = "";
        // The query key slot of the record carries this thread's tracking id, or stays empty when
        // there is none.
        if(TrackingThread.getTracking() != null && TrackingThread.getTracking().tracking_id != null) tracking_id = TrackingThread.getTracking().tracking_id;

        final EData edata = new EData();
        edata.set("zenterel_log_key", zenterel_log_key);
        edata.set("zenterel_log_type", zenterel_log_type);
        edata.set("zenterel_log_time", zenterel_log_time);
        edata.set("zenterel_log_program", zenterel_log_program);
        edata.set("zenterel_log_elapsed", zenterel_log_elapsed);
        edata.set("zenterel_log_query_key", tracking_id);
        edata.set("zenterel_log_query_name", zenterel_log_query_name);
        edata.set("zenterel_log_query", zenterel_log_query);
        edata.set("zenterel_log_query_params", zenterel_log_query_params);
        edata.set("zenterel_log_msg", zenterel_log_msg);

        // Each level is also captured in TrackingMap. A warning carries the elapsed time, and an
        // error carries the message.
        if(type == 1) {
            TrackingMap.capture("G", "T", "", "INFO", "");
            JLog.info(edata);
        } else if(type == 2) {
            TrackingMap.capture("G", "T", "", "WARN", zenterel_log_elapsed);
            JLog.warn(edata);
        } else if(type == 3) {
            TrackingMap.capture("G", "T", "", "ERR", zenterel_log_msg);
            JLog.err(edata);
        }
    }
    
    /**
     *  resultset next
     **/
    public boolean next() throws Exception {
        // Moves the cursor and drops the cached row. next_row tells getDData that the cursor is
        // already on the new row, so it does not move it again. Returns false when there is no
        // result set, and errors are always logged.
        boolean next_flag = false;
        try {
            if(rs != null) next_flag = rs.next();
            rs_data = null;
            next_row = next_flag;
        } catch(Exception e) {
            executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, log_query, log_params, e.getMessage());
            throw e;
        }
        return next_flag;
    }
    
    /**
     *  get resultset
     */
    public ResultSet getResultSet() throws Exception  {
        // Returns the live cursor that next and getDData also move, so reading it directly changes
        // what they see.
        if(rs != null) return rs;
        return null;
    }
    
    /**
     *  set bind values for statement
     */
    private void setParamBind() throws Exception {
        // The MariaDB and CUBRID page queries embed the user query twice, once for the rows and
        // once for the count. So the bind name list is appended to itself: with names [a, b], the
        // list becomes [a, b, a, b]. Each name then binds at positions 1..n and again at n+1..2n.
        // The loop stops at the size read before it starts. This happens once per prepared
        // statement, not again when it is executed again.
        if("ppstmt".equals(statement_type) && (isMARIADB || isCUBRID) && !v_param_twice) {
            v_param_twice = true;
            final int v_param_size = v_param.size();
            for(int i=0; i<v_param_size; i++) {
                v_param.add(v_param.get(i));
            }
        }

        // extract bid var and bind statement
        final Set set = bind_param.keySet();
        final Iterator keys = set.iterator();
        String key = "";
        if(keys != null) {
            while(keys.hasNext()) {
                key = (String) keys.next();
                setBind(key, bind_param.get(key));
            }
        }
        // The values are used once. A second execute needs them set again. The cached row is
        // dropped because the results are about to change.
        bind_param.clear();
        rs_data = null;
        next_row = false;
    }
    
    /**
     *  set bid values for statement
     * 
     * @param key    bid var
     * @param value  bid value
     */
    private void setBind(String key, Object value) throws Exception {
        // Logs name=value into v_params, quoted unless numeric, then binds the value at every
        // position whose name matches, choosing the setter by the boxed type. set("id", 5) with
        // v_param [id, nm, id] calls setInt at 1 and 3.
        String s_value = "";
        if(value != null) s_value = value.toString();
        // query() stores names in lowercase, so set("ID", ...) matches :id.
        key = key.toLowerCase();

        if(v_param != null && v_param.size() > 0) {
            // generate exec query after bind value
            if(value instanceof String) {
                // A null value is logged and then bound as an empty string. Boolean and other
                // types bind their toString text.
                v_params.append(key + "='" + s_value + "'\n");
		    } else if(value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
                v_params.append(key + "=" + s_value + "\n");
            } else {
		        v_params.append(key + "='" + s_value + "'\n");
            }

            // Each match also advances stmt_num, which execute later uses to place the page binds
            // after these.
            int index = 0;
            final int v_param_size = v_param.size();
            for(int i=0; i<v_param_size; i++) {
                if(key.equals(v_param.get(i).toString())) {
                    stmt_num++;
                    index = i + 1;
                    if(value instanceof String) { setString(index, s_value); }
                    else if(value instanceof Integer) { setInt(index, Integer.parseInt(s_value)); }
                    else if(value instanceof Long) { setLong(index, Long.parseLong(s_value)); }
                    else if(value instanceof Float) { setFloat(index, new Float(s_value)); }
                    else if(value instanceof Double) { setDouble(index, new Double(s_value)); }
                    else { setString(index, s_value); }
                }
            }
        } else {
            return;
        }
    }
    
    /**
     *  param bind set, RequestObject method call
     */
    public void setParameter(RequestObject ro) throws Exception {
        // Copies every request value as a string, skipping keys that contain jskroot_. If set,
        // setSession or setCookie use the same key, the one called last wins.
        String key = "";
        final Set set = ro.keySet();
        final Iterator keys = set.iterator();
        if(keys != null) {
            while(keys.hasNext()) {
                key = (String) keys.next();
                if(key.indexOf("jskroot_") < 0) bind_param.put(key, ro.getString(key));
            }
        }
    }
    
    /**
     *  param bind set, RequestObject method call
     */
    public void setSession(RequestObject ro) throws Exception {
        String key = "";
        String value = "";
        if(ro.getRequest() != null) {
            final HashMap session = ro.getSessionAll();
            if(session != null) {
                final Set sset = session.keySet();
                final Iterator skeys = sset.iterator();
                if(skeys != null) {
                    while(skeys.hasNext()) {
                        key = (String) skeys.next();
                        // Each session value is cast to String, so a non-string attribute makes
                        // this throw.
                        value = (String) session.get(key);
                        bind_param.put(key, value);
                    }
                }
            }
        }
    }
    
    /**
     *  param bind set, RequestObject method call
     */
    public void setCookie(RequestObject ro) throws Exception {
        if(ro.getRequest() != null) {
            final Cookie[] cookies = ro.getHttpCookies();
            if(cookies != null) {
                for(int j=0; j<cookies.length; j++) {
                    // Values are URL-decoded. Cookies with the same name overwrite each other in
                    // array order.
                    bind_param.put(cookies[j].getName(), CoreUtils.getURLDecoder(cookies[j].getValue()));
                }
            }
        }        
    }
    
    /**
     *  param bind set, key value
     */
    public void set(String key, Object value) throws Exception {
        bind_param.put(key, value);
    }
    
    /**
     *  param bind set, key int value
     */
    public void set(String key, int value) throws Exception {
        try {
            // Boxed as Integer so setBind binds it with setInt and logs it unquoted. The long,
            // float and double overloads box the same way for their setters.
            bind_param.put(key, new Integer(value));
        } catch(Exception e) {
            bind_param.put(key, value);
        }
    }
    
    /**
     *  param bind set, key long value
     */
    public void set(String key, long value) throws Exception {
        try {
            bind_param.put(key, new Long(value));
        } catch(Exception e) {
            bind_param.put(key, value);
        }
    }
    
    /**
     *  param bind set, key float value
     */
    public void set(String key, float value) throws Exception {
        try {
            bind_param.put(key, new Float(value));
        } catch(Exception e) {
            bind_param.put(key, value);
        }
    }
    
    /**
     *  param bind set, key double value
     */
    public void set(String key, double value) throws Exception {
        try {
            bind_param.put(key, new Double(value));
        } catch(Exception e) {
            bind_param.put(key, value);
        }
    }
    
    /**
     *  param bind set, key boolean value
     */
    public void set(String key, boolean value) throws Exception {
        try {
            // A Boolean matches none of setBind's typed branches, so it binds as the text "true"
            // or "false".
            bind_param.put(key, new Boolean(value));
        } catch(Exception e) {
            bind_param.put(key, value);
        }
    }
    
    /**
     *  param bind set, key string value
     */
    public void set(String key, String value) throws Exception {
        // A null value is stored and later binds as an empty string.
        bind_param.put(key, value);
    }

    /**
     *  statement set int
     *
     * @stmt_number
     * @bind_value
     **/
    public void setInt(int index, int value) throws Exception {
        // Index 0 means the next position: stmt_num is advanced and used. In npstmt mode the count
        // statement gets the same value at the same index. Each call logs " ## index:value". With
        // no matching statement type, only the log line is written.
        if("pstmt".equals(statement_type) || "ppstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setInt(index, value);
        } else if("cstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            cstmt.setInt(index, value);
        } else if("npstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setInt(index, value);
            pstmt2.setInt(index, value);
        }
        params.append(" ## "+index+":"+Integer.toString(value)+"\n");
    }
    
    /**
     *  statement set long
     *
     * @stmt_number
     * @bind_value
     **/
    public void setLong(int index, long value) throws Exception {
        // Same position and count-statement rules as setInt.
        if("pstmt".equals(statement_type) || "ppstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setLong(index, value);
        } else if("cstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            cstmt.setLong(index, value);
        } else if("npstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setLong(index, value);
            pstmt2.setLong(index, value);
        }
        params.append(" ## "+index+":"+Long.toString(value)+"\n");
    }
    
    /**
     *  statement set float
     *
     * @stmt_number
     * @bind_value
     **/
    public void setFloat(int index, float value) throws Exception {
        if("pstmt".equals(statement_type) || "ppstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setFloat(index, value);
        } else if("cstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            cstmt.setFloat(index, value);
        } else if("npstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setFloat(index, value);
            pstmt2.setFloat(index, value);
        }
        params.append(" ## "+index+":"+Float.toString(value)+"\n");
    }
    
    /**
     *  statement set double
     *
     * @stmt_number
     * @bind_value
     **/
    public void setDouble(int index, double value) throws Exception {
        if("pstmt".equals(statement_type) || "ppstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setDouble(index, value);
        } else if("cstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            cstmt.setDouble(index, value);
        } else if("npstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setDouble(index, value);
            pstmt2.setDouble(index, value);
        }
        params.append(" ## "+index+":"+Double.toString(value)+"\n");
    }
    
    /**
     *  statement set bool
     *
     * @stmt_number
     * @bind_value
     **/
    public void setBoolean(int index, boolean value) throws Exception {
        if("pstmt".equals(statement_type) || "ppstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setBoolean(index, value);
        } else if("cstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            cstmt.setBoolean(index, value);
        } else if("npstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            pstmt.setBoolean(index, value);
            pstmt2.setBoolean(index, value);
        }
        params.append(" ## "+index+":"+Boolean.toString(value)+"\n");
    }

    /**
     *  statement set string
     *
     * @stmt_number
     * @bind_value
     **/
    public void setString(int index, String value) throws Exception {
        // null is treated as empty.
        if(value == null) value = "";
        // A value shorter than 1000 characters binds with setString. From 1000 characters on it
        // goes through setCharacterStream, so a 999-character value uses setString and a
        // 1000-character one uses a stream.
        if(value.length() < 1000) {
            if("pstmt".equals(statement_type) || "ppstmt".equals(statement_type)) {
                if(index == 0) { stmt_num++; index = stmt_num; }
                pstmt.setString(index, value);
            } else if("cstmt".equals(statement_type)) {
                if(index == 0) { stmt_num++; index = stmt_num; }
                cstmt.setString(index, value);
            } else if("npstmt".equals(statement_type)) {
                if(index == 0) { stmt_num++; index = stmt_num; }
                pstmt.setString(index, value);
                pstmt2.setString(index, value);
            }
            params.append(" ## "+index+":"+value+"\n");
        } else {
            setCharacterStream(index, value);
        }
    }

    /**
     *  statement set string for character
     *
     * @stmt_number
     * @bind_value
     **/
    public void setCharacterStream(int index, String value) throws Exception {
        // Index 0 takes the next position, as in setInt. The length passed is the string's
        // character count.
        if("pstmt".equals(statement_type) || "ppstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            final StringReader large_value = new StringReader(value);
            pstmt.setCharacterStream(index, large_value, value.length());
        } else if("cstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            final StringReader large_value = new StringReader(value);
            cstmt.setCharacterStream(index, large_value, value.length());
        } else if("npstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            // Each statement gets its own StringReader, since reading consumes a reader.
            pstmt.setCharacterStream(index, new StringReader(value), value.length());
            pstmt2.setCharacterStream(index, new StringReader(value), value.length());
        }
        params.append(" ## "+index+":"+value+"\n");
    }
    
    /**
     *  register out parameter
     *
     * @stmt_number
     * @cursor_type
     **/
    public void registerOutParameter(int index, int value) throws Exception {
        // Only for statements from prepareCall. Index 0 still advances stmt_num, even on the -10
        // branch.
        if("cstmt".equals(statement_type)) {
            if(index == 0) { stmt_num++; index = stmt_num; }
            // This branch registers position 1 whatever the index and sets the flag. execute then
            // reads the result set from getObject(1).
            if(value == -10) { // cursor
                cstmt_cursor_flag = true;
                cstmt.registerOutParameter(1, -10);
            } else {
                cstmt.registerOutParameter(index, value);
            }
        }
    }
    
    /**
     *  write value to clob of first column in each row
     *
     * @param value  clob text
     **/
    public void setClob(String value) throws Exception {
        // Every remaining row of the current result has text written to the CLOB in its first
        // column, from its first position. A failure closes the writer and is thrown.
        if("pstmt".equals(statement_type) && rs != null) {
            Clob clob = null;
            Writer writer = null;
            while(rs.next()) {
                try {
                    clob = rs.getClob(1);
                    writer = clob.setCharacterStream(1);
                    writer.write(value);
                    writer.close();
                } catch(Exception e) {
                    if(writer != null) writer.close();
                    throw e;
                }
            }
        }
    }
    
    /**
     *  write file content to blob of first column in first row
     *
     * @param value  file path
     **/
    public void setBlob(String value) throws Exception {
        if("pstmt".equals(statement_type) && rs != null) {
            Blob blob = null;
            InputStream instream = null;
            OutputStream outstream = null;
            // Only the first row's BLOB in the first column is written, from its first position,
            // copied from the file in 65534-byte chunks. A missing file writes nothing, and an
            // error is thrown after the streams are closed.
            if(rs.next()) {
                try {
                    final File blobFile = new File(value);
                    if(blobFile != null && blobFile.exists()) {
                        instream = new FileInputStream(blobFile);
                        blob = rs.getBlob(1);
                        outstream = blob.setBinaryStream(1);
 			            final byte[] inBytes = new byte[65534];
 			            int numBytes = instream.read(inBytes);
 			            while (numBytes > 0) {
 				            outstream.write(inBytes, 0, numBytes);
                            numBytes = instream.read(inBytes);
                        }
			            outstream.flush();
			            outstream.close();
			            instream.close();
                    }
                } catch(Exception e) {
                    if(instream != null) instream.close();
                    if(outstream != null) outstream.close();
                    throw e;
                }
            }
        }
    }
    
    /**
     *  set page
     * 
     **/
    public void setPage(int page) throws Exception {
        // Zero or negative becomes 1. page_row keeps its value.
        if(page <= 0) page = 1;
        this.page = page;
    }
    
    /**
     *  set page and page row
     * 
     **/
    public void setPage(int page, int page_num) throws Exception {
        // Call before execute: the page binds and getDList read these values then.
        if(page <= 0) page = 1;
        this.page = page;
        
        // Only a positive value changes page_row, so setPage(3, 0) shows page 3 with the previous
        // page_row.
        if(page_num > 0) page_row = page_num;
    }
    
    /**
     *  get page
     * 
     **/
    public int getPage() { return page; }
    
    /**
     *  get page row
     * 
     **/
    public int getPageRow() { return page_row; }

    // --- get data ---
    /**
     *  statement get int
     *
     * @stmt_number
     **/
    public int getInt(int index) throws Exception {
        // After prepareCall this reads output parameter index from cstmt. Otherwise it reads that
        // column of the row the cursor is on. With neither it returns 0. The other index getters
        // follow the same rule.
        int value = 0;
        if("cstmt".equals(statement_type)) {
            if(cstmt != null) value = cstmt.getInt(index);
        } else {
            if(rs != null) value = rs.getInt(index);
        }
        return value;
    }
    
    /**
     *  statement get int
     *
     * @key field id
     * @return     data
     **/
    public int getInt(String key) throws Exception {
        // Reads from the cached row. getDData decides which row that is.
        return getDData().getInt(key); 
    }
    
    /**
     *  statement get long
     *
     * @stmt_number
     **/
    public long getLong(int index) throws Exception {
        long value = 0;
        if("cstmt".equals(statement_type)) {
            if(cstmt != null) value = cstmt.getLong(index);
        } else {
            if(rs != null) value = rs.getLong(index);
        }
        return value;
    }
    
    /**
     *  statement get long
     *
     * @key field id
     * @return     data
     **/
    public long getLong(String key) throws Exception {
        return getDData().getLong(key); 
    }
    
    /**
     *  statement get float
     *
     * @stmt_number
     **/
    public float getFloat(int index) throws Exception {
        float value = 0;
        if("cstmt".equals(statement_type)) {
            if(cstmt != null) value = cstmt.getFloat(index);
        } else {
            if(rs != null) value = rs.getFloat(index);
        }
        return value;
    }
    
    /**
     *  statement get float
     *
     * @key field id
     * @return     data
     **/
    public float getFloat(String key) throws Exception {
        return getDData().getFloat(key); 
    }
    
    /**
     *  statement get double
     *
     * @stmt_number
     **/
    public double getDouble(int index) throws Exception {
        double value = 0;
        if("cstmt".equals(statement_type)) {
            if(cstmt != null) value = cstmt.getDouble(index);
        } else {
            if(rs != null) value = rs.getDouble(index);
        }
        return value;
    }
    
    /**
     *  statement get double
     *
     * @key field id
     * @return     data
     **/
    public double getDouble(String key) throws Exception {
        return getDData().getDouble(key); 
    }

    /**
     *  statement get bool
     *
     * @stmt_number
     **/
    public boolean getBoolean(int index) throws Exception {
        boolean value = false;
        if("cstmt".equals(statement_type)) {
            if(cstmt != null) value = cstmt.getBoolean(index);
        } else {
            if(rs != null) value = rs.getBoolean(index);
        }
        return value;
    }
    
    /**
     *  statement get bool
     *
     * @key field id
     * @return     data
     **/
    public boolean getBoolean(String key) throws Exception {
        return getDData().getBoolean(key); 
    }

    /**
     *  statement get string
     *
     * @stmt_number
     **/
    public String getString(int index) throws Exception {
        // A SQL NULL comes back as null here, while "" is returned only when nothing is open.
        String value = "";
        if("cstmt".equals(statement_type)) {
            if(cstmt != null) value = cstmt.getString(index);
        } else {
            if(rs != null) value = rs.getString(index);
        }
        return value;
    }
    
    /**
     *  statement get string
     *
     * @key field id
     * @return     data
     **/
    public String getString(String key) throws Exception {
        return getDData().getString(key); 
    }

    /**
     *  check null string
     *
     * @key field id
     * @return     data
     **/
    public boolean nullString(String key) throws Exception {
        return getDData().nullString(key); 
    }

    /**
     *  data compare
     *
     * @key field id
     **/
    public boolean equals(String key, String value) throws Exception {
        // Compares the cached row's text for key with value. A null value gives false.
        if(getDData().getString(key).equals(value)) return true;
        return false;
    }

    /**
     *  get resultset
     *  data.getString("name");
     * 
     **/
    public DData getDData() throws Exception {
        try {
            // Reads the current row once: the row next() moved to or, when next() was not called,
            // the next row. getString(key), getInt(key), nullString and equals(key, value) each
            // call this, so they all read that one row until next() is called again. With no row,
            // an empty DData is returned.
            if(rs_data == null && rs != null && (next_row || rs.next())) {
                // Each row converted here adds one to fatch_count.
                rs_data = DataConvert.toConvert(rs);
                fatch_count++;
                next_row = false;
            }

            if(rs_data == null) rs_data = new DData();
        } catch(Exception e) {
            executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, log_query, log_params, e.getMessage());
            throw e;
        }
        return rs_data;
    }
    
    
    /**
     *  get db data list of all
     *  
     * 
     **/
    public DList getDList() throws Exception {
        // Converts every remaining row, so the cursor ends past the last one. A row already read
        // by getDData, or moved to by next but not yet read, is not in the list.
        DData data = null;
        final DList list = new DList();
        try {
            if(rs != null) {
                long total_row_count = 0;
                while(rs != null && rs.next()) {
                    data = DataConvert.toConvert(rs);
                    list.add(data);
                    total_row_count++;
                }
                // warn_row_count 0 turns the check off. With 500, a 501-row result logs a warning.
                if(warn_row_count != 0 && total_row_count > warn_row_count) {
                    PerformanceAgent.setDbWarning();
                    executeLog(2, "SERVICE TIME WARNING", CoreUtils.getTime(), program_name, CoreUtils.toString(0), query_key, query_name, log_query, "WARN_ROW_COUNT : "+CoreUtils.toString(total_row_count)+"\n\n"+log_params, "");
                }
                // Stamps the list with the current page and page_row, whether or not a page query
                // produced it.
                list.setPage(page, page_row);
                fatch_count = fatch_count + total_row_count;
            }
            return list;
        } catch(Exception e) {
            executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", query_key, query_name, log_query, log_params, e.getMessage());
            throw e;
        }
    }
    
    /**
     * DList to ArrayList
     */
    public ArrayList getDList(Object bean) throws Exception {
        // Reads all remaining rows, then converts them with ObjectUtils.DListToObject using bean.
        final DList list = getDList();
        return ObjectUtils.DListToObject(list, bean);
    }
    
    /**
     * DData to Object
     */
    public Object getDData(Object bean) throws Exception {
        // Reads the cached row and converts it with ObjectUtils.DDataToObject using bean.
        final DData data = getDData();
        return ObjectUtils.DDataToObject(data, bean);
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, ArrayList list) throws Exception {
        set(param, list, false);
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, ArrayList list, boolean decode) throws Exception {
        // Lowercased to match the names query() records. The list size must equal the defineArray
        // count: a count of 3 with a two-element list leaves the third ? without a value. With
        // decode, CoreUtils.toDecodeKey is applied to each element first.
        param = param.toLowerCase();
        for(int i=0; i<list.size(); i++) {
            // Elements are stored as name፨index, matching the names recorded by array expansion.
            if(decode) set(param+"፨"+i, CoreUtils.toDecodeKey(list.get(i)));
            else set(param+"፨"+i, list.get(i));
        }
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, Object[] list) throws Exception {
        set(param, list, false);
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, Object[] list, boolean decode) throws Exception {
        // Same naming and decode rule as the ArrayList form. Each element goes to set(String,
        // Object), so its runtime type picks the setter.
        param = param.toLowerCase();
        for(int i=0; i<list.length; i++) {
            if(decode) set(param+"፨"+i, CoreUtils.toDecodeKey(list[i]));
            else set(param+"፨"+i, list[i]);
        }
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, int[] list) throws Exception {
        // Each element goes through set(String, int), so it binds with setInt. The long, float and
        // double arrays below work the same way with their setters.
        param = param.toLowerCase();
        for(int i=0; i<list.length; i++) {
            set(param+"፨"+i, list[i]);
        }
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, long[] list) throws Exception {
        param = param.toLowerCase();
        for(int i=0; i<list.length; i++) {
            set(param+"፨"+i, list[i]);
        }
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, float[] list) throws Exception {
        param = param.toLowerCase();
        for(int i=0; i<list.length; i++) {
            set(param+"፨"+i, list[i]);
        }
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, double[] list) throws Exception {
        param = param.toLowerCase();
        for(int i=0; i<list.length; i++) {
            set(param+"፨"+i, list[i]);
        }
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, boolean[] list) throws Exception {
        // Each element is boxed as Boolean and so binds as the text "true" or "false".
        param = param.toLowerCase();
        for(int i=0; i<list.length; i++) {
            set(param+"፨"+i, list[i]);
        }
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, String[] list) throws Exception {
        set(param, list, false);
    }
    
    /**
     *  array set for statement
     */
    public void set(String param, String[] list, boolean decode) throws Exception {
        // Same naming and decode rule as the ArrayList form. Each element binds as a String, and
        // null elements bind as empty strings.
        param = param.toLowerCase();
        for(int i=0; i<list.length; i++) {
            if(decode) set(param+"፨"+i, CoreUtils.toDecodeKey(list[i]));
            else set(param+"፨"+i, list[i]);
        }
    }
}
