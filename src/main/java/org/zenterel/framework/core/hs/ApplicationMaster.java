/*
 * Holds the framework's process-wide state in static fields and fills it lazily through init. init
 * parses -Djstark.key=value JVM arguments into vmenv and derives the install home and application
 * name from the class path. It then records the pid, a random uid, the host IP and the hostname,
 * prints a startup summary, loads or creates the key file and picks the properties file path. Each
 * getter calls init while properties_file is still null, so the first getter call does all of this
 * work. initializeWeb and initializeContext then add web or standalone settings, and each call to
 * init reads or writes the revision file.
 */
package org.zenterel.framework.core.hs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import zenterel.framework.ZenteRelBase;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JLog;

/**
 * 프레임워크 작동 전반에 걸린 관리<br>
 * 프레임워크 작동에 필요한 전반적인 정보 관리<br>
 */
public class ApplicationMaster {
	
	/**
	 * 프레임워크 버전 설정부 
	 */
	public static String version = "202007200220";
	
	/**
	 * 프레임워크 혼자 작동시
	 */
	public static boolean initialize_context = false;
	
	/**
	 * 프레임워크 서버안에서 작동시
	 */
	public static boolean initialize_web = false;
	
	/**
	 * 프레임워크 작동 환경 설정 정보
	 */
	public static volatile String properties_file = null;
	
	/**
	 * 웹서버로 작동시 기본 추가 주소
	 */
	public static String jcontext = null;
	
	/**
	 * 현재 프로세서의 PID 정보
	 */
	public static String pid = "";
	
	/**
	 * 현재 프로세서의 UID 정보
	 */
	public static String uid = "";

	/**
	 * Set through setPort by initializeWeb, only while it is still null or empty, so the first
	 * port given is kept.
	 */
	public static String port = "";
	
	/**
	 * Local host address recorded by init; stays empty when the lookup throws.
	 */
	private static String ip = "";
	
	/**
	 * Taken from -Djstark.servicename; getServicename replaces an empty value with the IP.
	 */
	private static String servicename = "";
	
	public static String hostname = "";
	
	
	/**
	 * Maps each -Djstark. argument key, with the prefix stripped, to its value; an argument whose
	 * remainder does not split on '=' into exactly two parts is skipped, so a value containing '='
	 * is not stored.
	 */
	public static HashMap vmenv = new HashMap();
	
	/**
	 * Taken from -Djstark.env; a non-empty value selects zenterel.application.<env>.properties
	 * when that file is readable.
	 */
	private static String env = "";
	
	/**
	 * Parent directory of the application directory, derived by init from the class path unless
	 * -Djstark.zenterel_home overrides it.
	 */
	private static String zenterel_home = null;
	
	/**
	 * Name of the application directory, derived in init unless -Djstark.zenterel_name overrides
	 * it.
	 */
	private static String zenterel_name = null;
	
	/**
	 * Both paths point into <home>/<name>/WEB-INF/config/sun and are built only by init, so
	 * setRevision depends on init having run.
	 */
	private static String key_path = null;
	private static String rev_path = null;
	
	/**
	 * Timestamp in yyyyMMddHHmmss form, read from the rev file or written there when the file is
	 * absent.
	 */
	public static String zenterel_revision = "";
	
	/**
	 * Two 32-character random hex strings, kept on disk as first:second so every start reuses the
	 * same pair.
	 */
	private static String zenterel_first_key = "";
	private static String zenterel_second_key = "";
	
	/**
	 * 어플리케이션 퍼포먼스 모니터링 데몬 반복 주기 설정부 - 관리 인터벌 정보 : 5000ms
	 */
	public final static int apm_interval = 5000;
	
	/**
	 * 어플리케이션 퍼포먼스 모니터링 데몬 저장 기간 설정부 - 저장 기간 정보 : 10일 경과시 자동 삭제
	 */
	public static int apm_save_days = 10;
	
	/**
	 * 어플리케이션 SQL , API , EXCEPTION TRACKING 반복 주기 설정부 - 관리 인터벌 정보 : 1
	 */
	public final static int tracking_timeout = 1;
	
	/**
	 * 어플리케이션 SQL , API , EXCEPTION TRACKING 저장 기간 설정부 - 저장 기간 정보 : 10일 경과시 자동 삭제 <br>
	 */
	public static int tracking_save_days = 10;

	/**
	 * 어플리케이션 SQL , API , EXCEPTION TRACKING 현재 실행 상태 모니터링 - 현재 상태 정보 : true / false
	 */
	public static boolean is_tracking = false;

