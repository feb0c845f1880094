package org.zenterel.framework.core;

import java.util.ArrayList;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.EData;
import org.zenterel.framework.core.hs.LogBean;
import org.zenterel.framework.core.hs.LogManager;
import org.zenterel.framework.core.hs.LoggingManager;
import org.zenterel.framework.core.hs.RealtimeLog;
import org.zenterel.framework.core.hs.TrackingThread;
import org.zenterel.framework.core.hs.UserBean;
import org.zenterel.framework.web.ZenteRelUser;

/**
 * 로그 출력
 */
public class JLog {

	/**
	 * Utility class with only static members. Every public logging method catches all exceptions
	 * so that logging never fails the caller. Only setLoggingData declares throws.
	 */
	private JLog() {
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// TEST
	// ///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(boolean value) {
		try {
			// Each primitive and Object overload converts with CoreUtils.toString and then takes
			// the String path. If the conversion throws, nothing is logged.
			test(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(int value) {
		try {
			test(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(long value) {
		try {
			test(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(float value) {
		try {
			test(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(double value) {
		try {
			test(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(Object value) {
		try {
			test(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(EData edata) {
		// A null edata throws inside the try, so the call logs nothing.
		try {
			StringBuilder value = new StringBuilder();
			value.append(edata.toString());
			test(value.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * 테스트용으로 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method test
	 * @param value
	 */
	public static void test(String value) {
		try {
			// A null value logs nothing. An empty string still goes through every step below.
			if (value != null) {
				// 실시간 Monitor에 Log 전달
				JLog.realtime(value);

				// The realtime step above runs before any flag is read, so it is gated only by
				// JLOG.realtime_log and not by the test flags.
				JConfig conf = JConfig.getInstance();
				// 콘솔에 test 로그 출력 여부 확인
				if (conf.getBoolean("JLOG.test_log"))
					JLog.console(value);
				// 파일에 test 로그 기록여부 확인
				if (conf.getBoolean("JLOG.test_file_log")) {
					// 로그파일 캐시 설정
					if (ApplicationMaster.is_logging && conf.getBoolean("LOGFILE.cache")) {
						try {
							LoggingManager loggingManager = LoggingManager.getInstance();
							// The "01" prefix must match the test branch in setLoggingData. With
							// the cache on, the file write happens only when the queue is flushed
							// through that method.
							loggingManager.setLoggingDataPush(new String[] { "01" + value });
						} catch (Exception e) {
							// If the queue push fails, the entry is written directly so it is not
							// lost.
							LogManager.getInstance().test(value);
						}
					} else {
						LogManager.getInstance().test(value);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// INFO
	// ///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param value
	 */
	public static void info(boolean value) {
		try {
			info(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param value
	 */
	public static void info(int value) {
		try {
			info(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param value
	 */
	public static void info(long value) {
		try {
			info(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param value
	 */
	public static void info(float value) {
		try {
			info(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param value
	 */
	public static void info(double value) {
		try {
			info(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param value
	 */
	public static void info(Object value) {
		try {
			info(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param edata
	 */
	public static void info(EData edata) {
		try {
			StringBuilder value = new StringBuilder();

			// Types are matched by exact string. For any other type, value stays empty and
			// info("") still reaches realtime and console.
			if (edata.equals("zenterel_log_type", "DB LOG")) {
				// Watchdog.apm : Database 사용시간
				// $apm_key는 타임스템프+type+랜덤문자열
				String apm_key = "";
				// When the caller supplies no key, one is built from a 14-digit timestamp, the
				// 5-character tag and 10 random characters, 29 characters in all.
				if (!edata.nullString("zenterel_log_key")) {
					apm_key = edata.getString("zenterel_log_key");
				} else {
					apm_key = CoreUtils.getTime("yyyyMMddHHmmss") + "DBWRN" + CoreUtils.getRandomString(10);
				}
				String apm_server = ApplicationMaster.getServicename();
				String apm_type = edata.getString("zenterel_log_type");
				String apm_time = edata.getString("zenterel_log_time");
				String apm_program = edata.getString("zenterel_log_program");
				String apm_elapsed = edata.getString("zenterel_log_elapsed");
				String apm_query_key = edata.getString("zenterel_log_query_key");
				String apm_query_name = edata.getString("zenterel_log_query_name");
				String apm_query_params = edata.getString("zenterel_log_query_params");
				String apm_query = edata.getString("zenterel_log_query");
				String client_ip = "";
				// The IP stays "" when the thread has no tracking data or no client IP.
				if ((TrackingThread.getTracking() != null) && (TrackingThread.getTracking().client_ip != null)) {
					client_ip = TrackingThread.getTracking().client_ip;
				}
				String apm_use_ip = client_ip;
				String apm_map = "";
				UserBean user = ZenteRelUser.getUser();
				// apm_map is filled only for a logged-in user. Otherwise the map field stays "".
				if (user.isLogin) {
					apm_map = "client:" + user.client + " no:" + user.u_no + " id:" + user.id;
				}

				// DB LOG feeds only the realtime monitor and the info log. It is never pushed to
				// the watchdog queue.
				LogBean logBean = new LogBean();
				logBean.apm_key = apm_key;
				logBean.apm_server = apm_server;
				logBean.apm_type = apm_type;
				logBean.apm_time = apm_time;
				logBean.apm_program = apm_program;
				logBean.apm_elapsed = apm_elapsed;
				logBean.apm_query_key = apm_query_key;
				logBean.apm_query_name = apm_query_name;
				logBean.apm_query_params = apm_query_params;
				logBean.apm_query = apm_query;
				logBean.apm_use_ip = apm_use_ip;
				logBean.apm_map = apm_map;

				// set realtime monitoring
				RealtimeLog.setDBTrace(logBean);

				value.append("\n\u318dDATABASE"
						+ "\n::TIME : " + edata.getString("zenterel_log_time")
						+ "\n::PROGRAM : " + edata.getString("zenterel_log_program")
						+ "\n::ELAPSED : " + edata.getString("zenterel_log_elapsed") + " ms"
						+ "\n::QUERY : " + edata.getString("zenterel_log_query_name")
						+ "\n--::PARAMS\n" + edata.getString("zenterel_log_query_params")
						+ "\n--::QUERY\n" + edata.getString("zenterel_log_query"));
			} else if (edata.equals("zenterel_log_type", "REQUEST LOG")) {
				String client_ip = "";
				if ((TrackingThread.getTracking() != null) && (TrackingThread.getTracking().client_ip != null)) {
					client_ip = TrackingThread.getTracking().client_ip;
				}
				String apm_use_ip = client_ip;

				value.append("\n\u318dREQUEST"
						+ "\n::TIME : " + edata.getString("zenterel_log_time"));
				// The IP line is left out entirely when no client IP is known.
				if ((apm_use_ip != null)
						&& (!"".equals(apm_use_ip))) {
					value.append("\n::IP : " + apm_use_ip);
				}
				value.append("\n::SESSION_ID : " + edata.getString("zenterel_log_jsessionid")
						+ "\n::URL : " + edata.getString("zenterel_log_url"));
			} else if (edata.equals("zenterel_log_type", "DEBUG LOG")) {
				value.append("\n\u318dDEBUG"
						+ " - " + edata.getString("zenterel_log_time")
						+ "\n::PROGRAM : " + edata.getString("zenterel_log_program")
						+ "." + edata.getString("zenterel_log_method")
						+ " [" + edata.getString("zenterel_log_line") + " line]");
				// The COMMENT line appears only when zenterel_log_comment is set.
				if (!edata.nullString("zenterel_log_comment")) {
					value.append("\n::COMMENT : " + edata.getString("zenterel_log_comment"));
				}
			}

			// Goes through info(String) so the JLOG.info_* flags and the cache setting apply to
			// typed entries as well.
			JLog.info(value.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method info
	 * @param value
	 */
	public static void info(String value) {
		try {
			if (value != null) {
				// 실시간 Monitor에 Log 전달
				JLog.realtime(value);

				JConfig conf = JConfig.getInstance();
				// 콘솔에 info 로그 출력 여부 확인
				if (conf.getBoolean("JLOG.info_log"))
					JLog.console(value);
				// 파일에 info 로그 기록여부 확인
				if (conf.getBoolean("JLOG.info_file_log")) {
					// 로그파일 캐시 설정
					if (ApplicationMaster.is_logging && conf.getBoolean("LOGFILE.cache")) {
						try {
							LoggingManager loggingManager = LoggingManager.getInstance();
							// The "02" prefix must match the info branch in setLoggingData.
							loggingManager.setLoggingDataPush(new String[] { "02" + value });
						} catch (Exception e) {
							LogManager.getInstance().info(value);
						}
					} else {
						LogManager.getInstance().info(value);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// WARNING
	// ///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param value
	 */
	public static void warn(boolean value) {
		try {
			warn(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param value
	 */
	public static void warn(int value) {
		try {
			warn(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param value
	 */
	public static void warn(long value) {
		try {
			warn(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param value
	 */
	public static void warn(float value) {
		try {
			warn(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param value
	 */
	public static void warn(double value) {
		try {
			warn(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param value
	 */
	public static void warn(Object value) {
		try {
			warn(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param edata
	 */
	public static void warn(EData edata) {
		try {
			StringBuilder value = new StringBuilder();
			StringBuilder apm_value = new StringBuilder();

			// For an unmatched type, both builders stay empty. apm("") then queues a bare "05",
			// which setLoggingData drops, and warn("") still reaches realtime and console.
			if (edata.equals("zenterel_log_type", "ACTION TIME WARNING")) {
				// Event.watchdog.apm : Action 사용시간 Warning
				// $apm_key는 타임스템프+type+랜덤문자열
				String apm_key = "";
				if (!edata.nullString("zenterel_log_key")) {
					apm_key = edata.getString("zenterel_log_key");
				} else {
					// Same key layout as the DB LOG key, with the ATWRN tag.
					apm_key = CoreUtils.getTime("yyyyMMddHHmmss") + "ATWRN" + CoreUtils.getRandomString(10);
				}
				String apm_server = ApplicationMaster.getServicename();
				String apm_type = edata.getString("zenterel_log_type");
				String apm_time = edata.getString("zenterel_log_time");
				String apm_url = edata.getString("zenterel_log_url");
				String apm_program = edata.getString("zenterel_log_program");
				String apm_domethod = edata.getString("zenterel_log_domethod");
				String apm_elapsed = edata.getString("zenterel_log_elapsed");
				String apm_query_key = edata.getString("zenterel_log_query_key");
				String client_ip = "";
				if ((TrackingThread.getTracking() != null) && (TrackingThread.getTracking().client_ip != null)) {
					client_ip = TrackingThread.getTracking().client_ip;
				}
				String apm_use_ip = client_ip;
				String apm_map = "";
				UserBean user = ZenteRelUser.getUser();
				if (user.isLogin) {
					apm_map = "client:" + user.client + " no:" + user.u_no + " id:" + user.id;
				}

				LogBean logBean = new LogBean();
				logBean.apm_key = apm_key;
				logBean.apm_server = apm_server;
				logBean.apm_type = apm_type;
				logBean.apm_time = apm_time;
				logBean.apm_url = apm_url;
				logBean.apm_program = apm_program;
				logBean.apm_query_key = apm_query_key;
				logBean.apm_domethod = apm_domethod;
				logBean.apm_elapsed = apm_elapsed;
				logBean.apm_use_ip = apm_use_ip;
				logBean.apm_map = apm_map;

				// set realtime monitoring
				RealtimeLog.setActionWarn(logBean);

				// watchdog.apm values
				apm_value.append("<JSK>\n");
				// The tag set differs by type. Action warnings carry URL and domethod (JSKH,
				// JSKJ), while service warnings carry query name, params and text (JSKN, JSKO,
				// JSKR).
				apm_value.append("<JSKA>" + apm_key + "</JSKA>\n");
				apm_value.append("<JSKC>" + apm_server + "</JSKC>\n");
				apm_value.append("<JSKE>" + apm_type + "</JSKE>\n");
				apm_value.append("<JSKG>" + apm_time + "</JSKG>\n");
				apm_value.append("<JSKH>" + apm_url + "</JSKH>\n");
				apm_value.append("<JSKI>" + apm_program + "</JSKI>\n");
				apm_value.append("<JSKJ>" + apm_domethod + "</JSKJ>\n");
				apm_value.append("<JSKK>" + apm_use_ip + "</JSKK>\n");
				apm_value.append("<JSKL>" + apm_elapsed + "</JSKL>\n");
				apm_value.append("<JSKM>" + apm_query_key + "</JSKM>\n");
				apm_value.append("<JSKMAP>" + apm_map + "</JSKMAP>\n");
				apm_value.append("</JSK>\n");

				// level warn message
				if ((apm_url != null) && (!"".equals(apm_url))) {
					// Reassigned only after apm_value is built, so the JSKH tag keeps the raw URL.
					// When the URL is empty, no URL line is written and PROGRAM follows the blank
					// line after TIME.
					apm_url = "::URL : " + apm_url + "\n";
				}
				value.append("\n\u318d" + apm_type
						+ "\n::TIME : " + apm_time
						+ "\n" + apm_url
						+ "::PROGRAM : " + apm_program
						+ "\n::DOMETHOD : " + apm_domethod
						+ "\n::IP : " + apm_use_ip
						+ "\n::ELAPSED : " + apm_elapsed + " ms");
			} else if (edata.equals("zenterel_log_type", "SERVICE TIME WARNING")) {
				// Event.watchdog.apm : Service 사용시간 Warning
				// $apm_key는 타임스템프+type+랜덤문자열
				String apm_key = "";
				if (!edata.nullString("zenterel_log_key")) {
					apm_key = edata.getString("zenterel_log_key");
				} else {
					apm_key = CoreUtils.getTime("yyyyMMddHHmmss") + "DBWRN" + CoreUtils.getRandomString(10);
				}
				String apm_server = ApplicationMaster.getServicename();
				String apm_type = edata.getString("zenterel_log_type");
				String apm_time = edata.getString("zenterel_log_time");
				String apm_program = edata.getString("zenterel_log_program");
				String apm_elapsed = edata.getString("zenterel_log_elapsed");
				String apm_query_key = edata.getString("zenterel_log_query_key");
				String apm_query_name = edata.getString("zenterel_log_query_name");
				String apm_query_params = edata.getString("zenterel_log_query_params");
				String apm_query = edata.getString("zenterel_log_query");
				String client_ip = "";
				if ((TrackingThread.getTracking() != null) && (TrackingThread.getTracking().client_ip != null)) {
					client_ip = TrackingThread.getTracking().client_ip;
				}
				String apm_use_ip = client_ip;
				String apm_map = "";
				UserBean user = ZenteRelUser.getUser();
				if (user.isLogin) {
					apm_map = "client:" + user.client + " no:" + user.u_no + " id:" + user.id;
				}

				// Service warnings are sent to the realtime monitor through setDBWarn, unlike
				// action warnings, which use setActionWarn.
				LogBean logBean = new LogBean();
				logBean.apm_key = apm_key;
				logBean.apm_server = apm_server;
				logBean.apm_type = apm_type;
				logBean.apm_time = apm_time;
				logBean.apm_program = apm_program;
				logBean.apm_elapsed = apm_elapsed;
				logBean.apm_query_key = apm_query_key;
				logBean.apm_query_name = apm_query_name;
				logBean.apm_query_params = apm_query_params;
				logBean.apm_query = apm_query;
				logBean.apm_use_ip = apm_use_ip;
				logBean.apm_map = apm_map;

				// set realtime monitoring
				RealtimeLog.setDBWarn(logBean);

				// watchdog.apm values
				apm_value.append("<JSK>\n");
				apm_value.append("<JSKA>" + apm_key + "</JSKA>\n");
				apm_value.append("<JSKC>" + apm_server + "</JSKC>\n");
				apm_value.append("<JSKE>" + apm_type + "</JSKE>\n");
				apm_value.append("<JSKG>" + apm_time + "</JSKG>\n");
				apm_value.append("<JSKI>" + apm_program + "</JSKI>\n");
				apm_value.append("<JSKK>" + apm_use_ip + "</JSKK>\n");
				apm_value.append("<JSKL>" + apm_elapsed + "</JSKL>\n");
				apm_value.append("<JSKM>" + apm_query_key + "</JSKM>\n");
				apm_value.append("<JSKN>" + apm_query_name + "</JSKN>\n");
				apm_value.append("<JSKO>" + apm_query_params + "</JSKO>\n");
				apm_value.append("<JSKR>" + apm_query + "</JSKR>\n");
				apm_value.append("<JSKMAP>" + apm_map + "</JSKMAP>\n");
				apm_value.append("</JSK>\n");

				// level warn message
				value.append("\n\u318d" + apm_type
						+ "\n::TIME : " + apm_time
						+ "\n::PROGRAM : " + apm_program
						+ "\n::ELAPSED : " + apm_elapsed + " ms"
						+ "\n::QUERY : " + apm_query_key + " " + apm_query_name
						+ "\n--::PARAMS\n" + apm_query_params
						+ "\n--::QUERY\n" + apm_query);
			}

			// watchdog.apm 전송
			JLog.apm(apm_value.toString());
			// Warn level message 전송
			JLog.warn(value.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * 주의 상태 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method warn
	 * @param value
	 */
	public static void warn(String value) {
		try {
			if (value != null) {
				// 실시간 Monitor에 Log 전달
				JLog.realtime(value);

				JConfig conf = JConfig.getInstance();
				// 콘솔에 warn 로그 출력 여부 확인
				if (conf.getBoolean("JLOG.warn_log"))
					JLog.console(value);
				// 파일에 warn 로그 기록여부 확인
				if (conf.getBoolean("JLOG.warn_file_log")) {
					// 로그파일 캐시 설정
					if (ApplicationMaster.is_logging && conf.getBoolean("LOGFILE.cache")) {
						try {
							LoggingManager loggingManager = LoggingManager.getInstance();
							// The "03" prefix must match the warn branch in setLoggingData.
							loggingManager.setLoggingDataPush(new String[] { "03" + value });
						} catch (Exception e) {
							LogManager.getInstance().warn(value);
						}
					} else {
						LogManager.getInstance().warn(value);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// ERROR
	// ///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param value
	 */
	public static void err(boolean value) {
		try {
			err(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param value
	 */
	public static void err(int value) {
		try {
			err(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param value
	 */
	public static void err(long value) {
		try {
			err(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param value
	 */
	public static void err(float value) {
		try {
			err(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param value
	 */
	public static void err(double value) {
		try {
			err(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param value
	 */
	public static void err(Object value) {
		try {
			err(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param edata
	 */
	public static void err(EData edata) {
		try {
			StringBuilder value = new StringBuilder();
			StringBuilder apm_value = new StringBuilder();

			// Same flow as warn(EData): unmatched types send an empty apm entry and an empty err
			// message.
			if (edata.equals("zenterel_log_type", "APPLICATION ERROR")) {
				// watchdog.apm 예외데이터
				// $apm_key는 타임스템프+type+랜덤문자열
				String apm_key = "";
				if (!edata.nullString("zenterel_log_key")) {
					apm_key = edata.getString("zenterel_log_key");
				} else {
					// Same key layout as the DB LOG key, with the ESERR tag.
					apm_key = CoreUtils.getTime("yyyyMMddHHmmss") + "ESERR" + CoreUtils.getRandomString(10);
				}
				String apm_server = ApplicationMaster.getServicename();
				String apm_type = edata.getString("zenterel_log_type");
				String apm_time = edata.getString("zenterel_log_time");
				String apm_msg = edata.getString("zenterel_log_msg");
				String apm_class = edata.getString("zenterel_log_class");
				String apm_file = edata.getString("zenterel_log_file");
				String apm_content = edata.getString("zenterel_log_content");
				// Application error인 경우 $apm_query_key는 에러 발생시, 현재 실행중인 쿼리 키
				String apm_query_key = edata.getString("zenterel_log_query_key");
				String client_ip = "";
				if ((TrackingThread.getTracking() != null) && (TrackingThread.getTracking().client_ip != null)) {
					client_ip = TrackingThread.getTracking().client_ip;
				}
				String apm_use_ip = client_ip;
				String apm_map = "";
				UserBean user = ZenteRelUser.getUser();
				if (user.isLogin) {
					apm_map = "client:" + user.client + " no:" + user.u_no + " id:" + user.id;
				}

				LogBean logBean = new LogBean();
				logBean.apm_key = apm_key;
				logBean.apm_server = apm_server;
				logBean.apm_type = apm_type;
				logBean.apm_time = apm_time;
				logBean.apm_msg = apm_msg;
				logBean.apm_class = apm_class;
				logBean.apm_file = apm_file;
				logBean.apm_content = apm_content;
				logBean.apm_query_key = apm_query_key;
				logBean.apm_use_ip = apm_use_ip;
				logBean.apm_map = apm_map;

				// set realtime monitoring
				RealtimeLog.setAppErr(logBean);

				// watchdog.apm values
				apm_value.append("<JSK>\n");
				apm_value.append("<JSKA>" + apm_key + "</JSKA>\n");
				apm_value.append("<JSKC>" + apm_server + "</JSKC>\n");
				apm_value.append("<JSKE>" + apm_type + "</JSKE>\n");
				apm_value.append("<JSKG>" + apm_time + "</JSKG>\n");
				apm_value.append("<JSKK>" + apm_use_ip + "</JSKK>\n");
				apm_value.append("<JSKM>" + apm_query_key + "</JSKM>\n");
				apm_value.append("<JSKS>" + apm_msg + "</JSKS>\n");
				apm_value.append("<JSKT>" + apm_class + "</JSKT>\n");
				apm_value.append("<JSKU>" + apm_file + "</JSKU>\n");
				apm_value.append("<JSKY>" + apm_content + "</JSKY>\n");
				apm_value.append("<JSKMAP>" + apm_map + "</JSKMAP>\n");
				apm_value.append("</JSK>\n");

				// level error message
				value.append("\n\u318d" + apm_type
						+ "\n::TIME : " + apm_time
						+ "\n::MESSAGE : " + apm_msg
						+ "\n::CLASS : " + apm_class
						+ "\n::FILE : " + apm_file);

				// The content is appended with no separator right after the FILE value. It also
				// goes to the watchdog as JSKY and to the realtime bean.
				if (!edata.nullString("zenterel_log_content")) {
					value.append(edata.getString("zenterel_log_content"));
				}
			} else if (edata.equals("zenterel_log_type", "SERVICE ERROR")) {
				// watchdog.apm Service 예외데이터
				// $apm_key는 타임스템프+type+랜덤문자열
				String apm_key = "";
				if (!edata.nullString("zenterel_log_key")) {
					apm_key = edata.getString("zenterel_log_key");
				} else {
					// Same key layout as the DB LOG key, with the DBERR tag.
					apm_key = CoreUtils.getTime("yyyyMMddHHmmss") + "DBERR" + CoreUtils.getRandomString(10);
				}
				String apm_server = ApplicationMaster.getServicename();
				String apm_type = edata.getString("zenterel_log_type");
				String apm_time = edata.getString("zenterel_log_time");
				String apm_msg = edata.getString("zenterel_log_msg");
				String apm_program = edata.getString("zenterel_log_program");
				String apm_query_key = edata.getString("zenterel_log_query_key");
				String apm_query_name = edata.getString("zenterel_log_query_name");
				String apm_query_params = edata.getString("zenterel_log_query_params");
				String apm_query = edata.getString("zenterel_log_query");
				String client_ip = "";
				if ((TrackingThread.getTracking() != null) && (TrackingThread.getTracking().client_ip != null)) {
					client_ip = TrackingThread.getTracking().client_ip;
				}
				String apm_use_ip = client_ip;
				String apm_map = "";
				UserBean user = ZenteRelUser.getUser();
				if (user.isLogin) {
					apm_map = "client:" + user.client + " no:" + user.u_no + " id:" + user.id;
				}

				LogBean logBean = new LogBean();
				logBean.apm_key = apm_key;
				logBean.apm_server = apm_server;
				logBean.apm_type = apm_type;
				logBean.apm_time = apm_time;
				logBean.apm_msg = apm_msg;
				logBean.apm_program = apm_program;
				logBean.apm_query_key = apm_query_key;
				logBean.apm_query_name = apm_query_name;
				logBean.apm_query_params = apm_query_params;
				logBean.apm_query = apm_query;
				logBean.apm_use_ip = apm_use_ip;
				logBean.apm_map = apm_map;

				// set realtime monitoring
				RealtimeLog.setDBErr(logBean);

				// watchdog.apm values
				apm_value.append("<JSK>\n");
				apm_value.append("<JSKA>" + apm_key + "</JSKA>\n");
				apm_value.append("<JSKC>" + apm_server + "</JSKC>\n");
				apm_value.append("<JSKE>" + apm_type + "</JSKE>\n");
				apm_value.append("<JSKG>" + apm_time + "</JSKG>\n");
				apm_value.append("<JSKI>" + apm_program + "</JSKI>\n");
				apm_value.append("<JSKK>" + apm_use_ip + "</JSKK>\n");
				apm_value.append("<JSKS>" + apm_msg + "</JSKS>\n");
				apm_value.append("<JSKM>" + apm_query_key + "</JSKM>\n");
				apm_value.append("<JSKN>" + apm_query_name + "</JSKN>\n");
				apm_value.append("<JSKO>" + apm_query_params + "</JSKO>\n");
				apm_value.append("<JSKR>" + apm_query + "</JSKR>\n");
				apm_value.append("<JSKMAP>" + apm_map + "</JSKMAP>\n");
				apm_value.append("</JSK>\n");

				// level error message
				value.append("\n\u318d" + apm_type
						+ "\n::TIME : " + apm_time
						+ "\n::PROGRAM : " + apm_program
						+ "\n::MESSAGE : " + apm_msg
						+ "\n::QUERY : " + apm_query_key + " " + apm_query_name
						+ "\n--::PARAMS\n" + apm_query_params + " "
						+ "\n--::QUERY\n" + apm_query);
			}

			// watchdog.apm 전송
			JLog.apm(apm_value.toString());
			// Error level message 전송
			JLog.err(value.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * 에러 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method err
	 * @param value
	 */
	public static void err(String value) {
		try {
			if (value != null) {
				// 실시간 Monitor에 Log 전달
				JLog.realtime(value);

				JConfig conf = JConfig.getInstance();
				// 콘솔에 err 로그 출력 여부 확인
				if (conf.getBoolean("JLOG.err_log"))
					JLog.console(value);
				// 파일에 err 로그 기록여부 확인
				if (conf.getBoolean("JLOG.err_file_log")) {
					// 로그파일 캐시 설정
					if (ApplicationMaster.is_logging && conf.getBoolean("LOGFILE.cache")) {
						try {
							LoggingManager loggingManager = LoggingManager.getInstance();
							// The "04" prefix must match the err branch in setLoggingData.
							loggingManager.setLoggingDataPush(new String[] { "04" + value });
						} catch (Exception e) {
							LogManager.getInstance().err(value);
						}
					} else {
						LogManager.getInstance().err(value);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// SYSTEM OUT LOG
	// ///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param value
	 */
	public static void sys(boolean value) {
		try {
			sys(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param value
	 */
	public static void sys(int value) {
		try {
			sys(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param value
	 */
	public static void sys(long value) {
		try {
			sys(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param value
	 */
	public static void sys(float value) {
		try {
			sys(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param value
	 */
	public static void sys(double value) {
		try {
			sys(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param value
	 */
	public static void sys(Object value) {
		try {
			sys(CoreUtils.toString(value));
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param edata
	 */
	public static void sys(EData edata) {
		try {
			StringBuilder value = new StringBuilder();

			value.append(edata.toString());

			// Goes through sys(String) so the JLOG.sys_* flags apply.
			JLog.sys(value.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔에 로그를 기록, 설정에 따라 콘솔에 출력, 파일에 기록, 실시간 모니터에 전송
	 * 
	 * @method sys
	 * @param value
	 */
	public static void sys(String value) {
		try {
			if (value != null) {
				// 실시간 Monitor에 Log 전달
				JLog.realtime(value);

				JConfig conf = JConfig.getInstance();
				// 콘솔에 sys 로그 출력 여부 확인
				if (conf.getBoolean("JLOG.sys_log")) {
					// Unlike the other levels, sys prints right away through CoreUtils.sysout
					// instead of console(). Its output is therefore never queued, even with
					// LOGFILE.cache on.
					CoreUtils.sysout(CoreUtils.reHtml(value));
				}
				// 파일에 sys 로그 기록여부 확인
				if (conf.getBoolean("JLOG.sys_file_log")) {
					// The sys file write always goes directly to LogManager. The log file cache is
					// not consulted here.
					LogManager.getInstance().sys(value);
				}
			}
		} catch (Exception e) {
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// OTHERLY
	// ///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Watchdog 로그 전송
	 * 
	 * @method apm
	 * @param value
	 */
	private static void apm(String value) {
		try {
			if (value != null) {
				// Watchdog data leaves only through the LoggingManager queue. The queue is used
				// whenever is_logging is set, regardless of LOGFILE.cache.
				if (ApplicationMaster.is_logging) {
					try {
						LoggingManager loggingManager = LoggingManager.getInstance();
						// The "05" prefix is routed to WatchDataBase.setDatabasePerformance by
						// setLoggingData. If the push fails, the entry is dropped, since there is
						// no direct fallback here.
						loggingManager.setLoggingDataPush(new String[] { "05" + value });
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Schedule log. It follows the same path as test, info, warn and err, with the JLOG.schedule_*
	 * flags and the "06" prefix.
	 */
	public static void schedule(String value) {
		try {
			if (value != null) {
				// realtime monitoring
				JLog.realtime(value);

				JConfig conf = JConfig.getInstance();
				// console log
				if (conf.getBoolean("JLOG.schedule_log"))
					JLog.console(value);
				// file log
				if (conf.getBoolean("JLOG.schedule_file_log")) {
					// log cache
					if (ApplicationMaster.is_logging && conf.getBoolean("LOGFILE.cache")) {
						try {
							LoggingManager loggingManager = LoggingManager.getInstance();
							loggingManager.setLoggingDataPush(new String[] { "06" + value });
						} catch (Exception e) {
							// Direct write used when the queue push fails, so the entry is kept.
							LogManager.getInstance().schedule(value);
						}
					} else {
						LogManager.getInstance().schedule(value);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Realtime Monitor에 전송하기 위해 RealtimeLog로 데이터 전송
	 * 
	 * @method realtime
	 * @param value
	 */
	private static void realtime(String value) {
		try {
			// 실시간 로그 설정 얻어옴
			JConfig conf = JConfig.getInstance();
			// Every level calls this first, so the monitor receives entries even when their
			// console and file flags are off. HTML is reworked with reHtml before sending.
			if (conf.getBoolean("JLOG.realtime_log")) {
				RealtimeLog.setConsole(CoreUtils.reHtml(value));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 콘솔로 출력, 로그파일 캐시 사용시 LoggingManager로 데이터 전송
	 * 
	 * @method console
	 * @param value
	 */
	private static void console(String value) {
		try {
			JConfig conf = JConfig.getInstance();
			// 로그파일 캐시 설정
			if (ApplicationMaster.is_logging && conf.getBoolean("LOGFILE.cache")) {
				try {
					LoggingManager loggingManager = LoggingManager.getInstance();
					loggingManager.setLoggingDataPush(new String[] { "99" + value });
				} catch (Exception e) {
					// Falls back to printing immediately if the queue push fails.
					CoreUtils.sysout(CoreUtils.reHtml(value));
				}
			} else {
				CoreUtils.sysout(CoreUtils.reHtml(value));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 캐시된 로그데이터 목록을 타입별로 파일에 기록하거나 Watchdog에 전송
	 * 
	 * @method setLoggingData
	 * @param list
	 */
	public static void setLoggingData(ArrayList list) throws Exception {
		// Flushes queued entries. Each entry is a 2-character type prefix followed by the payload.
		// A null list does nothing.
		if (list != null) {
			int count = list.size();
			for (int ii = 0; ii < count; ii++) {
				// A null element, or any exception from a writer, propagates out. The remaining
				// entries in the list are then not processed.
				String value = list.get(ii).toString();
				// 로그데이터 String 분석 타입구분 + 전송할 데이터
				if ((value != null) && (!"".equals(value)) && (value.length() > 2)) {
					// For example, "03slow query" splits into "03" (warn) and "slow query".
					String methodName = value.substring(0, 2);
					String methodValue = value.substring(2);
					if (methodName.equals("01")) {
						// 테스트로그 작성
						LogManager.getInstance().test(methodValue);
					} else if (methodName.equals("02")) {
						// 정보로그 작성
						LogManager.getInstance().info(methodValue);
					} else if (methodName.equals("03")) {
						// 주의로그 작성
						LogManager.getInstance().warn(methodValue);
					} else if (methodName.equals("04")) {
						// 에러로그 작성
						LogManager.getInstance().err(methodValue);
					} else if (methodName.equals("05")) {
						// Watchdog 로그 전송
						(new WatchDataBase()).setDatabasePerformance(methodValue);
					} else if (methodName.equals("06")) {
						// 스케쥴로그 작성
						LogManager.getInstance().schedule(methodValue);
					} else {
						// Any other prefix, including "99" from console(), is printed to standard
						// output after reHtml.
						System.out.println(CoreUtils.reHtml(methodValue));
					}
				}
			}
		}
	}
}
