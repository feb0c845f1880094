/*
 * Loads named .properties files on demand, caches their key/value pairs per configuration code and
 * serves them back as typed values. Each code's file path comes from the main JConfig entry
 * "PROPERTIES.<code>", or from a caller-supplied path when that entry is empty. Loading builds a
 * fresh map, applies per-key overrides from ApplicationMaster.vmenv, decodes prefixed values, and
 * then swaps the new map into a shared PropertiesBean under one global lock. The getters read from
 * that map and start a first load when none exists. Only getInstance checks whether the file
 * changed, so reloads happen there.
 */
package org.zenterel.framework.core;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import zenterel.framework.ZenteRelBase;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.PropertiesBean;
import org.zenterel.framework.core.hs.SecurityUtils;

/**
<b>환경설정 클래스 추가부속.</b>
<pre>
- 환경설정코드별 .properties 파일을 읽어 보관함.

// 기본형식 : PROPERTIES.환경설정코드=환경설정(.properties)파일위치
// ex) PROPERTIES.CACHECFG=/app/config/cache.properties

- 환경(ApplicationMaster.getEnv())이 있으면 xxx.환경.properties 파일을 우선 사용함.
- "JSKENCODE:" 로 시작하는 값은 복호화하여 보관함.
- ZenteRelBase.properties_auto_reload 이면 파일 변경 시 다시 읽음.
</pre>
*/

public class JConfigEx {

  //===============================================================================
  // singleton - instance
  //===============================================================================
	static private final class SingletonHolder {
		/**
		 * The holder class is initialised only on first access, and the JVM's class initialisation
		 * makes creating this single instance thread-safe without explicit locking.
		 */
		static final JConfigEx instance = new JConfigEx();
	}
	private JConfigEx() {
	}
	/**
	 * Every call runs the initialisation again, so repeated getInstance calls are what detect a
	 * changed file and trigger a reload when auto-reload is on.
	 */
	static public JConfigEx getInstance(String excode) {
		SingletonHolder.instance.JConfigExInit(excode);
		return SingletonHolder.instance;
	}
  /**
   * The url is only a fallback path, used when the main configuration has no "PROPERTIES.<excode>"
   * entry.
   */
  static public JConfigEx getInstance(String excode,String url) {
    SingletonHolder.instance.JConfigExInit(excode,url);
    return SingletonHolder.instance;
  }

  /**
   * One lock for all codes, so loads of different files also run one at a time.
   */
  protected static Object lock=new Object();
  /**
   * Maps each configuration code to its PropertiesBean. After a failed load it holds an empty
   * java.util.Properties instead, which the casts in the getters reject, so they fall back to
   * their defaults.
   */
  public static ConcurrentHashMap properties_map=new ConcurrentHashMap();

