package org.zenterel.framework.core.hs;

import java.util.ArrayList;

import org.zenterel.framework.core.JConfig;

/**
 * <pre>
 * org.zenterel.framework.core.hs
 * File Name  : RealtimeLog.java<br>
 * Description: 관리 콘솔에서 사용하는 로그 전용 클래스
 * </pre>
 */
public class RealtimeLog {

	/** 서버 Error 로그 저장 객체 **/
	private static ArrayList app_err_list = new ArrayList();	
	/** Database Error 로그 저장 객체 **/
	private static ArrayList db_err_list = new ArrayList();	
	/** 요청 부하지정 로그 저장객체 **/
	private static ArrayList action_warn_list = new ArrayList();	
	/** Database 부하지정 로그 저장객체 **/
	private static ArrayList db_warn_list = new ArrayList();
	/** Database Trace 로그 저장객체 **/
	private static ArrayList db_trace_list = new ArrayList();
	/** 콘솔 log 저장 객체**/
	private static ArrayList console_list = new ArrayList();
	
	/** 로그의 최대 유지 개수. */
	private static int cash_cnt = JConfig.getInstance().getInt("REALTIMELOG.cache_max_cnt");
	
	/**
	 * <pre>
	 *  Method: Name : setAppErr(LogBean lcclass)
	 *        param: LogBean lcclass
	 *        return: none
	 *     Comment: application Error log 정보를 설정.
	 * </pre>
	 */
	public static synchronized void setAppErr(LogBean lcclass) {		
		// Every list keeps its newest entry at index 0 and at most cash_cnt entries. At capacity,
		// index cash_cnt-1 is dropped before inserting. For example, with cash_cnt 100 a full list
		// loses index 99 and stays at 100.
		if(app_err_list.size() >= cash_cnt) {
			app_err_list.remove(cash_cnt - 1);
		}
		app_err_list.add(0, lcclass);
	}
	
	
	/**
	 * <pre>
	 *  Method: Name : setDBErr(LogBean lcclass)
	 *        param: LogBean lcclass
	 *        return: none
	 *     Comment: DB Error log 정보를 설정.
	 * </pre> 
	 */
	public static synchronized void setDBErr(LogBean lcclass) {		
		// This uses the same bounded newest-first rule as setAppErr.
		if(db_err_list.size() >= cash_cnt) {
			db_err_list.remove(cash_cnt - 1);
		}
		db_err_list.add(0, lcclass);
	}
	
	/**
	 * <pre>
	 *  Method: Name : setActionWarn(LogBean lcclass)
	 *        param: LogBean lcclass
	 *        return: none
	 *     Comment: application Warning log 정보를 설정.
	 * </pre>
	 */
	public static synchronized void setActionWarn(LogBean lcclass) {		
		// This uses the same bounded newest-first rule as setAppErr.
		if(action_warn_list.size() >= cash_cnt) {
			action_warn_list.remove(cash_cnt - 1);
		}
		action_warn_list.add(0, lcclass);
	}	
	
	/**
	 * <pre>
	 *  Method: Name : setDBWarn(LogBean lcclass)
	 *        param: LogBean lcclass
	 *        return: none
	 *     Comment: DB Warning log 정보를 설정.
	 * </pre>
	 */
	public static synchronized void setDBWarn(LogBean lcclass) {		
		// This uses the same bounded newest-first rule as setAppErr.
		if(db_warn_list.size() >= cash_cnt) {
			db_warn_list.remove(cash_cnt - 1);
		}
		db_warn_list.add(0, lcclass);
	}	
		
   /**
	 * <pre>
	 *  Method: Name : setDBTrace(LogBean lcclass)
	 *        param: LogBean lcclass
	 *        return: none
	 *     Comment: DB Trace log 정보를 설정.
	 * </pre>
	 */
	public static synchronized void setDBTrace(LogBean lcclass) {		
		// This uses the same bounded newest-first rule as setAppErr.
		if(db_trace_list.size() >= cash_cnt) {
			db_trace_list.remove(cash_cnt - 1);
		}
		db_trace_list.add(0, lcclass);
	}
	
	/**
	 * <pre>
	 *  Method: Name : setConsole(String str)
	 *        param: String str
	 *        return: none
	 *     Comment: Console log 정보를 설정.
	 * </pre>
	 */
	public static synchronized void setConsole(String str) {	
		// This uses the same bounded newest-first rule, holding plain strings instead of LogBean.
		if(console_list.size() >= cash_cnt) {
			console_list.remove(cash_cnt - 1);
		}
		console_list.add(0, str);	
	}
	
