package org.zenterel.framework.core.hs;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfigEx;

/**
 * <pre>
 * org.zenterel.framework.core.hs
 * File Name  : PerformanceManager.java<br>
 * Description: 관리 콘솔에서 사용할 정보관리를 하는 클래스.
 * </pre>
 */
public class PerformanceManager {
	/** 서비스 세션 수 **/
	public static long session_count = 0;
	/** HTTP 요청 수 **/
	public static long http_request = 0;
	/** DBPool Connection 수 **/
	public static long service_connection = 0;
	/** 실행 수 **/
	public static long service_execution = 0;
	/** 부하지정 요청 수 (Action) **/
	public static long action_time_warning = 0;
	/** 부하지정 조회 수 (DB) **/
	public static long service_time_warning = 0;
	/** Application Error 수 **/
	public static long error = 0;
	/** 실행중인 Query 수 (Running Query) **/
	public static long running_query = 0;

	/**
	 * Each t_ field keeps the raw cumulative reading from the previous setCollect call. The
	 * matching field above then holds only the increase since that call.
	 */
	public static long t_http_request = 0;
	public static long t_service_connection = 0;
	public static long t_service_execution = 0;
	public static long t_action_time_warning = 0;
	public static long t_service_time_warning = 0;

	public static long t_error = 0;
	
	/** 파일 저장소 사용 용량 **/
	public static String file_storage_total_size = "0";
	/** 파일 저장소 사용 비율 **/ 
	public static String file_storage_ratio = "0";
	/** 파일 업로드 요청 수  **/
	public static long file_upload_status = 0;
	/** 파일 다운로드 요청 수 **/
	public static long file_download_status = 0; 
	
	/** Heap Memory 사용 비율 **/
	public static String heap_memory_ratio = "0";
	public static String heap_memory_size = "0";
	/** Permanent Memory 사용 비율 **/
	public static String ps_perm_gen_memory_ratio = "0";
	/** New 영역 가비지 컬렉션이 호출 된 수 **/
	public static long ps_scavenge_gc_count = 0;
	/**  Old 영역 가비지 컬렉션이 호출 된 수 **/
	public static long ps_marksweep_gc_count = 0;
	/** New 영역 이전 가비지 컬렉션이 호출 된 수 **/
	public static long t_ps_scavenge_gc_count = 0;
	/**  Old 영역 이전 가비지 컬렉션이 호출 된 수 **/
	public static long t_ps_marksweep_gc_count = 0;
	/** JVM 구동시간 **/
	public static long operation_hour = 0;
	/** 현재 세션 수  **/
	public static long current_session_count = 0;
	/** 현재 서버에서 실행중인 프로세스 CPU 부하량 **/
	public static String process_cpu_load = "0";
	/** 최대 JVM Thread 개수 **/
	public static long peak_thread_count = 0;
	/** 현재 Thread 개수 **/
	public static long thread_count = 0;
	/** JVM에 로드된 클래스의 개수 **/
	public static long total_loaded_class_count = 0;

	/**
	 * actiontime1..actiontime7 hold per-interval increases of PerformanceAgent.getActionTime1..7.
	 * The t_actiontime fields keep the previous raw readings.
	 */
	public static long actiontime1 = 0;
	public static long actiontime2 = 0;
	public static long actiontime3 = 0;
	public static long actiontime4 = 0;
	public static long actiontime5 = 0;
	public static long actiontime6 = 0;
	public static long actiontime7 = 0;
	public static long t_actiontime1 = 0;
	public static long t_actiontime2 = 0;
	public static long t_actiontime3 = 0;
	public static long t_actiontime4 = 0;
	public static long t_actiontime5 = 0;
	public static long t_actiontime6 = 0;
	public static long t_actiontime7 = 0;	
	
