/*
 * Keeps a user's login details in the request session as one encoded string and rebuilds them from
 * it. setZenterelSession joins a "ZENTEREL" marker, nineteen user fields and "<E>" with "<←>",
 * encodes the result with SecurityUtils keyed by the two ApplicationMaster keys, stores it under
 * "zenterel_session", and puts a matching UserBean on SecurityThread. getZenterelSession reverses
 * this with the same keys and fills a UserBean only when exactly 21 parts come back.
 * getZenterelSessionMessage pulls an encoded value out of a text line and lists its fields, and
 * setZenterelSessionDelete clears the session value and the thread user.
 */
package org.zenterel.framework.web;

import org.zenterel.framework.core.RequestObject;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.SecurityThread;
import org.zenterel.framework.core.hs.SecurityUtils;
import org.zenterel.framework.core.hs.UserBean;

public class ZenteRelSecurity {

	public static UserBean getZenterelSession(RequestObject ro) throws Exception{
		// Reads back the value written by setZenterelSession under the same session key.
		return getZenterelSession(ro.getSession("zenterel_session"));
	}
	
	
	public static UserBean getZenterelSession(String session_string) throws Exception{
		// Every failed check returns this blank bean, so callers get a bean rather than null.
		UserBean user = new UserBean();
		String split = "<←>";
		SecurityUtils security = new SecurityUtils();
		security.setInit(ApplicationMaster.getFirstKey(), ApplicationMaster.getSecondKey());
		// Only the second element of the decoded array holds the joined fields, so fewer than two
		// elements means no usable session.
		String zenterel_session[] = security.getDecode(session_string);
		if (zenterel_session == null || zenterel_session.length < 2) {
			return user;
		}
		// String.split drops trailing empty strings, so the closing "<E>" keeps the count at 21
		// even when info9 is empty; without it an empty info9 would give 20 parts and be rejected.
		String usersession[] = zenterel_session[1].split(split);
		if (usersession == null) {
			return user;
		}
		
		int session_num = usersession.length;
		
		// "ZENTEREL" marker, 19 user fields and the "<E>" terminator
		if (session_num == 21) {
			// A non-empty u_no takes the full copy, and isLogin is set only when login is also
			// non-empty.
			if ("".equals(usersession[3]) == false && "ZENTEREL".equals(usersession[0])) {
				user.client = usersession[1];
				user.ip = usersession[2];
				user.u_no = usersession[3];
				user.id = usersession[4];
				user.name = usersession[5];
				user.lang = usersession[6];
				user.timezone = usersession[7];
				user.last = usersession[8];
				user.login = usersession[9];
				user.info0 = usersession[10];
				user.info1 = usersession[11];
				user.info2 = usersession[12];
				user.info3 = usersession[13];
				user.info4 = usersession[14];
				user.info5 = usersession[15];
				user.info6 = usersession[16];
				user.info7 = usersession[17];
				user.info8 = usersession[18];
				user.info9 = usersession[19];
				if (user.login != null && "".equals(user.login) == false) {
					user.isLogin = true;
				}
			}else if ("".equals(usersession[4]) == false && "ZENTEREL".equals(usersession[0])) {
				// no user number: keep only the basic fields
				user.client = usersession[1];
				user.ip = usersession[2];
				user.id = usersession[4];
				user.lang = usersession[6];
			}
		}
		return user;
	}
	
