/*
 * Loads the properties file named by ApplicationMaster.properties_file into a ConcurrentHashMap
 * and serves typed lookups from it. getInstance runs JConfigInit on every call. JConfigInit loads
 * the file when the map is null or, with ZenteRelBase.properties_auto_reload on, when the file's
 * modification time differs from the last load. While loading, a non-empty ApplicationMaster.vmenv
 * entry overrides the file value, and values starting with JSKENCODE: are decoded through
 * SecurityUtils. Each getter loads lazily if the map is still null, logs failures, and returns 0,
 * false or "" instead of throwing.
 */
package org.zenterel.framework.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import zenterel.framework.ZenteRelBase;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.SecurityUtils;

/**
 * JSTARKFRAMEWORK - JConfig
 * properties 파일을 읽어서 map에 담아두는 클래스
 */
public class JConfig {

	/**
	 * Monitor shared by every caller of JConfigInit, so only one thread at a time builds a new
	 * map.
	 */
	protected static Object lock = new Object();

	// singleton model
	private static final class SingletonHolder { 
		/**
		 * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
		 * initialisation makes that creation happen once across threads.
		 */
		static final JConfig instance = new JConfig();
	}
	private JConfig() {} 
	public static JConfig getInstance() { 
		// Runs the reload check on every call, so a changed file is picked up by the next
		// getInstance.
		SingletonHolder.instance.JConfigInit(); 
		return SingletonHolder.instance;
	}

	// attributes
	public ConcurrentHashMap configmap = null;
	/**
	 * File time recorded at the last successful load, 0 before it. It is compared for inequality,
	 * so any change to the time, even to an older one, counts as modified.
	 */
	private long last_modified = 0;
	/**
	 * Wall-clock time of the last load as "yyyy-MM-dd HH:mm:ss SSS", returned by getLastDate; ""
	 * until the first load.
	 */
	private String last_read_dt = "";

