package org.zenterel.framework.watch;

import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.SimpleDataBase;
import org.zenterel.framework.core.hs.SecurityUtils;
import org.zenterel.framework.core.hs.TrackingThread;
import org.zenterel.framework.web.ZenteRelAction;
import org.zenterel.framework.web.annotation.Link;

/**
 * Test actions for tracking: each prints its request's tracking id; /t8/sch.do answers the scheduler.
 */
public class TrackingAction extends ZenteRelAction {

	@Link({ "/t8/track.do", "/t8/hidden.do" })
	public String doTrack() {
		return TrackingThread.getTracking().tracking_id;
	}

	/** A statement slower than its query_max_time. */
	@Link("/t8/slow.do")
	public String doSlow() throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.setQueryMaxTime(100);
		db.query("select sleep(0.3) s");
		db.executeDData();
		return doTrack();
	}

	/** A failing statement whose exception the action catches. */
	@Link("/t8/bad.do")
	public String doBad() {
		try {
			SimpleDataBase db = new SimpleDataBase();
			db.query("select * from t8_missing_table");
			db.executeDList();
		} catch (Exception expected) {
		}
		return doTrack();
	}

	@Link("/t8/boom/*")
	public String doBoom() throws Exception {
		throw new Exception("t8 boom");
	}

	/** Opens the sealed message with the keys of its schedule row. */
	@Link("/t8/sch.do")
	public String doSchedule() throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.query("select sch_key1, sch_key2 from zenterel_schedule where sch_no=:sch_no");
		db.set("sch_no", ro.getString("zenterel_schedule"));
		DData row = db.executeDData();
		SecurityUtils su = new SecurityUtils();
		su.setInit(row.getString("sch_key1"), row.getString("sch_key2"));
		String msg = ro.getString("zenterel_schedule_msg");
		String[] f = su.getDecode(msg);
		return "ran " + ro.getString("zenterel_schedule") + " " + f[1] + " " + f[3] + " " + su.getDecodeCheck(msg, 120);
	}
}