	/**
	 * 어플리케이션 REDIS 사용 여부 정보 : true / false
	 */
	public static boolean is_redis = false;
	
	/**
	 * 어플리케이션 퍼포먼스 모니터링 데몬 실행 상태 모니터링 - 현재 상태 정보 : true / false
	 */
	public static boolean is_performance = false;

	/**
	 * 어플리케이션 퍼포먼스 모니터링 데몬 시작 다음날 지정 수행 작업 수행 확인 정보
	 */
	public static String apm_change_date = "";
	/**
	 * 어플리케이션 퍼포먼스 모니터링 데몬 발동 횟수 저장
	 */
	public static int apm_count = 0;

	/**
	 * 어플리케이션 SCHEDULER 사용 여부 정보 : true / false
	 */
	public static boolean is_scheduler = false;

	/**
	 * SCHEDULER 실행 중 체크부 / 현재 수행 상태 확인 정보
	 */
	public static boolean is_running_scheduler = false;

	/**
	 * SCHEDULER 에서 사용하는 HASHTABLE 데이터 임시 저장
	 */
	public static Hashtable scheduler_data = new Hashtable();

	/**
	 * SCHEDULER 사용시 호스트
	 */
	public static String scheduler_host = "http://localhost:80";

	/**
	 * SCHEDULER 인터벌 정보
	 */
	public static int scheduler_interval = 30 * 1000;

	/**
	 * SCHEDULER 1시간 지난 후 데이터 삭제
	 */
	public static String scheduler_time = "";

	public static boolean boot = false;
	
	public static String tracking_change_date = "";
	
	
	
	// ------------------------------------------------------------------------
	// 웹서버용 프레임워크 ( jdcp ) 연결 커넥션 리턴을 위한 대기 시간
	// ------------------------------------------------------------------------
	public static final int jdcp_wait_close_sec = 60000;
	/**
	 * JDCP 커넥션 잔소리 카운트
	 */
	public static int jdcp_nag_count = 0;
	
	
	/**
	 * loging
	 */
	public static boolean is_logging = false;

	/**
	 * 시스템 강제 종료
	 */
	public static boolean shutdown = false;
	
	/**
	 * text => html 특성 자동 변환
	 */
	public static boolean to_html = false;
	
	/**
	 * 로그 출력 유무
	 */
	public static boolean print_log = true;
	
	
	public static ConcurrentHashMap properties_encode = new ConcurrentHashMap();
	
	/**
	 * 세션 타임아웃
	 */
	public static int session_timeout = 60 * 60;
	
	/**
	 * 어플리케이션 시작 시간 기록
	 */
	public static long application_started_time = 0L;
	
	/**
	 * 테스트 모드 여부
	 */
	public static boolean test_mode = false;
	
	/**
	 * Null until initializeWeb fills it with lower-cased entries from SERVER.domain, each mapped
	 * to "X".
	 */
	public static HashMap domains = null;
	