	/**
	 * <pre>
	 *  Method: Name : getAppErr()
	 *        param: none
	 *        return: ArrayList
	 *     Comment: Application Error 정보 가져오기.
	 * </pre> 
	 */
	public static synchronized ArrayList getAppErr() {
		// A copy is returned, so later set and clear calls do not change what the caller holds.
		return new ArrayList(app_err_list);		
	}
	
	/**
	 * <pre>
	 *  Method: Name : getDBErr()
	 *        param: none
	 *        return: ArrayList
	 *     Comment: DB Error 정보 가져오기.
	 * </pre> 
	 */
	public static synchronized ArrayList getDBErr() {	
		return new ArrayList(db_err_list);	
	}
	
	/**
	 * <pre>
	 *  Method: Name : getActionWarn()
	 *        param: none
	 *        return: ArrayList
	 *     Comment: application Warning 정보 가져오기.
	 * </pre> 
	 */
	public static synchronized ArrayList getActionWarn() {		
        return new ArrayList(action_warn_list);		
	}
	
	/**
	 * <pre>
	 *  Method: Name : getDBWarn()
	 *        param: none
	 *        return: ArrayList
	 *     Comment: application DB Warning 정보 가져오기.
	 * </pre>  
	 */
	public static synchronized ArrayList getDBWarn() {		
        return new ArrayList(db_warn_list);		
	}
	
	/**
	 * <pre>
	 *  Method: Name : getDBTrace()
	 *        param: none
	 *        return: ArrayList
	 *     Comment: application DB Trace 정보 가져오기.
	 * </pre> 
	 */
	public static synchronized ArrayList getDBTrace() {		
        return new ArrayList(db_trace_list);		
	}
	
	/**
	 * <pre>
	 *  Method: Name : getConsole()
	 *        param: none
	 *        return: ArrayList
	 *     Comment: Console log정보를  가져오기.
	 * </pre>  
	 */
	public static synchronized ArrayList getConsole() {		
        return new ArrayList(console_list);		
	}

	/**
	 * <pre>
	 *  Method: Name : setAppErrClear()
	 *        param: none
	 *        return: none
	 *     Comment: Error 카운트를 초기화하고 Application Error 정보 모두를 삭제한다.
	 * </pre>  
	 */
	public static synchronized void setAppErrClear() {
		// The counter is reset before the list is cleared. PerformanceManager.getValue then sees
		// the lower reading and reports it whole instead of a delta.
		PerformanceAgent.setErrorInit();
		app_err_list.clear();
	}
	
	/**
	 * <pre>
	 *  Method: Name : setDBErrClear()
	 *        param: none
	 *        return: none
	 *     Comment: DB Error 정보 모두를 삭제한다.
	 * </pre>  
	 */
	public static synchronized void setDBErrClear() {
		// Only the list is cleared here; no counter is reset, unlike the application error clear.
		db_err_list.clear();		
	}
	
	/**
	 * <pre>
	 *  Method: Name : setActionWarnClear()
	 *        param: none
	 *        return: none
	 *     Comment: Warning 카운트를 초기화하고 application Warning 정보 모두를 삭제한다.
	 * </pre>  
	 */
	public static synchronized void setActionWarnClear() {
		// After this reset, the next collection reports the raw warning count, because getValue
		// treats a drop as a reset.
		PerformanceAgent.setActionWarningInit();
		action_warn_list.clear();
	}
	
	/**
	 * <pre>
	 *  Method: Name : setDBWarnClear()
	 *        param: none
	 *        return: none
	 *     Comment: DB Warning 카운트를 초기화하고 application DB Warning 정보 모두를 삭제한다.
	 * </pre>  
	 */
	public static synchronized void setDBWarnClear() {
		// After this reset, the next collection reports the raw DB warning count, because getValue
		// treats a drop as a reset.
		PerformanceAgent.setDbWarningInit();
		db_warn_list.clear();
	}
	
	/**
	 * <pre>
	 *  Method: Name : setDBTraceClear()
	 *        param: none
	 *        return: none
	 *     Comment: application DB Trace 정보 모두를 삭제한다.
	 * </pre>  
	 */
	public static synchronized void setDBTraceClear() {
		db_trace_list.clear();
	}	
	
	/**
	 * <pre>
	 *  Method: Name : setConsoleClear()
	 *        param: none
	 *        return: none
	 *     Comment: application Console log 정보 모두를 삭제한다.
	 * </pre>  
	 */
	public static synchronized void setConsoleClear() {
		console_list.clear();
	}
}
