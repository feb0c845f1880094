/*
 * Holds one user's session state: raw session string, decode and login flags, identity, language,
 * IP, timezone, last and login values, and ten generic info slots, all starting empty or false.
 */
package org.zenterel.framework.core.hs;

public class UserBean {
	public String session_string = "";
	public boolean session_decode = false;
	public boolean isLogin = false;
	public String client = "";
	public String u_no = "";
	public String id = "";
	public String name = "";
	public String lang = "";
	public String ip = "";
	public String timezone = "";
	public String last = "";
	public String login = "";
	public String info0 = "";
	public String info1 = "";
	public String info2 = "";
	public String info3 = "";
	public String info4 = "";
	public String info5 = "";
	public String info6 = "";
	public String info7 = "";
	public String info8 = "";
	public String info9 = "";
}