	/**
	 * Synchronized, and the main block runs only while properties_file is null and shutdown is
	 * false. A second thread waiting on the lock therefore finds properties_file set and goes
	 * straight to the revision step.
	 */
	public synchronized static void init() {
		
		if (properties_file == null && shutdown == false) {

			application_started_time = System.currentTimeMillis();
			
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			// Only arguments containing -Djstark. and '=' are used: for -Djstark.env=prod the
			// prefix is removed and vmenv maps env to prod.
			List inputArguments = runtimeMXBean.getInputArguments();
					
			if(inputArguments != null) {
				for(int i=0; i<inputArguments.size(); i++) {
					String ipstr = (String) inputArguments.get(i);
					if(ipstr.indexOf("-Djstark.") > -1 && ipstr.indexOf("=") > -1) {
						ipstr = ipstr.replace("-Djstark.", "");
						
						env = "";
						
						String ipstrs[] = ipstr.split("=");
						
						if(ipstrs.length == 2) {
							vmenv.put(ipstrs[0], ipstrs[1]);
						}
						
					}
				}
			}
			
			env = CoreUtils.toString(vmenv.get("env"));
			servicename = CoreUtils.toString(vmenv.get("servicename"));
			
			
			try {

				ZenteRelBase basepath = new ZenteRelBase();
				String path = basepath.getBasePath();
				
				// Cuts at the last /classes: /opt/app/myweb/WEB-INF/classes gives
				// /opt/app/myweb/WEB-INF. Without /classes the substring throws, and zenterel_home
				// stays null unless overridden below.
				path = path.substring(0, path.lastIndexOf( "/classes" ) );
				
				//OS 별 디코드
				try {
					// Turns percent escapes such as %20 in the class path back into characters; a
					// decode failure leaves the path unchanged.
					path = URLDecoder.decode(path, "UTF-8");
				}catch(Exception ignore) {}
				
				// Example: /opt/app/myweb/WEB-INF splits into "", opt, app, myweb, WEB-INF. The
				// loop joins indexes kns through length-3, giving /opt/app, and paths[length-2]
				// gives myweb.
				String[] paths = path.split("/");
				
				String jhome = "";
				
				int kns = 0;
				
				String separator = File.separator;
				
				// With a backslash separator the loop starts at index 1, so /C:/app/myweb/WEB-INF
				// gives C:/app as home.
				if(separator.equals("\\")) {
					kns = 1;
				}
				
				for(int i=kns; i<paths.length - 2; i++) {
					
					if(i == kns) {
						jhome += paths[i];
					}else {
						jhome += "/" + paths[i];
					}
					
				}
				
				zenterel_home = jhome;
				
				zenterel_name = paths[paths.length - 2];
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			
			// -Djstark.zenterel_home and -Djstark.zenterel_name override the derived values, even when
			// derivation failed.
			String env_home = CoreUtils.toString(vmenv.get("zenterel_home"));
			String env_name = CoreUtils.toString(vmenv.get("zenterel_name"));
			
			if(env_home != null && !"".equals(env_home)) {
				zenterel_home = env_home;
			}
			
			if(env_name != null && !"".equals(env_name)) {
				zenterel_name = env_name;
			}
			
			try {
				// The runtime name usually has the form pid@host, so the text before '@' is taken
				// as the PID.
				String pids = ManagementFactory.getRuntimeMXBean().getName();
				String pid[] = pids.split("@");
				ApplicationMaster.pid = pid[0];
				// Joins the two signed halves of a random UUID as decimal text, drops the minus
				// signs and keeps the first six digits. If anything in this block throws, the
				// fields that were not yet assigned keep their previous values.
				UUID uuid = UUID.randomUUID();
				String numericUUID = Long.toString(uuid.getMostSignificantBits()) + Long.toString(uuid.getLeastSignificantBits());
				numericUUID = numericUUID.replace("-", "");
				uid = numericUUID.substring(0, 6);
				ip = getServerIp();
				hostname = getServerHostname();
			}catch(Exception ignore) {}
			
			key_path = zenterel_home + File.separator + zenterel_name + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "sun" + File.separator + "zenterel_key.jsk";
			rev_path = zenterel_home + File.separator + zenterel_name + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "sun" + File.separator + "zenterel_rev.jsk";
			
			// Builds the startup summary from system properties, the derived home and name, env,
			// pid, uid and every vmenv entry.
			StringBuilder zenterel_info_message = new StringBuilder();
			
			Runtime rt = Runtime.getRuntime();

			long max = rt.maxMemory();
			
			zenterel_info_message.append("\n");
			zenterel_info_message.append("\n\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
			zenterel_info_message.append("\n\u00b7\u00b7\u25a0\u25a0\u00b7\u00b7\u25a0\u25a0\u00b7\u25a0\u25a0\u25a0\u00b7\u00b7\u25a0\u00b7\u00b7\u00b7\u25a0\u00b7\u00b7\u25a0\u00b7\u25a0\u00b7");
			
			zenterel_info_message.append("   ZENTEREL FRAMEWORK");
			
			zenterel_info_message.append("\n\u00b7\u00b7\u00b7\u25a0\u00b7\u25a0\u00b7\u00b7\u00b7\u00b7\u25a0\u00b7\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u25a0\u00b7\u00b7   ");

			zenterel_info_message.append("\n\u00b7\u00b7\u00b7\u25a0\u00b7\u25a0\u25a0\u00b7\u00b7\u00b7\u25a0\u00b7\u00b7\u25a0\u25a0\u25a0\u00b7\u25a0\u25a0\u00b7\u00b7\u25a0\u00b7\u00b7\u00b7   ver " + version);
			zenterel_info_message.append("\n\u00b7\u25a0\u00b7\u25a0\u00b7\u00b7\u00b7\u25a0\u00b7\u00b7\u25a0\u00b7\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u25a0\u00b7\u00b7   ");
			zenterel_info_message.append("\n\u00b7\u00b7\u25a0\u00b7\u00b7\u25a0\u25a0\u00b7\u00b7\u00b7\u25a0\u00b7\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7\u25a0\u00b7   http://framework.example");
			zenterel_info_message.append("\n\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
			zenterel_info_message.append("\n");
			zenterel_info_message.append("\n"+" · OS NAME : " + System.getProperty("os.name"));
			zenterel_info_message.append("\n"+" · OS VERSION : " + System.getProperty("os.version"));
			zenterel_info_message.append("\n"+" · OS ARCHITECTURE : " + System.getProperty("os.arch"));
			zenterel_info_message.append("\n"+" · HOST NAME : " + hostname);
			zenterel_info_message.append("\n"+" · HOST IP : " + ip);
			zenterel_info_message.append("\n"+" · USER HOME : " + System.getProperty("user.home"));
			zenterel_info_message.append("\n"+" · USER NAME : " + System.getProperty("user.name"));
			zenterel_info_message.append("\n"+" · USER DIRECTORY : " + System.getProperty("user.dir"));
			zenterel_info_message.append("\n"+" · JVM NAME : " + System.getProperty("java.vm.name"));
			zenterel_info_message.append("\n"+" · JVM VERSION : " + System.getProperty("java.version"));
			zenterel_info_message.append("\n"+" · JVM VENDOR : " + System.getProperty("java.vendor"));
			zenterel_info_message.append("\n"+" · JVM MEMORY : " + FileInfoUtils.convertFileSize(max) + " (" + CoreUtils.toComma(CoreUtils.toString(max)) + " bytes)");
			zenterel_info_message.append("\n"+" · ZENTEREL HOME : " + toConvertPath(zenterel_home));
			zenterel_info_message.append("\n"+" · ZENTEREL NAME : " + toConvertPath(zenterel_name));
			zenterel_info_message.append("\n"+" · ZENTEREL ENV : " + env);
			zenterel_info_message.append("\n"+" · FILE ENCODING : " + System.getProperty("file.encoding"));
			zenterel_info_message.append("\n"+" · PID : " + ApplicationMaster.pid);
			zenterel_info_message.append("\n"+" · UID : " + uid);
			zenterel_info_message.append("\n");
			zenterel_info_message.append("\n\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
			
			
			// The TreeMap orders the vmenv entries by key so the printed list is sorted.
			TreeMap treeMap = new TreeMap(vmenv);

			Iterator treeMapIter = treeMap.keySet().iterator();
			
		    String vmenv_key = "";
		    String vmenv_value = "";
			if(treeMapIter != null) {
				while(treeMapIter.hasNext()) {
					vmenv_key = (String) treeMapIter.next();
					vmenv_value = (String) vmenv.get(vmenv_key);
					zenterel_info_message.append("\n"+"   " + vmenv_key+ " = " + vmenv_value);
				}
			}
			
			zenterel_info_message.append("\n\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
			zenterel_info_message.append("\n");
			
			
			System.out.println(zenterel_info_message.toString());
			
			String config_path = "";
			
			// With env set, zenterel.application.<env>.properties is used only if it is readable.
			// Otherwise, and when env is empty, zenterel.application.properties is used.
			if( "".equals(env) ) {
				config_path = zenterel_home + File.separator + zenterel_name + File.separator + "WEB-INF" + File.separator + "/config/zenterel/framework/zenterel.application.properties";
			}else {
				config_path = zenterel_home + File.separator + zenterel_name + File.separator + "WEB-INF" + File.separator + "/config/zenterel/framework/zenterel.application."+env+".properties";
				File properties_file = new File(config_path);
				if(!properties_file.canRead()) {
					config_path = zenterel_home + File.separator + zenterel_name + File.separator + "WEB-INF" + File.separator + "/config/zenterel/framework/zenterel.application.properties";
				}
			}
			
			// An existing key file is read and split on ':'. If the file is missing, two new keys
			// are generated and written so later starts reuse them. A failed read only prints a
			// message and leaves both keys empty.
			File key_file = new File(key_path);
			
			if(key_file.exists()) {
				
				try {
					String str = getTextFile(key_path);
					
					if(str != null && !"".equals(str)) {
						
						// Only the first two colon-separated parts are used.
						String arr[] = str.split(":");
						
						zenterel_first_key = arr[0];
						zenterel_second_key = arr[1];
					}
				}catch(Exception e) {
					System.out.println("ZENTEREL KEY FILE READ ERROR");
				}
				
			}else {
				
				String key1 = CoreUtils.getRandomHexString(32);
				String key2 = CoreUtils.getRandomHexString(32);
				
				zenterel_first_key = key1;
				zenterel_second_key = key2;
				
				try {
					setTextFile(key_path, key1+":"+key2);
				}catch(Exception e) {
					System.out.println("ZENTEREL KEY FILE WRITE ERROR");
				}
				
			}
			
			// Set after the keys are read: from here on the getters no longer call init.
			properties_file = config_path;
		}
		
		
		// Runs on every init call, including calls made after initialization. An existing rev file
		// supplies the revision; otherwise the current time is formatted and stored.
		File rev_file = new File(rev_path);
		
		if(rev_file.exists()) {
			try {
				zenterel_revision = getTextFile(rev_path);
			}catch(Exception e) {
				System.out.println("ZENTEREL REV FILE READ ERROR");
			}
		}else {
			zenterel_revision = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			
			try {
				setTextFile(rev_path, zenterel_revision);
			}catch(Exception e) {
				System.out.println("ZENTEREL REV FILE WRITE ERROR");
			}
		}
	}

	/**
	 * Returns the local host address, or an empty string when the lookup throws.
	 */
	private static String getServerIp() {

		String serverip = "";

		try {

			InetAddress inet = InetAddress.getLocalHost();

			serverip = inet.getHostAddress();

		} catch (Exception e) {
		}

		return serverip;
	}

	/**
	 * Returns the local host name, or an empty string when the lookup throws.
	 */
	private static String getServerHostname() {

		String serverhostname = "";

		try {

			InetAddress inet = InetAddress.getLocalHost();

			serverhostname = inet.getHostName();

		} catch (Exception e) {
		}

		return serverhostname;
	}
	
	/**
	 * Reads a UTF-8 file line by line and joins the lines with the platform line separator, so a
	 * final newline is dropped and line endings become the local separator. Throws when the file
	 * is missing, is a directory or cannot be read. The reader is closed in finally.
	 */
	public static String getTextFile(String filename) throws Exception {

		StringBuilder str = new StringBuilder();

		BufferedReader input = null;

		try {

			File readfile = new File(filename);

			if(readfile.exists()){

				if(readfile.isFile()){

					if(readfile.canRead()){

						input = new BufferedReader(new InputStreamReader(new FileInputStream(readfile),"utf-8"));

						String line = null;
						int i = 0;
						// The flag puts a separator before every line except the first.
						while ((line = input.readLine()) != null){
							if(i==0){
								i=1;
							}else{
								str.append(System.getProperty("line.separator"));
							}


							str.append(line);
						}

					}else{
						throw new Exception("File cannot be written: " + filename);
					}

				}else{
					throw new Exception("Should not be a directory: " + filename);
				}

			}else{
				throw new Exception("File does not exist: " + filename);
			}


		} catch (Exception e) {
			throw e;
		} finally {

			if (input != null) {
				input.close();
			}

		}

		return str.toString();
	}

	/**
	 * Overwrites the file with str in UTF-8, creating it when its parent directory exists; closing
	 * the writer in finally flushes the buffered text.
	 */
	public static void setTextFile(String filename, String str) throws Exception {

		Writer output = null;

		try {

			output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename),"utf-8"));

			output.write(str);

		} catch (Exception e) {
			throw e;
		} finally {

			if (output != null) {
				output.close();
			}

		}

		return;
	}
	
	/**
	 * Replaces $zenterel_home and $zenterel_name tokens, then on Windows turns every '/' into '\':
	 * C:/app/web becomes C:\app\web. Null or empty input is returned unchanged.
	 */
	public static String toConvertPath(String path) {
		
		if(path != null && !"".equals(path)) {
			
			String separator = File.separator;
			
			path = path.replace("$zenterel_home", zenterel_home);
			path = path.replace("$zenterel_name", zenterel_name);
			
			if(separator.equals("\\")) {
				// The character class matches a single '/', and the doubly escaped replacement
				// inserts one backslash.
				path = path.replaceAll("[//]", "\\\\");
			}
			
		}
		return path;
	}

	/**
	 * Like the getters below, this triggers init on first use and afterwards returns the stored
	 * field.
	 */
	public static String getZenteRelHome() {

		if (properties_file == null) {
			init();
		}

		return zenterel_home;
	}
	
	public static String getZenteRelName() {

		if (properties_file == null) {
			init();
		}

		return zenterel_name;
	}
	
	public static String getPid() {
		
		if (properties_file == null) {
			init();
		}
		
		return pid;
	}
	
	public static String getUid() {
		
		if (properties_file == null) {
			init();
		}
		
		return uid;
	}
	
	public static String getIp() {
		
		if (properties_file == null) {
			init();
		}
		
		return ip;
	}
	
	/**
	 * Falls back to the host IP when no servicename argument was given and stores the result, so
	 * later calls return the IP as well.
	 */
	public static String getServicename() {
		
		if (properties_file == null) {
			init();
		}
		
		if(servicename != null && !"".equals(servicename)) {
			return servicename;
		}else {
			servicename = getIp();
			return servicename;
		}
		
	}
	
	public static String getHostname() {
		
		if (properties_file == null) {
			init();
		}
		
		return hostname;
	}
	
	public static String getEnv() {
		
		if (properties_file == null) {
			init();
		}
		
		return env;
	}
	
	/**
	 * Both key getters force init first, because the keys are loaded or generated there.
	 */
	public static String getFirstKey() {

		if (properties_file == null) {
			init();
		}

		return zenterel_first_key;
	}
	
	public static String getSecondKey() {

		if (properties_file == null) {
			init();
		}

		return zenterel_second_key;
	}
	
	/**
	 * 프레임워크 독립형 구동 설정
	 */
	public synchronized static void initializeContext() {
		
		// Turns logging on and copies to_html and print_log from JConfig; initialize_context
		// records that standalone setup has run.
		JConfig conf = JConfig.getInstance();
		
		is_logging = true;
		
		to_html = conf.getBoolean("COLLECTION.to_html");
		
		print_log = conf.getBoolean("COLLECTION.print_log");

		initialize_context = true;
	}
	
	/**
	 * 프레임워크 웹 구동을 위한 설정 <br>
	 * 브라우저에서 zenterel.jsp 를 구동시 프레임워크 웹 구동을 위한<br>
	 * 정보 설정<br>
	 * 
	 * @param port <br>
	 *            포트 설정<br>
	 * @param context <br>
	 *            컨텍스트 설정
	 */
	public synchronized static void initializeWeb(int port, String context) {
		
		// getIp itself triggers init when needed. If the IP is still empty after that, init is
		// called again, which at that point only repeats the revision step.
		if(getIp() == null || "".equals(getIp())) {// 환경 설정을 건너뛰어서 IP 를 가져올 수 없는 경우 환경 설정 초기화 처리
			ApplicationMaster.init();
		}

		// The port and the context are set only once; later calls keep the first values.
		if(ApplicationMaster.port == null || "".equals(ApplicationMaster.port)) {
			setPort(CoreUtils.toString(port));
		}
		
		if(jcontext == null) {
			setContext(context);
		}
		
		// Built once from SERVER.domain split on ';', skipping empty entries: "A.com;b.com;" gives
		// the keys a.com and b.com.
		if(domains == null) {
			JConfig config = JConfig.getInstance();
			String domains[] = config.getString("SERVER.domain").split(";");
			ApplicationMaster.domains = new HashMap();
			if(domains != null && domains.length > 0) {
				for(int i=0; i<domains.length; i++) {
					if(domains[i] != null && !"".equals(domains[i])) {
						ApplicationMaster.domains.put(domains[i].toLowerCase(), "X");
					}
				}
			}
		}
		
		initialize_web = true;
	}
	
	
	/**
	 * 유효 도메인 여부 확인
	 */
	public static boolean isValidDomain(String domain) {
		
		// True only for an exact key match. Keys are stored lower-cased, so callers pass a
		// lower-cased host, and initializeWeb must have built the map first.
		if("X".equals(domains.get(domain))) {
			return true;
		}else {
			return false;
		}
		
		
	}
	
	/**
	 * Stores the port and writes a timestamped system log line tagged with hostname and uid, which
	 * are still empty if init has not run.
	 */
	public static void setPort(String port) {
		
		ApplicationMaster.port = port;
		
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		
		JLog.sys("∵["+hostname+":"+uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK PORT : " + ApplicationMaster.port);
	}
	
	public static void setContext(String context) {
		jcontext = context;
		
		// A context is logged only when it is not the empty string.
		if(!"".equals(context)) {
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			JLog.sys("∵["+hostname+":"+uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK CONTEXT : " + context);
		}
		
	}
	
	/**
	 * Replaces the revision with the current time and overwrites the rev file, whose path only
	 * init sets.
	 */
	public static void setRevision() {
		zenterel_revision = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		
		try {
			setTextFile(rev_path, zenterel_revision);
		}catch(Exception e) {
			System.out.println("ZENTEREL REV FILE WRITE ERROR");
		}
	}
	
}