	private void JConfigInit() {

		try {

			boolean reload = false;
			// auto reload config
			if(ZenteRelBase.properties_auto_reload && this.configmap!=null && ApplicationMaster.properties_file!=null){
				// modify date(last modified)를 체크 하여 한번 읽은 이후 변경 사항이 있는 경우에만 다시 갱신한다.
				File chk_file = new File(ApplicationMaster.properties_file);
				// This check runs only after a first load, because the condition above needs a
				// non-null configmap.
				if(chk_file.canRead()){
					if(last_modified!=chk_file.lastModified()){
						// The block below reloads the whole file; getters keep the old map until
						// the new one is full.
						reload = true;
					}
				}else{
					// Thrown to the outer catch, which logs it; the current map stays in use.
					throw new Exception("JSTARKFRAMEWORK JCONFIG OPEN ERROR : " + chk_file);
				}					
			}

			if(this.configmap==null || reload){

				synchronized(lock) {
				
					// Checked again under the lock so that only one of several threads that saw a
					// null map or a changed file loads the file.
					if(this.configmap==null || (reload && last_modified!=new File(ApplicationMaster.properties_file).lastModified())){

						// On the very first load no path may be set yet; ApplicationMaster.init()
						// is called before the path is read on the next line.
						if(ApplicationMaster.properties_file==null){
							ApplicationMaster.init();
						}

						File properties_file = new File(ApplicationMaster.properties_file);
						if(properties_file.canRead()){
							SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
							String now = fmt.format(new java.util.Date());
							CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK PROPERTIES LOADED " + properties_file );
						} else {
							// Unreadable file: the map stays as it was and the next call tries again.
							throw new Exception("JSTARKFRAMEWORK JCONFIG OPEN ERROR : " + properties_file);
						}	
	
						Properties temppt = new Properties();
						FileInputStream is = null;
						// The finally block closes the stream even when load throws, and the
						// exception is rethrown to the outer handler.
						try{
							is = new FileInputStream(properties_file);
							BufferedInputStream bis = new BufferedInputStream(is);
							temppt.load(bis);
							is.close();
						}catch(Exception ee){
							throw ee;
						}finally{
							if(is!=null) is.close();
						}
	
						// Built apart from configmap and published by the single assignment
						// further down.
						ConcurrentHashMap map = new ConcurrentHashMap();
	
						Hashtable tableht = temppt;
						String d_name = "";
						String d_value = "";
	
						Set set = tableht.keySet();
						Iterator keys = set.iterator();

						// One decoder per load, set up with ApplicationMaster's two keys and
						// reused for every encoded value.
						SecurityUtils su = new SecurityUtils();
						su.setInit(ApplicationMaster.getFirstKey(),ApplicationMaster.getSecondKey());
						if(keys != null) {
							while (keys.hasNext()) {
								d_name = (String)keys.next();
								d_value = (String)tableht.get(d_name);
								// 환경변수로 정의 된것이 있으면 이것을 우선 사용한다
								if(!"".equals(CoreUtils.toString(ApplicationMaster.vmenv.get(d_name)))){
									d_value = CoreUtils.toString(ApplicationMaster.vmenv.get(d_name));
								}
								try {
									// Every key is marked "." first; the mark becomes "X" only
									// when the value is decoded below.
									ApplicationMaster.properties_encode.put(d_name,".");
									// Example: "  JSKENCODE:abc" is trimmed and split into "" and
									// "abc", and "abc" is decoded. The decoded value is used only
									// when its first part is "ZENTEREL". Otherwise, or on any
									// exception, the raw value is kept.
									if(d_value.trim().startsWith("JSKENCODE:")) {
										String[] enstr = d_value.trim().split("JSKENCODE:");
										String[] strs = su.getDecode(enstr[1]);
										if("ZENTEREL".equals(strs[0])) {
											d_value = strs[1];
											ApplicationMaster.properties_encode.put(d_name,"X");
										}
									}
								}catch(Exception e) {
								}

								map.put(d_name,d_value);
							}
						}
						this.configmap = map;
	
						// Recorded only after the new map is in place, so a failed load leaves the
						// old time and is retried on the next call.
						last_modified = properties_file.lastModified();
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
						last_read_dt = fmt.format(new java.util.Date());
	
						temppt = null;

					}
				}
			}

		}catch(Exception e){
			// Exceptions with a null, empty or "null" message are swallowed without output.
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG INIT ERROR : " + err_msg);
			}
		}
	}

	/**
	 * The value is converted by CoreUtils.toInt; on any exception the key is logged and 0 is
	 * returned.
	 */
	public int getInt(String key){
		int result = 0;
		try{
			if(this.configmap==null){JConfigInit();}
			result = CoreUtils.toInt(this.configmap.get(key));
		}catch(Exception e){
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG ERROR(getInt) : " + key);
			}
		}
		return result;
	}


	/**
	 * Same lazy-load and error pattern as getInt, with CoreUtils.toLong and 0 as the fallback.
	 */
	public long getLong(String key){
		long result = 0;
		try{
			if(this.configmap==null){JConfigInit();}
			result = CoreUtils.toLong(this.configmap.get(key));
		}catch(Exception e){
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG ERROR(getLong) : " + key);
			}
		}
		return result;
	}


	/**
	 * Same pattern, converted by CoreUtils.toFloat.
	 */
	public float getFloat(String key){
		float result = 0;
		try{
			if(this.configmap==null){JConfigInit();}
			result = CoreUtils.toFloat(this.configmap.get(key));
		}catch(Exception e){
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG ERROR(getFloat) : " + key);
			}
		}
		return result;
	}


	public double getDouble(String key){
		double result = 0;
		try{
			if(this.configmap==null){JConfigInit();}
			result = CoreUtils.toDouble(this.configmap.get(key));
		}catch(Exception e){
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG ERROR(getDouble) : " + key);
			}
		}
		return result;
	}


	/**
	 * Same pattern, converted by CoreUtils.toBoolean, with false as the fallback.
	 */
	public boolean getBoolean(String key){
		boolean result = false;
		try{
			if(this.configmap==null){JConfigInit();}
			result = CoreUtils.toBoolean(this.configmap.get(key));
		}catch(Exception e){
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG ERROR(getBoolean) : " + key);
			}
		}
		return result;
	}


	/**
	 * Delegates with star false, so any "*" in the list is compared literally.
	 */
	public boolean getBooleanIn(String key, String target){
		if(this.configmap==null){JConfigInit();}
		return getBooleanIn(key,target,false);
	}


	/**
	 * Reads key as a ";"-separated list and compares each entry to target ignoring case. The loop
	 * does not stop at a match. With star true, an entry containing "*" matches on its prefix
	 * only. Example: list "abc*;xyz" with target "ABCdef" gives prefix "abc" equal to "ABC", so
	 * the result is true. A target shorter than the prefix makes substring throw; that entry is
	 * skipped silently.
	 */
	public boolean getBooleanIn(String key, String target, boolean star){
		boolean result = false;
		try{
			if(this.configmap==null){JConfigInit();}
			String key_list = this.getString(key);
			if(key_list!=null && !"".equals(key_list)){
				String[] arr = key_list.split(";");
				for(int i=0;i<arr.length;i++){
					if(star){
						int sp = arr[i].toLowerCase().indexOf("*");
						if(sp>-1){
							try{
								if(arr[i].substring(0,sp).toLowerCase().equals(target.substring(0,sp).toLowerCase())){
									result = true;
								}
							}catch(Exception eee){
							}
						}else{
							if(arr[i].toLowerCase().equals(target.toLowerCase())){
								result = true;
							}
						}
					}else{
						if(arr[i].toLowerCase().equals(target.toLowerCase())){
							result = true;
						}
					}
				}
			}
		}catch(Exception e){
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG ERROR(getBooleanIn) : " + key);
			}
		}
		return result;
	}

	/**
	 * A missing key becomes "", and the value then passes through the "properties" charset
	 * conversion. That conversion returns "" for whitespace-only input, so a value of "   " comes
	 * back as "".
	 */
	public String getString(String key){
		String result = "";
		try{
			if(this.configmap==null){JConfigInit();}
			result = (String)this.configmap.get(key);
			if(result==null){result="";}
			result = getPropertiesCharacterSet(result);
		}catch(Exception e){
			String err_msg = e.getMessage();
			if(err_msg!=null && !"".equals(err_msg) && !"null".equals(err_msg)){
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = fmt.format(new java.util.Date());
				CoreUtils.sysout("\u2235[" + ApplicationMaster.hostname +":" + ApplicationMaster.uid + "] "+ now + "\u318dJSTARKFRAMEWORK JCONFIG ERROR(getString) : " + key);
			}
		}
		return result;
	}

	/**
	 * A null str is always false; a missing key is compared as "".
	 */
	public boolean equals(String key,String str) {
		boolean result = false;
		if(str!=null && str.equals(this.getString(key))) {
			result = true;
		}
		return result;
	}

	
	// for fixed character set
	private String getPropertiesCharacterSet(String from) {
		return getPropertiesCharacterSet("properties",from);
	}	

	/**
	 * When CHARACTERSET.<type>.change is true, the string's bytes are taken in the .from charset
	 * and decoded in the .to charset. The flag is read through getBoolean, which does not call
	 * getString, so the lookup does not recurse. Blank input, or any exception such as an unknown
	 * charset name, returns "" rather than the input.
	 */
	public String getPropertiesCharacterSet(String type,String from) {
		String result ="";
		if(from!=null && !from.trim().equals("")) {
			try {
				if(this.configmap==null){JConfigInit();}
				if(this.getBoolean("CHARACTERSET." + type + ".change")){
					result = new String(from.getBytes(CoreUtils.toString(this.configmap.get("CHARACTERSET." + type + ".from"))),CoreUtils.toString(this.configmap.get("CHARACTERSET." + type + ".to")));
				}else {
					result = from;
				}
			}catch(Exception e) {
			}
		}
		return result;
	}


	/**
	 * Returns "" until a load has completed.
	 */
	public String getLastDate(){
		return this.last_read_dt;
	}

}
