/*
 * Keeps the current thread's UserBean. getUser decodes an undecoded bean's session_string through
 * ZenteRelSecurity, without storing the result back, and returns a new UserBean when none is set
 * or decoding throws.
 */
package org.zenterel.framework.core.hs;

import org.zenterel.framework.web.ZenteRelSecurity;

public class SecurityThread
{
	private static ThreadLocal user = new ThreadLocal();

	public static void remove()
	{
		SecurityThread.user.remove();
	}
	public static void setUser(UserBean bean)
	{
		SecurityThread.user.set(bean);
	}
	public static UserBean getUser()
	{
		UserBean obj = (UserBean) SecurityThread.user.get();
		
		if (obj!=null&&!obj.session_decode)
		{
			try
			{
				obj = ZenteRelSecurity.getZenterelSession(obj.session_string);
				obj.session_decode = true;
			}
			catch (Exception e)
			{
				obj = new UserBean();
			}
		}
		else if (obj==null)
		{
			obj = new UserBean();
		}
		
		return obj;
	}
}
