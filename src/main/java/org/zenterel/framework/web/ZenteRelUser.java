/*
 * Static helpers for the current user: getUser() reads SecurityThread and getUser(ro) reads the
 * session through ZenteRelSecurity, and both return a new empty UserBean instead of null. setUser
 * passes the bean's fields, client through info9, to ZenteRelSecurity.setZenterelSession.
 */
package org.zenterel.framework.web;

import org.zenterel.framework.core.RequestObject;
import org.zenterel.framework.core.hs.SecurityThread;
import org.zenterel.framework.core.hs.UserBean;

public class ZenteRelUser {
	public static UserBean getUser() {
		UserBean user = SecurityThread.getUser();

		if (user == null) {
			return new UserBean();
		}

		return user;
	}

	public static UserBean getUser(RequestObject ro) throws Exception {
		UserBean user = ZenteRelSecurity.getZenterelSession(ro);

		if (user == null) {
			return new UserBean();
		}

		return user;
	}

	public static void setUser(RequestObject ro, UserBean bean) throws Exception {
		ZenteRelSecurity.setZenterelSession(ro, bean.client,
				bean.ip,
				bean.u_no,
				bean.id,
				bean.name,
				bean.lang,
				bean.timezone,
				bean.last,
				bean.login,
				bean.info0,
				bean.info1,
				bean.info2,
				bean.info3,
				bean.info4,
				bean.info5,
				bean.info6,
				bean.info7,
				bean.info8,
				bean.info9);
	}
}
