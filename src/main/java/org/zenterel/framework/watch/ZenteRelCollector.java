/*
 * Builds one row of APM figures for this service and port and hands it to MeteorManager, deletes
 * stored rows older than a set number of days, and passes logging batches to JLog. setApmData
 * first calls PerformanceManager.setCollect, so the static counters it reads right after are
 * freshly gathered. It does nothing once ApplicationMaster.shutdown is set. Every figure goes
 * through CoreUtils.toString. The second value is the current epoch time in milliseconds, and
 * separate Date objects supply the yyyyMMdd day and the HH hour.
 */
package org.zenterel.framework.watch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JDataFactory;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.WatchDataBase;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.MeteorManager;
import org.zenterel.framework.core.hs.PerformanceManager;

/**
* zenteRel APM Collector ZenteRelCollector<br>
* @category 상주형 APM 수집기
*/

public class ZenteRelCollector
{
	// zenteRel DataFactory Data Collect Check
	public static boolean watch_jdcp = JConfig.getInstance().getBoolean("DATABASE.jdcp");
    
	/**
	* APM 퍼포먼스 / 리소스 / DB 커넥션 풀 데이터 저장<br>
	* @tag APM
	*/ 
	public static void setApmData() throws Exception
	{
		// ShutDown Check
		if (ApplicationMaster.shutdown == false)
		{ 
			// APM Data Collect
			PerformanceManager.setCollect();

			// DB Connection Factory Using Count
            int pool = JDataFactory.getPoolCount();
            // Busy connections are read right after the pool size, so the two counts come from
            // about the same moment. They go in as separate values among the figures.
            int active = JDataFactory.getActiveCount();

			// APM Set Performance / Resource Data
			MeteorManager.getInstance().setPerformanceData(
			ApplicationMaster.getServicename(), 
			CoreUtils.toString(new Date().getTime()),
			CoreUtils.toString(PerformanceManager.http_request),
			new SimpleDateFormat("yyyyMMdd").format(new Date()),
			CoreUtils.toString(PerformanceManager.service_connection),
			new SimpleDateFormat("HH").format(new Date()),
			CoreUtils.toString(PerformanceManager.service_execution),
			ApplicationMaster.port,
			CoreUtils.toString(PerformanceManager.action_time_warning),
			CoreUtils.toString(PerformanceManager.t_action_time_warning),
			CoreUtils.toString(PerformanceManager.service_time_warning),
			CoreUtils.toString(PerformanceManager.t_service_time_warning),
			CoreUtils.toString(PerformanceManager.error),
			CoreUtils.toString(PerformanceManager.t_error),
			CoreUtils.toString(active),
			CoreUtils.toString(PerformanceManager.file_storage_total_size),
			CoreUtils.toString(PerformanceManager.file_upload_status),
			CoreUtils.toString(PerformanceManager.file_download_status),
			CoreUtils.toString(PerformanceManager.heap_memory_ratio),
			CoreUtils.toString(PerformanceManager.ps_perm_gen_memory_ratio),
			CoreUtils.toString(PerformanceManager.ps_scavenge_gc_count),
			CoreUtils.toString(PerformanceManager.t_ps_scavenge_gc_count),
			CoreUtils.toString(PerformanceManager.ps_marksweep_gc_count),
			CoreUtils.toString(PerformanceManager.t_ps_marksweep_gc_count),
			CoreUtils.toString(PerformanceManager.operation_hour),
			CoreUtils.toString(PerformanceManager.current_session_count),
			CoreUtils.toString(PerformanceManager.process_cpu_load), 
			CoreUtils.toString(PerformanceManager.peak_thread_count),
			CoreUtils.toString(PerformanceManager.thread_count), 
			CoreUtils.toString(pool),
			CoreUtils.toString(PerformanceManager.total_loaded_class_count),
			CoreUtils.toString(PerformanceManager.heap_memory_size),
			CoreUtils.toString(PerformanceManager.file_storage_ratio),
			CoreUtils.toString(PerformanceManager.actiontime1),
			CoreUtils.toString(PerformanceManager.actiontime2),
			CoreUtils.toString(PerformanceManager.actiontime3),
			CoreUtils.toString(PerformanceManager.actiontime4),
			CoreUtils.toString(PerformanceManager.actiontime5),
			CoreUtils.toString(PerformanceManager.actiontime6),
			CoreUtils.toString(PerformanceManager.actiontime7)
			);
		}
	}

	/**
	* APM 퍼포먼스 / 리소스 / DB 커넥션 풀 과거데이터 삭제<br>
	* @tag APM
	*/ 
	public static void setApmDelete() throws Exception
	{
		// A save-days value of zero or less turns the purge off, so nothing is deleted.
		if (ApplicationMaster.apm_save_days > 0 )
		{
			StringBuilder query = new StringBuilder();
			long dtime = System.currentTimeMillis();
			// The cutoff is the number of days converted to milliseconds and subtracted from now.
			// The 1000L keeps the product in long arithmetic. Example: 7 days gives 7 * 86,400,000
			// = 604,800,000 ms before now.
			dtime = dtime - (ApplicationMaster.apm_save_days * 1000L * 60 * 60 * 24);
			// d1 and d8 are matched against the same service name and port that setApmData passes
			// as its first and eighth values, so only this instance's rows are removed, and only
			// those whose d2 is below the cutoff.
			query.append("delete from zenterel_apm_data where d1='"+ApplicationMaster.getServicename()+"' and d8='"+ApplicationMaster.port+"' and d2<"+dtime+" ");
			// The finished statement is passed as one string to WatchDataBase.setDatabase.
			new WatchDataBase().setDatabase(query.toString());
		}
	}
	
	/**
	* zenteRel 로깅 데이터 저장<br>
	* @tag APM
	*/ 
	public static void setLoggingData(ArrayList list) throws Exception
	{
		// Delegates straight to JLog; the list is passed on as received.
		JLog.setLoggingData(list);
	}

}
