/*
 * Filters and logs application throwables and 404 requests. The public err methods read the
 * ERROR.* settings from JConfig and pass them to the private worker. The worker skips
 * request-block messages and any message or class matching an ignore list. Otherwise it builds an
 * EData record holding the time, the message, the top stack frame, an optional full trace and
 * tracking keys, flags the performance agent and the current request, and writes the record
 * through JLog. err404 logs a decoded URL only when ERROR.404_log is on.
 */
package org.zenterel.framework.core;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.EData;
import org.zenterel.framework.core.hs.PerformanceAgent;
import org.zenterel.framework.core.hs.RequestThread;
import org.zenterel.framework.core.hs.TrackingMap;
import org.zenterel.framework.core.hs.TrackingSequence;
import org.zenterel.framework.core.hs.TrackingThread;

public class ErrorUtils {
	public static void err(Throwable exception) {
		err(exception,false);
	}
	
	/**
	 * Passing true makes the worker log nothing, because the filter below requires isAppErrorCheck
	 * to be false.
	 */
	public static void err(Throwable exception, boolean isAppErrorCheck) {

		//==== ERROR.CONFIG
		JConfig conf = JConfig.getInstance();
		err( isAppErrorCheck, exception,
				conf.getBoolean("ERROR.msg_full"),
				conf.getString("ERROR.msg_ignore"),
				conf.getString("ERROR.class_ignore"),
				conf.getBoolean("ERROR.print_stack_trace") );
	}

	private static void err(boolean isAppErrorCheck, Throwable exception, boolean full, String err_msg_ignore, String err_class_ignore, boolean print_stack_trace) {
		
		StackTraceElement[] err = exception.getStackTrace();
		if (err!=null && err.length>0) {
			// ERROR
			String err_cls = exception.getClass().toString();
			// Only an InvocationTargetException keeps a null message, and a null message then
			// fails the check below, so it is not logged.
			String err_msg = exception.getMessage();
			// err_msg 값이 null일때는 null 처리 또는 InvocationTargetException 일때 null 허용
			if ( err_msg==null && !"class java.lang.reflect.InvocationTargetException".equals( err_cls ) )	err_msg = "null";
			// err_msg & err_cls exception
			// - zenterel_request_block & zenterel_request_upload_block 이면 error 처리 안함
			if ( !isAppErrorCheck
					&& err_msg!=null
					&& !"zenterel_request_block".equals(err_msg)
					&& !"zenterel_request_upload_block".equals(err_msg) ) {
				
				String msg_ignore[], class_ignore[];
				boolean chk_flag = true; // check flag
				// ERROR.msg_ignore
				if (err_msg_ignore!=null && !"".equals(err_msg_ignore)) {
					// Entries are matched as substrings, so "Broken pipe;timeout" suppresses any
					// message containing either text. Empty segments such as those from ";;" are
					// skipped so they do not match everything.
					msg_ignore = err_msg_ignore.split(";");
					for (int i=0; i<msg_ignore.length; i++) {
						if (msg_ignore[i]!=null && !"".equals(msg_ignore[i])) {
							if (err_msg.indexOf(msg_ignore[i]) > -1) {
								chk_flag = false;
								break;
							}
						}
					}
				}
				// ERROR.class_ignore
				if (err_class_ignore!=null && !"".equals(err_class_ignore)) {
					class_ignore = err_class_ignore.split(";");
					for (int i=0; i<class_ignore.length; i++) {
						if (class_ignore[i]!=null && !"".equals(class_ignore[i])) {
							// The match runs against Class.toString(), which carries a "class "
							// prefix. For example, "IOException" matches "class
							// java.io.IOException".
							if (err_cls.indexOf(class_ignore[i]) > -1) {
								chk_flag = false;
								break;
							}
						}
					}
				}
				// output
				if (chk_flag) {
					
					// error
					PerformanceAgent.setError();
					
					// LOG
					StringBuilder contentlog = new StringBuilder();
					String log_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format( new Date() );
					//
					err_msg = err_msg + " ["+err_cls+"]";
					// EDATA SET
					EData edata = new EData();
					edata.set("zenterel_log_type", "APPLICATION ERROR");
					edata.set("zenterel_log_time", log_time);
					edata.set("zenterel_log_msg", err_msg);
					if (full) {
						for (int i=0; i<err.length; i++) {
							// Each frame yields one line, for example " [0] a.B.run :: B.java [42
							// line]".
							contentlog.append(" ["+i+"] "+err[i].getClassName());
							contentlog.append("."+err[i].getMethodName());
							contentlog.append(" :: "+err[i].getFileName());
							contentlog.append(" ["+err[i].getLineNumber());
							contentlog.append(" line]\n");
						}
						edata.set("zenterel_log_content", contentlog.toString());
					}
					
					// log class,file
					String e_class = err[0].getClassName()+"."+err[0].getMethodName();
					String e_file = err[0].getFileName()+" ["+err[0].getLineNumber()+" line]";
					edata.set("zenterel_log_class", e_class);
					edata.set("zenterel_log_file", e_file);
					// Failures in the sequence or tracking calls are swallowed, so the record is
					// still logged, possibly without the key fields.
					try {
						// zenterel_log_key - JD_ prefix
						String zenterel_log_key = TrackingSequence.getSequence("JD_");
						TrackingMap.capture("X", "T", err_msg, e_class, e_file);
						edata.set("zenterel_log_key", zenterel_log_key);
						String tracking_id = "";
						if ( TrackingThread.getTracking()!=null && TrackingThread.getTracking().tracking_id!=null )
							tracking_id = TrackingThread.getTracking().tracking_id;
						edata.set("zenterel_log_query_key", tracking_id);
						
					} catch (Exception e) {}
					// http log append
					RequestObject ro = RequestThread.getRequestObject();
					if (ro!=null) {
						ro.set("jskroot_error", err_msg);
					}
					JLog.err(edata);
					// exception print
					if (print_stack_trace) exception.printStackTrace();
					
					// clear the stack trace once logged
					StackTraceElement[] element = new StackTraceElement[0];
					// Emptying the trace makes a later call with the same throwable stop at the
					// length check, so it is logged only once.
					exception.setStackTrace(element);
				}
			}
		}
	}

	public static void err404(String url) {
		JConfig conf = JConfig.getInstance();
		if ( conf.getBoolean("ERROR.404_log") ) {
			if ( url!=null && !"".equals(url) ) {
				try {
					// If decoding fails, the URL is logged as received.
					url = URLDecoder.decode( url, "UTF-8" );	
				} catch (Exception e) {}
			} else {
				url = "";
			}
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format( new Date() );
			JLog.err( "\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + timestamp + "\u318DJSTARKFRAMEWORK 404 PAGE NOT FOUND ERROR : " + url );
		}
	}
	
	public static void err404() {
		err404("");
	}
}