	/**
	 * <pre>
	 *  Method: Name : setCollect()
	 *        param: none
	 *        return: none
	 *     Comment: WAS 에서 실제 정보를 수집한다.
	 * </pre>
	 */
	public static void setCollect() {
		
		
		/** 현재 WAS 에 대한 정보가 있는지를 확인후 정보가 없을시 재설정 한다.*/		
		if( ApplicationMaster.getIp() == null || "".equals(ApplicationMaster.getIp()) ) {			
			// Without a known server IP the collector re-initializes ApplicationMaster before
			// anything else is read.
			ApplicationMaster.init();
		}
		// The HTTP port is looked up only while still unknown. Connector MBeans whose protocol is
		// HTTP/1.1 are scanned, and if several match, the last one iterated wins.
		if( ApplicationMaster.port == null || "".equals(ApplicationMaster.port) ) {			
			try {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				
				String port = "";				
				Set objs = mbs.queryNames(new ObjectName("*:type=Connector,*"), Query.match(Query.attr("protocol"),Query.value("HTTP/1.1")));
				for (@SuppressWarnings("rawtypes")
				Iterator i = objs.iterator(); i.hasNext();) {
					ObjectName obj = (ObjectName) i.next();
					port = obj.getKeyProperty("port");				
				}
				// An empty result leaves the port unset, and any exception is swallowed, so the
				// next collection simply tries again.
				if( !"".equals(port) ) {
					ApplicationMaster.setPort(port);
				}
			}catch(Exception e) {
				
			}
		}		
		
		
		long lsvalue = 0;
		long[] lmvalue = null; 
		String[] smvalue = null;
		
		// Order matters in each block. The delta must be computed from the old t_ value before t_
		// is overwritten with the new reading; swapping the two lines would always yield 0.
		lsvalue = PerformanceAgent.getHttpRequest();
		http_request = getValue(t_http_request, lsvalue);
		t_http_request = lsvalue;
		
		lsvalue = PerformanceAgent.getDbConnection();
		service_connection = getValue(t_service_connection, lsvalue);
		t_service_connection = lsvalue;
		
		lsvalue = PerformanceAgent.getDbExecute();
		service_execution = getValue(t_service_execution, lsvalue);
		t_service_execution = lsvalue;
		
		lsvalue = PerformanceAgent.getActionWarning();
		action_time_warning = getValue(t_action_time_warning, lsvalue);
		t_action_time_warning = lsvalue;
		
		lsvalue = PerformanceAgent.getDbWarning();
		service_time_warning = getValue(t_service_time_warning, lsvalue);
		t_service_time_warning = lsvalue;
		
		lsvalue = PerformanceAgent.getError();
		error = getValue(t_error, lsvalue);
		t_error = lsvalue;
		
		lsvalue = PerformanceAgent.getActionTime1();
		actiontime1 = getValue(t_actiontime1, lsvalue);
		t_actiontime1 = lsvalue;
		
		lsvalue = PerformanceAgent.getActionTime2();
		actiontime2 = getValue(t_actiontime2, lsvalue);
		t_actiontime2 = lsvalue;
		
		lsvalue = PerformanceAgent.getActionTime3();
		actiontime3 = getValue(t_actiontime3, lsvalue);
		t_actiontime3 = lsvalue;
		
		lsvalue = PerformanceAgent.getActionTime4();
		actiontime4 = getValue(t_actiontime4, lsvalue);
		t_actiontime4 = lsvalue;
		
		lsvalue = PerformanceAgent.getActionTime5();
		actiontime5 = getValue(t_actiontime5, lsvalue);
		t_actiontime5 = lsvalue;
		
		lsvalue = PerformanceAgent.getActionTime6();
		actiontime6 = getValue(t_actiontime6, lsvalue);
		t_actiontime6 = lsvalue;
		
		lsvalue = PerformanceAgent.getActionTime7();
		actiontime7 = getValue(t_actiontime7, lsvalue);
		t_actiontime7 = lsvalue;
		
		running_query = getRunningQuery();
		
		// Index 0 is the used size in bytes as text and index 1 is the usage percent as text.
		smvalue = getFileUploadStorage();
		file_storage_total_size = smvalue[0];
		file_storage_ratio = smvalue[1];

		// Index 0 counts uploads in progress and index 1 counts downloads in progress.
		lmvalue = getFileloadStatus();
		file_upload_status = lmvalue[0];
		file_download_status = lmvalue[1];	
		
		smvalue = getHeapMemory();
		heap_memory_ratio = smvalue[0];
		heap_memory_size = smvalue[1];
		
		ps_perm_gen_memory_ratio = getPermMemoryRatio();
		
		
		// GC counts are turned into per-interval deltas the same way as the request counters.
		// Index 0 is the young collector and index 1 is the old one.
		lmvalue = getGcCount();
		ps_scavenge_gc_count = getValue(t_ps_scavenge_gc_count, lmvalue[0]);
		t_ps_scavenge_gc_count = lmvalue[0];
		ps_marksweep_gc_count = getValue(t_ps_marksweep_gc_count,  lmvalue[1]);
		t_ps_marksweep_gc_count = lmvalue[1];
		
		// This is JVM uptime in milliseconds from RuntimeMXBean.
		operation_hour = getOperationHour();
		// This returns session_count unchanged; it is not a delta.
		current_session_count = getCurrentSessionCount();
		process_cpu_load = getProcessCpuLoad();
		lmvalue = getThreadCount();
		peak_thread_count = lmvalue[0];
		thread_count = lmvalue[1];
		total_loaded_class_count = getTotalLoadedClassCount();
		
	}	
	