  //===============================================================================
  // $$JConfigEx초기화
  //===============================================================================
  private void JConfigExInit(String excode)
  {
    JConfigExInit(excode,"");
  }
  private void JConfigExInit(String excode,String url)
  {
    try {
		      //환경파일
		      JConfig conf = JConfig.getInstance();
		      String pp_file = conf.getString("PROPERTIES."+excode);
		      // A non-empty url replaces the path only when the configured entry is missing or
		      // empty, so the main configuration always wins.
		      if (url!=null && !"".equals(url) && (pp_file==null || "".equals(pp_file))) {
		          pp_file = url;
		      }
		
		      pp_file=CoreUtils.toConvertPath(pp_file);
		      // With no path nothing is stored. Each later getter call therefore tries to
		      // initialise again, finds no bean and returns its default.
		      if (pp_file==null || "".equals(pp_file)) return;
		
		    java.util.Properties temp_properties = null;
		    PropertiesBean pclass = null; 
		    boolean reload = false;
		    try {
		        // If a failed load left a Properties object here, this cast throws and pclass
		        // stays null, which forces a fresh load below.
		        pclass = (PropertiesBean)properties_map.get(excode);
		    } catch(Exception e) {  
		    	
		    } 
	
		    // 자동 재적재: 파일이 변경되었으면 다시 읽음 (읽는 동안 getter는 이전 map을 씀)
		    if (ZenteRelBase.properties_auto_reload &&
		        pclass!=null && pclass.pmap!=null) {
		        
		    	  // When an environment is set, "x.properties" becomes "x.<env>.properties", for
		    	  // example "cache.dev.properties" for env "dev". The new name is used only if
		    	  // that file is readable, otherwise the base file stays.
		    	  if(!"".equals(ApplicationMaster.getEnv())){
			    	  File properties_file_e = new File(pp_file.replace(".properties","."+ApplicationMaster.getEnv()+".properties"));
			        
		    		  if(properties_file_e.canRead())
		    			  pp_file = pp_file.replace(".properties","."+ApplicationMaster.getEnv()+".properties");
		    	  }
		    	
		        File properties_file = new File(pp_file);
		        // This throw reaches the outer catch, which replaces the cached bean with an empty
		        // Properties, so a file that became unreadable makes the getters return defaults.
		        if (!properties_file.canRead()) throw new Exception("JSTARKFRAMEWORK JCONFIGEX OPEN ERROR : " + properties_file);
		        // Any difference in modification time, older or newer, makes the block below reload
		        // the file into the same bean.
		        if (pclass.last_modified!=properties_file.lastModified())
		            reload = true;
		        
		    }

		    // looktable null인 경우 다시 
		    if (pclass==null || pclass.pmap==null || reload) {
			      // Holding the lock and checking again means that only one thread reloads a
			      // changed file. pclass is the shared bean, so a thread that waited sees the
			      // last_modified already updated and skips the read.
			      synchronized(lock) {
			          // 널값이거나 파일이 바뀐 경우에만 start..
			          if (pclass==null || pclass.pmap==null || (reload && pclass.last_modified!=new File(pp_file).lastModified())) {
						      	// The environment-specific name is substituted again here because
						      	// the first-load path did not pass through the reload block. Again
						      	// it is taken only when readable.
						      	if(!"".equals(ApplicationMaster.getEnv())){
						      		File properties_file_e = new File(pp_file.replace(".properties","."+ApplicationMaster.getEnv()+".properties"));
				            		if(properties_file_e.canRead()) pp_file = pp_file.replace(".properties","."+ApplicationMaster.getEnv()+".properties");
						      }
			              File properties_file = new File(pp_file);
			              if (!properties_file.canRead()) {
			            	  // Removes the stale entry before failing. The outer catch then
			            	  // stores an empty Properties under this code.
			            	  properties_map.remove(excode);
			            	  throw new Exception("JSTARKFRAMEWORK JCONFIGEX OPEN ERROR : " + properties_file);
			            	  }
			              // The timestamp is only for the load log line printed next.
			              String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
			              CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK PROPERTIES LOADED "+properties_file);
			              
			              // The file is read into a temporary Properties first, so readers keep
			              // the old map until the swap.
			              temp_properties = new java.util.Properties();
			              FileInputStream fis = null;
			              try {
			                  fis = new FileInputStream(properties_file);
			                  temp_properties.load(new java.io.BufferedInputStream(fis));
			                  fis.close();
			              } catch (Exception ee) {
			                  throw ee;
			              } finally { 
			                if (fis!=null) fis.close(); 
			              }
		
			              // The existing bean is reused on reload, so any caller holding it sees
			              // the new map after the single pmap assignment below.
			              if (pclass==null) pclass = new PropertiesBean();
			              java.util.concurrent.ConcurrentHashMap pmap = new java.util.concurrent.ConcurrentHashMap();
			              
		
			              // Properties is a Hashtable, so the keys come back in no particular
			              // order. The order does not matter because each key is handled on its
			              // own.
			              java.util.Hashtable list = temp_properties;
			              String d_name="",d_value="";
			              java.util.Set set = list.keySet();
			              java.util.Iterator keys = set.iterator();
				
			              SecurityUtils security = new SecurityUtils();
			              security.setInit( ApplicationMaster.getFirstKey(), ApplicationMaster.getSecondKey() );
				
			              if (keys!=null) {
				                  while (keys.hasNext()) {
				                  	    d_name= (String)keys.next();
				        	      d_value =(String) list.get(d_name);
				          
				   	   	      // A non-empty vmenv entry named "<excode>:<key>", for example
				   	   	      // "CACHECFG:size", overrides the value from the file before
				   	   	      // decoding.
				   	   	      if (!"".equals(CoreUtils.toString(ApplicationMaster.vmenv.get( excode+":"+d_name ))))
				                	  	d_value = CoreUtils.toString ( ApplicationMaster.vmenv.get( excode+":"+d_name ) );
			              
				                  try {
				                	      // Marks the key as read in plain text. It is changed to
				                	      // "X" below only when decoding succeeds.
				                	      ApplicationMaster.properties_encode.put( excode+":"+d_name,"." );
				                      // Trimming lets a prefixed value carry leading or trailing
				                      // spaces in the file.
				                      if ( d_value.trim().startsWith( "JSKENCODE:" ) ) {
				  					        	String[] enstr = d_value.trim().split("JSKENCODE:");
				  					        	// The text after the "JSKENCODE:" prefix is decoded.
				  					        	// The plain value is used only when the first
				  					        	// element is "ZENTEREL". Otherwise the stored text
				  					        	// stays as written.
				  					        	String[] strs = security.getDecode( enstr[1] );
			
				  					        	if ( "ZENTEREL".equals( strs[0] ) ) {
				  					        	    d_value = strs[1];
				       	   			            ApplicationMaster.properties_encode.put( excode+":"+d_name,"X" ); 
				  					        	}
				                      }
				                        
				                  } catch(Exception e2) {  }
					  	 
					  	  // Every key is stored, whether it was decoded, overridden or left as
					  	  // written.
					  	  pmap.put(d_name, d_value);
				                  }
				              }
				              // The whole map is replaced in one assignment rather than updated
				              // key by key, so a reader never sees a half-loaded file.
				              pclass.pmap = pmap;
				              // The stored time belongs to the file actually read, which may be
				              // the environment-specific one. The auto-reload check compares
				              // against this value.
				              pclass.last_modified = properties_file.lastModified();
				              pclass.last_read_dt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new java.util.Date());
				
				              properties_map.put(excode, pclass);
				              temp_properties = null;        
			          }   
			      }
		    }
    } catch (Exception e) {
      String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
      CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JCONFIGEX INIT ERROR("+excode+") : "+e.getMessage());
      // Any failure during load leaves an empty Properties under the code and is only logged,
      // never rethrown to the caller.
      properties_map.put(excode, new java.util.Properties());
    }
  }


  //===============================================================================
  // $$String GET - null값이면 변환값
  //===============================================================================
  public String get(String excode,String key) {
    return getString(excode,key);
  }
  /**
   * The fallback init applies both when the key is missing and when it holds an empty string,
   * because getString returns "" in both cases.
   */
  public String get(String excode,String key,String init) {
    String value = getString(excode,key);
    if (value==null || "".equals(value)) value = init;
    return value;
  }
  //===============================================================================
  // $$int GET
  //===============================================================================
  public int getInt(String excode,String key) {
    // Returns 0 whenever the code cannot be loaded or the conversion throws. The failure is
    // logged, not propagated.
    int value = 0;
    try {
      PropertiesBean pclass = (PropertiesBean)properties_map.get(excode);
      if (pclass==null || pclass.pmap==null) {
          // A lazy first load, used when no bean exists yet. This path does not check for a
          // changed file.
          JConfigExInit(excode);
          pclass = (PropertiesBean)properties_map.get(excode);
      }
      // If initialisation stored nothing, pclass is null here and the resulting exception falls
      // into the catch, giving the default.
      value = CoreUtils.toInt(pclass.pmap.get(key));
    } catch (Exception e) {
      String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
      CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK CONFIG EX ERROR(getInt) : "+excode+" "+key);
    }
    return value;
  }
  //===============================================================================
  // $$Long GET
  //===============================================================================
  public long getLong(String excode,String key) {
    // Same lazy-load and default-on-error pattern as getInt, returning 0L.
    long value = 0L;
    try {
      PropertiesBean pclass = (PropertiesBean)properties_map.get(excode);
      if (pclass==null || pclass.pmap==null) {
          JConfigExInit(excode);
          pclass = (PropertiesBean)properties_map.get(excode);
      }
      value = CoreUtils.toLong(pclass.pmap.get(key));
    } catch (Exception e) {
      String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
      CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JCONFIGEX ERROR(getLong) : "+excode+" "+key);
    }
    return value;
    
  }

  //===============================================================================
  // $$float GET
  //===============================================================================
  public float getFloat(String excode,String key) {
    // Same lazy-load and default-on-error pattern, returning 0F.
    float value = 0F;
    try {
      PropertiesBean pclass = (PropertiesBean)properties_map.get(excode);
      if (pclass==null || pclass.pmap==null) {
          JConfigExInit(excode);
          pclass = (PropertiesBean)properties_map.get(excode);
      }
      value = CoreUtils.toFloat(pclass.pmap.get(key));
    } catch (Exception e) {
      String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
      CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JCONFIGEX ERROR(getFloat) : "+excode+" "+key);
    }
    return value;
  }

  //===============================================================================
  // $$double GET
  //===============================================================================
  public double getDouble(String excode,String key) {
    // Same lazy-load and default-on-error pattern, returning 0.0D.
    double value = 0.0D;
    try {
      PropertiesBean pclass = (PropertiesBean)properties_map.get(excode);
      if (pclass==null || pclass.pmap==null) {
          JConfigExInit(excode);
          pclass = (PropertiesBean)properties_map.get(excode);
      }
      value = CoreUtils.toDouble(pclass.pmap.get(key));
    } catch (Exception e) {
      String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
      CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JCONFIGEX ERROR(getDouble) : "+excode+" "+key);
    }
    return value;
  }
  //===============================================================================
  // $$boolean GET
  //===============================================================================
  public boolean getBoolean(String excode,String key) {
    // Same lazy-load pattern, returning false on any error. The text-to-boolean rule lives in
    // CoreUtils.toBoolean.
    boolean value = false;
    try {
      PropertiesBean pclass = (PropertiesBean)properties_map.get(excode);
      if (pclass==null || pclass.pmap==null) {
        JConfigExInit(excode);
        pclass = (PropertiesBean)properties_map.get(excode);
      }
      value = CoreUtils.toBoolean(pclass.pmap.get(key));
    } catch (Exception e) {
      String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
      CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JCONFIGEX ERROR(getBoolean) : "+excode+" "+key);
    }
    return value;
  }

  //===============================================================================
  // $$boolean 값안에 있는지 체크 (';' 구분, star이면 '*' 앞부분만 비교)
  //===============================================================================
  public boolean getBooleanIn(String excode,String key,String str) {
    return getBooleanIn(excode, key, str, false);
  }
  public boolean getBooleanIn(String excode,String key,String str,boolean star) {
    boolean value = false;
    try {
      // The stored value is a ';'-separated list. A missing key or empty input returns false.
      String keylist = getString(excode,key);
      if (keylist==null || "".equals(keylist)) return value;
      if (str==null || "".equals(str)) return value;

      String[] arr = keylist.split(";");
      // The loop does not stop at the first match. Any matching entry makes the result true.
      for (int i=0; i < arr.length; i++) {
          if (star) {
              // With star on, an entry such as "abc*" compares only the first three characters,
              // ignoring case. For example "ABCdef" matches "abc*".
              int star_pos = arr[i].toLowerCase().indexOf("*");
              if (star_pos > -1) {
                  try {
                      // If str is shorter than the part before '*', substring throws and this
                      // entry is skipped, not counted as a match.
                      if (arr[i].substring(0, star_pos).toLowerCase().equals(str.substring(0, star_pos).toLowerCase())) {
                          value = true;
                      }
                  } catch(Exception e2) { };
              } else {
                  if (arr[i].toLowerCase().equals(str.toLowerCase())) {
                      value = true;
                  }
              }
          } else {
              // Without star, every entry is compared whole, ignoring case, so "*" has no special
              // meaning.
              if (arr[i].toLowerCase().equals(str.toLowerCase())) {
                  value = true;
              }
          }
      }
    } catch (Exception e) {
      String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
      CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JCONFIGEX ERROR(getBooleanIn) : "+excode+" "+key);
    }
    return value;
  }
  //===============================================================================
  // $$boolean equals 비교
  //===============================================================================
  public boolean equals(String excode,String key,String str) {
      boolean value = false;
      // The comparison is case-sensitive and a null str gives false. A missing key reads as "", so
      // str "" matches it.
      if (str!=null && str.equals(getString(excode, key))) {
          value = true;
      }
      return value;
  }
  //===============================================================================
  // split
  //===============================================================================
  public String[] getSplit(String excode,String key,String split) { 
      String[] value = null;
      try {
          String str = getString(excode,key);
          // The separator is a regular expression. A missing key yields a one-element array
          // holding "", and null comes back only when split throws, for example on an invalid
          // pattern.
          value = str.split(split);
      } catch(Exception e) { };
      return value;
  }
  
  //===============================================================================
  // STRING GET
  //===============================================================================
  public String getString(String excode,String key) {
      // A missing key, or any error including an unloaded code, gives "".
      String value = "";
      try {
        PropertiesBean pclass = (PropertiesBean)properties_map.get(excode);
        if (pclass==null || pclass.pmap==null) {
            JConfigExInit(excode);  
            pclass = (PropertiesBean)properties_map.get(excode);
        }
        value = (String)pclass.pmap.get(key);
        if (value==null) value="";
        // Stored values pass through JConfig's character-set conversion for the "properties"
        // category before they are returned.
        value = getPropertiesCharacterSet(value);
        
      } catch (Exception e) {     
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        CoreUtils.sysout("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK JCONFIGEX ERROR(getString) : "+excode+" "+key);
      }
      return value;
  }
  
  //===============================================================================
  // properties 문자셋
  //===============================================================================
  private String getPropertiesCharacterSet(String str) {
      JConfig conf = JConfig.getInstance();
      // Delegates to the main configuration so that both classes handle text in the same way.
      return conf.getPropertiesCharacterSet("properties",str);
  }
  
  //===============================================================================
  // last_read_dt 최후마지막.
  //===============================================================================
  public String getLastDate(String excode) {
    try {
      PropertiesBean pclass = (PropertiesBean)properties_map.get(excode);
      // Returns "" before any successful load. When the entry is a Properties left by a failed
      // load, the cast throws and the catch also gives "".
      if (pclass==null) return "";
    
      // The time of the last load, in the form "yyyy-MM-dd HH:mm:ss SSS".
      return pclass.last_read_dt;
    
    } catch(Exception e) { return ""; }
  }
}
