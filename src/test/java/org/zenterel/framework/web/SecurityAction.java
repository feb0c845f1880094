/*
 * Actions under /t5 expose login, logout and the current user to the tests, and echo form fields,
 * a session value and configuration lookups. doUser prints the no-argument and the request-based
 * user views side by side, so a test can compare both in one answer.
 */
package org.zenterel.framework.web;

import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JConfigEx;
import org.zenterel.framework.core.hs.UserBean;
import org.zenterel.framework.web.annotation.Link;

/**
 * Test actions for security: login, the user of later requests, JSSL posts and sealed config values.
 */
public class SecurityAction extends ZenteRelAction {

	@Link("/t5/login.do")
	public String doLogin() throws Exception {
		// Request fields fill u_no, id, name, login and info0; the language and time zone are
		// fixed and all other fields are empty.
		ZenteRelSecurity.setZenterelSession(ro, "web", ro.getIp(), ro.getString("u_no"), ro.getString("id"), ro.getString("name"),
				"ko", "Asia/Seoul", "", ro.getString("login"), ro.getString("info0"), "", "", "", "", "", "", "", "", "");
		return "ok";
	}

	@Link("/t5/user.do")
	public String doUser() throws Exception {
		return show(ZenteRelUser.getUser()) + "|" + show(ZenteRelUser.getUser(ro)) + "|x=" + ro.getString("x");
	}

	@Link("/t5/logout.do")
	public String doLogout() throws Exception {
		ZenteRelSecurity.setZenterelSessionDelete(ro);
		return "bye";
	}

	/** The page that hands the JSSL public part to its script. */
	@Link("/t5/jssl_key.do")
	public String doJsslKey() throws Exception {
		// Returns the value stored in the session under "zenterel_jssl_public".
		return ro.getSession("zenterel_jssl_public");
	}

	@Link("/t5/echo.do")
	public String doEcho() throws Exception {
		// tag is read as a list, so repeated parameters all show.
		return "name=" + ro.getString("name") + ";tag=" + ro.getArrayList("tag");
	}

	@Link("/t5/config.do")
	public String doConfig() throws Exception {
		// The same key is looked up in JConfig and in section "t5" of the JConfigEx instance "t5".
		return JConfig.getInstance().getString(ro.getString("key")) + "|" + JConfigEx.getInstance("t5").getString("t5", ro.getString("key"));
	}

	private static String show(UserBean u) {
		// Comma-joined in a fixed order, which LoginTest's expected strings follow.
		return u.isLogin + "," + u.u_no + "," + u.id + "," + u.name + "," + u.login + "," + u.info0;
	}
}