	/**
	 * <pre>
	 *  Method: Name : getValue(long value1, long value2)
	 *        param: value1 - 이전 카운트 값
	 *        		value2 - 현재 카운트 값
	 *        return: long
	 *     Comment: value1 이 value2 보다 크면 카운트가 초기화된 것으로 보고 value2를 리턴한다.
	 * </pre>
	 */
	private static long getValue(long value1, long value2) {
		// Counters are cumulative and can be reset elsewhere. A reading lower than the previous
		// one is taken as a reset and returned whole, e.g. previous 100, current 130 gives 30,
		// while previous 100, current 20 gives 20.
		long value = 0;
		
		if(value1 <= value2) {
			value =  value2 - value1;
		}else{
			value = value2; 
		}
		return value;
	}
	
	/**
	 * <pre>
	 *  Method: Name : getRunningQuery()
	 *        param: none
	 *        return: long
	 *     Comment: 실행중인 Query 개수를 구한다 (DB Connection Map 에서 ControlService.getControl 로 시작하는 서비스명은 제외)
	 * </pre>
	 */
	private static long getRunningQuery() {
		long value = 0;
		
		ConcurrentHashMap cmap = PerformanceAgent.getDbConnectionMap() ;
		try {
			Set set = cmap.keySet() ;
			Iterator keys = set.iterator() ;
			if(keys != null) {
				while(keys.hasNext())
				{
				    String name = (String)keys.next() ;
				    
				    // Only keys that start with the ControlService.getControl prefix are excluded.
				    // A key containing it further in is still counted. An exception mid-iteration
				    // returns the count reached so far.
				    if(name.indexOf("org.zenterel.platform.control.ControlService.getControl") != 0 ) {
				    	value++;
				    }
				}	
			}
		}catch(Exception e) {			
		}
		return value;		
	}
	
	/**
	 * <pre>
	 *  Method: Name : getFileUploadStorage()
	 *        param: none
	 *        return: String[]
	 *     Comment: 파일 업로드 저장소의 사용 용량과 설정 용량 대비 점유율을 구한다.
	 * </pre>
	 */
	private static String[] getFileUploadStorage() {
		String[] value = new String[2];
		
		JConfigEx.getInstance("fileupload");
        PropertiesBean pomap = (PropertiesBean)JConfigEx.properties_map.get("fileupload");
        ConcurrentHashMap list = pomap.pmap;
        
        Set set = list.keySet() ;
        Iterator keys = set.iterator() ;
        long file_size = 0;
        long storage_size = 0;
        if(keys != null) {
	        while(keys.hasNext())
	        {
	            String name = (String)keys.next() ;
	            // Keys containing ".upload_dir" are directory paths whose on-disk sizes are
	            // summed. Keys containing ".storage_size" are configured capacities that are
	            // summed separately.
	            if( name.indexOf(".upload_dir") > -1 )  {
		            String path =  (String)list.get(name);
		            long dir_size = CoreUtils.getDirSize(CoreUtils.toConvertPath(path));
		            file_size = file_size + dir_size;
	            }else if( name.indexOf(".storage_size") > -1 )  {
	            	String size =  (String)list.get(name);
	            	storage_size = storage_size + CoreUtils.toLong(size); 
	            }
	        }
        }
        
        value[0] = CoreUtils.toString(file_size);
        	           
        // The long division truncates before the divide by 100, giving two decimals. For example,
        // 1234 used of 5000 gives 1234*10000/5000 = 2468, then 24.68. With no capacity set it is 0.
        double dv = storage_size > 0 ? (double) ((file_size*10000)/storage_size)/100 : 0;
        dv = Math.ceil(dv*100)/100;
              
        value[1] = CoreUtils.toString(dv);
		return    value;
		
	}
	
