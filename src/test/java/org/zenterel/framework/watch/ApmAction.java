package org.zenterel.framework.watch;

import org.zenterel.framework.core.SimpleDataBase;
import org.zenterel.framework.web.ZenteRelAction;
import org.zenterel.framework.web.ZenteRelSecurity;
import org.zenterel.framework.web.annotation.Link;

/**
 * Test actions for the APM records: an action error, a slow action, a failing and a slow SQL statement,
 * and a login through the framework's own login path.
 */
public class ApmAction extends ZenteRelAction {

	@Link("/t7/error.do")
	public String doError() throws Exception {
		throw new Exception("t7 error " + ro.getString("m"));
	}

	@Link("/t7/slow.do")
	public String doSlow() throws Exception {
		ro.setActionMaxTime(ro.getLong("max"));
		Thread.sleep(ro.getLong("ms"));
		return "slow";
	}

	@Link("/t7/sqlerror.do")
	public String doSqlError() throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.query("select * from t7_no_such_table where id = :id");
		db.set("id", ro.getString("m"));
		db.execute();
		return "no error";
	}

	@Link("/t7/sqlslow.do")
	public String doSqlSlow() throws Exception {
		SimpleDataBase db = new SimpleDataBase();
		db.setQueryMaxTime(ro.getLong("max"));
		db.query("select sleep(:sec) from dual");
		db.set("sec", ro.getString("sec"));
		db.execute();
		return "sql done";
	}

	@Link("/t7/login.do")
	public String doLogin() throws Exception {
		ZenteRelSecurity.setZenterelSession(ro, "t7", ro.getIp(), "1", ro.getString("id"), "t7", "ko", "", "", "Y", "", "", "", "", "", "", "", "", "", "");
		return "login " + ro.getString("id");
	}
}
