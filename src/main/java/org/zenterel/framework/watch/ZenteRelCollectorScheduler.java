/*
 * Runs the database-driven job scheduler on each tick. A guarded entry point keeps to one run at a
 * time in this process, and a Redis key decides whether this instance is the active scheduler. The
 * day's job times are expanded once per date into zenterel_schedule_today. Due rows are then fired
 * in order through SchedulerRunner, which POSTs to scheduler_host plus the job's method path and
 * records start, end, duration and outcome in zenterel_schedule_result. Progress is shared through
 * ApplicationMaster statics such as is_running_scheduler and scheduler_data.
 */
package org.zenterel.framework.watch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.SimpleDataBase;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.HttpBean;
import org.zenterel.framework.core.hs.RedisPool;
import org.zenterel.framework.core.hs.SecurityUtils;
import org.zenterel.utils.DateUtils;

import redis.clients.jedis.Jedis;

public class ZenteRelCollectorScheduler implements Runnable {
	@Override
	public void run()
	{
		if(ApplicationMaster.is_scheduler == true) {
			SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String timestamp = timestampFormat.format(new Date());			

			try {
				if(ApplicationMaster.shutdown == true)
					return;
				// An overlapping tick returns here from inside the try, so it skips the reset
				// below and leaves the flag to the run in progress.
				if(ApplicationMaster.is_running_scheduler == true)
					return;
				ApplicationMaster.is_running_scheduler = true;
				Thread.currentThread().setName("ZENTEREL SCHEDULER WATCHER-"+timestamp);
				SchedulerThreadStart();
			} catch(Exception e) {
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"ㆍJSTARKFRAMEWORK SCHEDULER WATCH STOP");
			}
			// This is reached after a normal run or a caught exception, so a failed run still
			// frees the flag for the next tick.
			if(ApplicationMaster.is_running_scheduler == true)
				ApplicationMaster.is_running_scheduler = false;
		}
	}

	public static void SchedulerThreadStart()
	{
		try
		{
			// This records when the last pass began, even if this instance turns out not to be the
			// active scheduler.
			ApplicationMaster.scheduler_time = CoreUtils.getTime("yyyy-MM-dd HH:mm:ss");

			SimpleDataBase db = new SimpleDataBase();
			try {
				// Only the instance whose pid:uid matches the Redis key runs jobs.
				if(getScheduler() == true) {
					String sch_date = CoreUtils.getTime("yyyy-MM-dd");
					String r_date   = CoreUtils.getTime("yyyy-MM-dd HH:mm");

					// This returns 0 when today's list was already built, so the count is logged
					// only on the first pass of a day.
					int todaycnt = initSchedule(db,sch_date,r_date);

					if(todaycnt > 0) {
						JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"ㆍJSTARKFRAMEWORK SCHEDULER : ["+sch_date+"] "+todaycnt+" task.");
					}

					//schedule run
					db.query(" select a.sch_no, a.r_date, b.sch_key1, b.sch_key2, b.sch_domethod from zenterel_schedule_today a, zenterel_schedule b where a.r_date<='"+r_date+"' and a.sch_no=b.sch_no order by a.r_date asc, b.sch_name asc ");
					DList today = db.executeDList();
					// At most the first 10 due rows run per tick, ordered by r_date and then
					// sch_name. Each row is deleted once it has run, so the rest stay due for the
					// next tick.
					int run_count = 0;
					while(today.next())
					{
						run_count++;
						if(run_count > 10)
							break;
						SchedulerRunner(today.getString("sch_no"),today.getString("r_date"),today.getString("sch_key1"),today.getString("sch_key2"),today.getString("sch_domethod"));
						// SchedulerRunner catches its own exceptions, so the row is removed
						// whether the call succeeded or failed; the result table keeps the
						// outcome.
						db.query(" delete from zenterel_schedule_today where sch_no=:sch_no and r_date=:r_date ");
						db.set("sch_no", today.getString("sch_no"));
						db.set("r_date", today.getString("r_date"));
						db.execute();
					}
				}
			} catch (Exception e) {
				JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"ㆍJSTARKFRAMEWORK SCHEDULER : SERVER ERROR, EXIT :"+e.getMessage());
			}
		} catch (Exception e) {
			JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"ㆍJSTARKFRAMEWORK SCHEDULER :  ERROR, EXIT :"+e.getMessage());
		}
	}

	/**
	 * Builds today's run list once per sch_date. If that date's log row lacks sch_flag Y, it
	 * clears zenterel_schedule_today and expands each active schedule whose date range covers
	 * sch_date into 'yyyy-MM-dd HH:mm' times. It then drops times at or before r_date, marks the
	 * date done and returns the remaining count; otherwise it returns 0.
	 */
	private static int initSchedule(SimpleDataBase conn, String sch_date, String r_date) throws Exception
	{
		int todaycnt = 0;
		SimpleDataBase db = new SimpleDataBase();

		//schedule init
		db.query(" select sch_flag from zenterel_schedule_log where sch_date='"+sch_date+"' ");
		DData log = db.executeDData();
		String sch_flag = log.getString("sch_flag");

		if(!"Y".equals(sch_flag))
		{
			//오늘 작업 등록 시작
			Calendar cal = Calendar.getInstance();
			// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), mapped to the
			// three-letter tokens searched in rp_weeks.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

			String today_week = "";
			if(dayOfWeek == 1) today_week = "sun";
			else if(dayOfWeek == 2) today_week = "mon";
			else if(dayOfWeek == 3) today_week = "tue";
			else if(dayOfWeek == 4) today_week = "wed";
			else if(dayOfWeek == 5) today_week = "thu";
			else if(dayOfWeek == 6) today_week = "fri";
			else if(dayOfWeek == 7) today_week = "sat";
			// This serves the 'last;' token in rp_days, which matches only when today's day string
			// equals this month's final day, such as 30 in a 30-day month.
			int last_day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			String today = DateUtils.getTime("dd");

			db.query(" delete from zenterel_schedule_log where sch_date='"+sch_date+"' ");
			db.execute();

			// The whole today table is cleared, not just this date, so rows left from an earlier
			// day do not carry over.
			db.query(" delete from zenterel_schedule_today ");
			db.execute();
			db.query(" select sch_no, rp_hour, rp_min, rp_term, rp_weeks, rp_days from zenterel_schedule where use_flag='Y' and '"+sch_date+"' between rp_s_date and rp_e_date order by sch_name ");
			DList list = db.executeDList();
			DList todaylist = new DList();
			while(list.next()) {
				int term        = list.getInt("rp_term");
				String weeks    = list.getString("rp_weeks");
				String days     = list.getString("rp_days");

				// Interval jobs step from midnight by rp_term minutes while still on sch_date. For
				// example, term 360 gives 06:00, 12:00 and 18:00, and the next step reaches 00:00
				// of the following day and ends the loop. Term 1440 yields no time, because the
				// first step already leaves the date, and terms above 1440 add nothing.
				if(term > 0) {
					if(term <= 1440) {
						boolean loop_check = true;
						String t_date = sch_date+" 00:00";
						while(loop_check) {
							t_date = getAddMin(t_date,"yyyy-MM-dd HH:mm", list.getInt("rp_term"));
							if(t_date.substring(0,10).equals(sch_date)) {
								DData todaydata = new DData();
								todaydata.set("sch_no", list.getString("sch_no"));
								todaydata.set("t_date", t_date);
								todaylist.add(todaydata);
							} else {
								loop_check = false;
							}
						}
					}
				} else {
					if(!"".equals(weeks)) {
						// rp_weeks is a list searched for semicolon-terminated tokens like 'mon;';
						// when it is non-empty, rp_days is ignored.
						if(weeks.indexOf(today_week+";") > -1) {
							DData todaydata = new DData();
							todaydata.set("sch_no", list.getString("sch_no"));
							todaydata.set("t_date", sch_date+" "+list.getString("rp_hour")+":"+list.getString("rp_min"));
							todaylist.add(todaydata);
						}
					} else {
						if(!"".equals(days)) {
							// rp_days is searched for today's day string followed by ';', so its
							// entries must match the form DateUtils.getTime("dd") returns.
							if(days.indexOf(today+";") > -1) {
								DData todaydata = new DData();
								todaydata.set("sch_no", list.getString("sch_no"));
								todaydata.set("t_date", sch_date+" "+list.getString("rp_hour")+":"+list.getString("rp_min"));
								todaylist.add(todaydata);
							} else if(today.equals(last_day+"") && days.indexOf("last;") > -1) {
								DData todaydata = new DData();
								todaydata.set("sch_no", list.getString("sch_no"));
								todaydata.set("t_date", sch_date+" "+list.getString("rp_hour")+":"+list.getString("rp_min"));
								todaylist.add(todaydata);
							}
						} else {
							// With neither weeks nor days set, the job runs every day at
							// rp_hour:rp_min.
							DData todaydata = new DData();
							todaydata.set("sch_no", list.getString("sch_no"));
							todaydata.set("t_date", sch_date+" "+list.getString("rp_hour")+":"+list.getString("rp_min"));
							todaylist.add(todaydata);
						}
					}
				}
			}

			if(todaylist != null && todaylist.size() > 0) {
				while(todaylist.next()) {
					db.query("insert into zenterel_schedule_today(sch_no,r_date) values(:sch_no, :t_date)");
					db.set("sch_no", todaylist.getString("sch_no"));
					db.set("t_date", todaylist.getString("t_date"));
					db.execute();
				}
			}

			//당일 지난 스케쥴은 삭제
			db.query(" delete from zenterel_schedule_today where r_date<='"+r_date+"' ");
			// Times at or before the current minute are discarded, so a build late in the day does
			// not fire the morning's jobs at once; a job set for exactly this minute is dropped
			// too.
			db.execute();

			//스케쥴 로그 삽입
			db.query(" insert into zenterel_schedule_log(sch_date,sch_flag) values('"+sch_date+"','Y') ");
			// The Y flag is written last; if any earlier step throws, the date's log row is
			// already deleted and the next tick rebuilds the list.
			db.execute();

			db.query(" select count(*) sc_cnt from zenterel_schedule_today ");
			DData todatacnt = db.executeDData();
			todaycnt = todatacnt.getInt("sc_cnt");
		}
		return todaycnt;
	}

	/**
	 * Returns true only when the JSK_SCHEDULER value equals this process's pid:uid, or when no
	 * pool exists at all; any other Redis error yields false.
	 */
	private static boolean getScheduler()
	{
		boolean rvalue = false;
		if(RedisPool.getInstance().jedispool == null)
		{
			return true;
		}
		Jedis jedis = null;
		try
		{
			jedis = RedisPool.getInstance().jedispool.getResource();
			String txt = jedis.get("JSK_SCHEDULER");
			if((ApplicationMaster.pid+":"+ApplicationMaster.uid).equals(txt))
				rvalue = true;
		} catch (Exception e) {
			// Read timeouts and pool exhaustion switch is_redis off, which also makes
			// ZenteRelCollectorPerformance return at its first check.
			if(e.getMessage() != null && (e.getMessage().indexOf("Read timed out") > -1 || e.getMessage().indexOf("Could not get a resource from the pool") > -1))
				ApplicationMaster.is_redis = false;
		} finally {
			if(jedis != null)
				jedis.close();
		}

		return rvalue;
	}
	
	/**
	 * Parses date with the given pattern (yyyyMMddHHmm when blank), adds min minutes and
	 * reformats, so overflow rolls into the next hour or day; for example 23:30 plus 60 gives
	 * 00:30 of the next date. It throws if date does not match the pattern.
	 */
	private static String getAddMin(String date, String type, int min) throws Exception
	{
		if(type == null || "".equals(type))
			type = "yyyyMMddHHmm";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(type, Locale.getDefault());
		cal.setTime(sdf.parse(date));
		cal.add(Calendar.MINUTE, min);
		return sdf.format(cal.getTime());
	}

	public static void SchedulerRunner(String sch_no,String r_date,String sch_key1,String sch_key2,String sch_domethod) {
		String sch_log_no = "";
		try
		{
			SimpleDataBase db = new SimpleDataBase();
			// A millisecond timestamp serves as the run's id, keying both the scheduler_data entry
			// and the result row.
			sch_log_no = CoreUtils.getTime("yyyyMMddHHmmssSSS");
			String s_date = CoreUtils.getTime("yyyy-MM-dd HH:mm:ss");
			ApplicationMaster.scheduler_data.put(sch_log_no, s_date);

			JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"ㆍJSTARKFRAMEWORK SCHEDULER : >> ["+sch_log_no+"]["+sch_no+"]["+s_date+"][START]");

			// The result row is inserted before the call, so a run in progress shows with only
			// s_date set; the update below completes it.
			db.query(" insert into zenterel_schedule_result(sch_log_no, sch_no, sch_date, s_date, r_date) values('"+sch_log_no+"', '"+sch_no+"', '"+CoreUtils.getTime("yyyy-MM-dd")+"', '"+s_date+"', '"+r_date+"') ");
			db.execute();

			String sch_msg = "";
			String sch_result = "S";
			long sch_time = 0;

			try
			{
				SecurityUtils security = new SecurityUtils();
				security.setInit(sch_key1,sch_key2);

				// The encoded value is sent as zenterel_schedule_msg alongside the schedule
				// number.
				String key = security.getEncode("JSTARKSCHEDULE",sch_domethod);

				long start = System.currentTimeMillis();

				HashMap param = new HashMap<>();
				param.put("zenterel_schedule", sch_no);
				param.put("zenterel_schedule_msg", key);
				
				int timeout = JConfig.getInstance().getInt("HTTPCOMPONENTS.timeout");
				
				HttpBean hbean = CoreUtils.toApiPost(ApplicationMaster.scheduler_host+sch_domethod, null, param, null, timeout, true);
				
				sch_msg = hbean.body;
				// A non-200 status marks the run E and replaces the response body with a fixed
				// message; the elapsed time is still recorded.
				if(hbean.status != 200) {
					sch_result = "E";
					sch_msg = "Please check the log.";	
				}
				long end = System.currentTimeMillis();
				sch_time = end - start;
			} catch(Exception e) {
				// On an exception sch_time stays 0 and the exception message becomes sch_msg.
				sch_result = "E";
				sch_msg = e.getMessage();
			}

			String e_date = CoreUtils.getTime("yyyy-MM-dd HH:mm:ss");

			JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"ㆍJSTARKFRAMEWORK SCHEDULER : >> ["+sch_log_no+"]["+sch_no+"]["+e_date+"][END]["+sch_time+" ms]");

			db.query(" update zenterel_schedule_result set e_date='"+e_date+"', sch_time='"+sch_time+"', sch_result='"+sch_result+"', sch_msg=:sch_msg where sch_log_no='"+sch_log_no+"' ");
			db.set("sch_msg", CoreUtils.toByteUtf8String(sch_msg, 2000));
			db.execute();
		} catch(Exception e) {
			JLog.sys("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"ㆍJSTARKFRAMEWORK SCHEDULER : THREAD ERROR : "+e.getMessage());
		} finally {
			// Removing the entry in finally keeps scheduler_data limited to runs still in
			// progress, even when logging or the database fails.
			ApplicationMaster.scheduler_data.remove(sch_log_no);
		}
	}
}