	/**
	 * <pre>
	 *  Method: Name : getFileloadStatus()
	 *        param: none
	 *        return: long[]
	 *     Comment: 현재 업로드 및 다운로드 되고 있는 건수
	 * </pre>
	 */
	private static long[] getFileloadStatus() {
		long up_value = 0;
		long down_value = 0;
		ConcurrentHashMap list = FileInfoUtils.file_io_table;
		Set set = list.keySet() ;
        Iterator keys = set.iterator() ;
        if(keys != null) {
			while(keys.hasNext())
			{
			    String name = (String)keys.next() ;
			    FileInfoBean ufclass = (FileInfoBean)list.get(name);
			    // An actiontype of 0 means upload; every other value is counted as a download.
			    if(ufclass.actiontype == 0) {
			    	up_value++;
			    }else if(ufclass.actiontype != 0) {
			    	down_value++;
			    }
			}		
        }
		long[] value = new long[2];
		value[0] = up_value;
		value[1] = down_value;
		
		return value;
	}
	
	/**
	 * <pre>
	 *  Method: Name : getHeapMemory()
	 *        param: none
	 *        return: String[]
	 *     Comment: Heap Memory 에 대해 사용용량 및 이를 백분율로 구한다.	 
	 * </pre>
	 */
	private static String[] getHeapMemory() {		
		String[] value = new String[2];
		
		MemoryMXBean mmxbean = ManagementFactory.getMemoryMXBean();
		
		
		
		// The percent keeps two decimals via long arithmetic. For example, 512 MB used of 1024 MB
		// max gives 10000*used/max = 5000, then 50.0.
		double dv = (double)((10000 * mmxbean.getHeapMemoryUsage().getUsed()) / mmxbean.getHeapMemoryUsage().getMax()) / 100;
		dv = Math.ceil(dv*100)/100;
		value[0] = CoreUtils.toString(dv);
		value[1] = CoreUtils.toString(mmxbean.getHeapMemoryUsage().getUsed());
		
		return value;
		
	}
	
	/**
	 * <pre>
	 *  Method: Name : getPermMemoryRatio()
	 *        param: none
	 *        return: String
	 *     Comment: Permanent Memory 사용률을 백분율로 구한다.
	 * </pre>
	 */
	private static String getPermMemoryRatio()
	{
	    String value = "0";
	    
	    List mpxbean = ManagementFactory.getMemoryPoolMXBeans();
	    
	     for (int i = 0, j = mpxbean.size(); i < j; i++ )
	     {
	    	 MemoryPoolMXBean mxbean = (MemoryPoolMXBean)mpxbean.get(i);
		     
	    	 if ( mxbean.getUsage() != null )
		     {
	    		// Both PermGen and Metaspace pool names are accepted. If several pools match, the
	    		// last one in the list sets the result.
	    		if ( mxbean.getName().indexOf("Perm") > -1 || mxbean.getName().indexOf("Metaspace") > -1 )
	    		{
	    			long max = mxbean.getUsage().getMax();
	    			// MemoryUsage.getMax returns -1 when the pool has no defined maximum.
	    			if ( max == -1 )
	    			{
	    				/**  Permanent Memory 의 제한크기가 없는경우 다음 값을 Limit 로 사용한다.
	    				     Heap Memory - Heap Memory Used - Permanent Memory Used.*/
	    				max = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()-
	    						ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()-
	    					mxbean.getUsage().getUsed();
	    			}
	    				    		    				    		    			
	    			// This uses the same two-decimal scheme as the heap ratio. For example, 50 MB
	    			// used against a 200 MB limit gives 2500, then 25.0.
	    			double dv = (double)((10000 * mxbean.getUsage().getUsed()) / max) / 100;
	                dv = Math.ceil(dv*100)/100;
	                value = CoreUtils.toString(dv);
	            }
		     }
	      }
	      return value;
	 }
	