	public static String getZenterelSessionMessage(String msg) throws Exception{
		StringBuilder rvalue = new StringBuilder();
		
		try {
			// For "x [zenterel_session]=ABC\r\n", splitting on "=" gives two parts, and cutting at
			// the first "\n" and then "\r" leaves "ABC". Any further "=" in the line makes more
			// than two parts and yields an empty result.
			if (msg != null && msg.indexOf("[zenterel_session]=") > -1) {
				String msgs[] = msg.split("=");
				if (msgs != null && msgs.length == 2) {
					msgs = msgs[1].split("\n");
					msgs = msgs[0].split("\r");
					
					UserBean user = getZenterelSession(msgs[0]);
		
					// A blank client, which every rejected session has, produces an empty string.
					if (user.client != null && "".equals(user.client) == false) {
						rvalue.append("[client] "+user.client);
						rvalue.append("\n[ip] "+user.ip);
						rvalue.append("\n[u_no] "+user.u_no);
						rvalue.append("\n[id] "+user.id);
						rvalue.append("\n[name] "+user.name);
						rvalue.append("\n[lang] "+user.lang);
						rvalue.append("\n[timezone] "+user.timezone);
						rvalue.append("\n[last] "+user.last);
						rvalue.append("\n[login] "+user.login);
						rvalue.append("\n[info0] "+user.info0);
						rvalue.append("\n[info1] "+user.info1);
						rvalue.append("\n[info2] "+user.info2);
						rvalue.append("\n[info3] "+user.info3);
						rvalue.append("\n[info4] "+user.info4);
						rvalue.append("\n[info5] "+user.info5);
						rvalue.append("\n[info6] "+user.info6);
						rvalue.append("\n[info7] "+user.info7);
						rvalue.append("\n[info8] "+user.info8);
						rvalue.append("\n[info9] "+user.info9);
					}
					
				}
			}
		} catch (Exception e) {
			
		}
		// Any exception from decoding is swallowed here, so a bad value also returns an empty
		// string.
		return rvalue.toString();
	}
	
	public static void setZenterelSession(
			RequestObject ro,
			String client,
			String ip,
			String u_no,
			String id,
			String name,
			String lang,
			String timezone,
			String last,
			String login,
			String info0,
			String info1,
			String info2,
			String info3,
			String info4,
			String info5,
			String info6,
			String info7,
			String info8,
			String info9
		) throws Exception
	{

		String zenterel_session = "";
		String split = "<←>";

		// The field order must match the indexes read in getZenterelSession. A field containing
		// "<←>" shifts the part count off 21, and the session then decodes to a blank bean.
		zenterel_session = "ZENTEREL"+split+
			client+split+
			ip+split+
			u_no+split+
			id+split+
			name+split+
			lang+split+
			timezone+split+
			last+split+
			login+split+
			info0+split+
			info1+split+
			info2+split+
			info3+split+
			info4+split+
			info5+split+
			info6+split+
			info7+split+
			info8+split+
			info9+split+
			"<E>";
		SecurityUtils security = new SecurityUtils();
		security.setInit(ApplicationMaster.getFirstKey(), ApplicationMaster.getSecondKey());
		String zenterel_session_str = security.getEncode(zenterel_session);

		ro.setSession("zenterel_session", zenterel_session_str);

		// lang and client are also kept as separate, unencoded session values.
		ro.setSession("zenterel_lang", lang);
		ro.setSession("zenterel_client", client);
		
		UserBean user = new UserBean();
		// isLogin is set true whatever login holds, while getZenterelSession sets it only for a
		// non-empty login.
		user.isLogin = true;
		user.client = client;
		user.ip = ip;
		user.u_no = u_no;
		user.id = id;
		user.name = name;
		user.lang = lang;
		user.timezone = timezone;
		user.last = last;
		user.login = login;
		user.info0 = info0;
		user.info1 = info1;
		user.info2 = info2;
		user.info3 = info3;
		user.info4 = info4;
		user.info5 = info5;
		user.info6 = info6;
		user.info7 = info7;
		user.info8 = info8;
		user.info9 = info9;
		user.session_string = zenterel_session_str;
		
		// Code running later on this thread can read the user from SecurityThread without decoding
		// the session.
		SecurityThread.setUser(user);

	}

	public static void setZenterelSessionDelete(RequestObject ro) throws Exception{
		// Only the encoded session and the thread user are cleared. zenterel_lang and zenterel_client
		// stay set.
		ro.setSession("zenterel_session", null);
		SecurityThread.remove();
	}
}