	/**
	 * <pre>
	 *  Method: Name : getGcCount()
	 *        param: none
	 *        return: long[]
	 *     Comment: Young/Old gc Count 를 구한다 
	 * </pre>
	 */
	private static long[] getGcCount() {
		long[] value = new long[2];
		long count=0;
		List gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        if (null != gcBeans)
        {         
            for (int i = 0, j = gcBeans.size(); i < j; i++)
            {
            	GarbageCollectorMXBean gcBean = (GarbageCollectorMXBean)gcBeans.get(i);
                
            	count = gcBean.getCollectionCount();
                
                // Collectors that have not run yet are skipped, so their slot stays 0.
                if ( count > 0 )
                {
                	// Names containing "MarkSweep" or "Old" go to the old slot and all others to
                	// the young slot. A later collector of the same kind overwrites an earlier
                	// one.
                	if( gcBean.getName().indexOf("MarkSweep") > -1 || gcBean.getName().indexOf("Old") > -1 ) {
                		value[1] = count;
                	}else {
                		value[0] = count;
                	}
                }               
            }	            
            return value;
         }
         return value;
    }
	
	/**
	 * <pre>
	 *  Method: Name : getOperationHour()
	 *        param: none
	 *        return: long
	 *     Comment: JVM 구동시간을 구한다
	 * </pre>
	 */
	private static long  getOperationHour() {
		RuntimeMXBean rmbean = ManagementFactory.getRuntimeMXBean();
		return rmbean.getUptime();
	}
	
	/**
	 * <pre>
	 *  Method: Name : getCurrentSessionCount()
	 *        param: none
	 *        return: long
	 *     Comment: 현재 세션수를 구한다
	 * </pre>
	 */
	private static long getCurrentSessionCount() {		
		
		return session_count;
	}	
	
	/**
	 * <pre>
	 *  Method: Name : getProcessCpuLoad()
	 *        param: none
	 *        return: String
	 *     Comment: 현재 실행중인 JVM 프로세스 CPU부하량을 구한다
	 * </pre>
	 */
	private static String getProcessCpuLoad() {			
		String cpuratio = "0";
		try
        {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name;
            name = ObjectName.getInstance("java.lang:type=OperatingSystem");
	        AttributeList list = mbs.getAttributes(name, new String[]{"ProcessCpuLoad"});
	        if (list.isEmpty()) 
	        {
	        	cpuratio = "0";
	        }        
	        Attribute att = (Attribute)list.get(0);           	
	        double value = CoreUtils.toDouble(att.getValue());  
	        
	        // ProcessCpuLoad is a fraction from 0.0 to 1.0, or negative when unavailable. In that
	        // case the result stays "0".
	        if (value != -1.0)
	        {
	        	// This scales the fraction to a percent. For example, 0.4567 gives
	        	// 456.7 / 10 = 45.67, and ceil(4567)/100 keeps 45.67.
	        	double cpu = (value * 1000) / 10;	        	
	        	cpu = Math.ceil(cpu*100)/100;
	        	cpuratio = CoreUtils.toString(cpu);
	        }
	  
	    }catch(Exception e) {}
		return cpuratio;
	}	
	
	/**
	 * <pre>
	 *  Method: Name : getThreadCount()
	 *        param: none
	 *        return: long[]
	 *     Comment: JVM Thread Count 를 구한다
	 * </pre>
	 */
	private static long[] getThreadCount() {
		long value[] = new long[3];
		ThreadMXBean thbean = ManagementFactory.getThreadMXBean();
	        
	    // Index 0 is the peak live thread count and index 1 is the current live thread count.
	    value[0] = thbean.getPeakThreadCount();
	    value[1] = thbean.getThreadCount();
	    
	    return value;
	}
	
	/**
	 * <pre>
	 *  Method: Name : getTotalLoadedClassCount()
	 *        param: none
	 *        return: long
	 *     Comment: 로드된 Class 개수를 구한다
	 * </pre>
	 */
	private static long getTotalLoadedClassCount() {
		ClassLoadingMXBean clbean = ManagementFactory.getClassLoadingMXBean();
		// This is the total loaded since JVM start, including classes later unloaded.
		return clbean.getTotalLoadedClassCount();
	}	
}
