/*
 * Builds a RequestObject for running requests without a servlet container. The constructor sets
 * the static ApplicationMaster.jcontext and test_mode, so test mode stays on for the whole JVM
 * afterwards. Each setter stores its value in ro under a fixed key, the session and cookie setters
 * prefixing the given key, and setUser binds the user to the calling thread through
 * SecurityThread.
 */
package org.zenterel.framework.core.hs;

import org.zenterel.framework.core.RequestObject;

public class RequestTestObject 
{
	public RequestObject ro;
	
	public RequestTestObject(String jcontext)
	{
		ApplicationMaster.jcontext = jcontext;
		ApplicationMaster.test_mode = true;
		ro = new RequestObject();
	}
	public void setMethod(String value)
	{
		ro.set("jskroot_test_method",value);	
	}
	public void setIp(String value)
	{
		ro.set("jskroot_clientip",value);
	}
	public void setContentLength(int value)
	{
		ro.set("jskroot_contentlength",value);
	}
	public void setDoMethodName(String value)
	{
		ro.set("jskroot_domethod",value);
	}
	public void setActionClassName(String value)
	{
		ro.set("jskroot_actionclass",value);
	}
	public void setSessionRequestUri(String value)
	{
		ro.set("jskroot_test_requesturi_param",value);
	}
	public void setIsMultiPart(boolean value)
	{
		ro.set("jskroot_test_ismultipart",value);
	}
	public void setIsInsiderRequest(boolean value)
	{
		ro.set("jskroot_test_isinsiderequest",value);
	}
	public void setIsSSL(boolean value)
	{
		ro.set("jskroot_test_isssl",value);
	}
	public void setIsOpendata(boolean value)
	{
		ro.set("j_opendata",value);
	}
	public void setRequestURI(String value)
	{
		ro.set("jskroot_test_requesturi",value);
	}
	public void setSessionID(String value)
	{
		ro.set("jskroot_test_sessionid",value);
	}
	public void setSessionTime(int value)
	{
		ro.set("jskroot_test_sessiontime",value);
	}
	public void setSession(String key,String value)
	{
		// For example setSession("lang", "ko") stores "ko" under "jskroot_test_session_lang".
		ro.set("jskroot_test_session_"+key,value);
	}
	public void setCookie(String key,String value)
	{
		ro.set("jskroot_test_cookie_"+key,value);
	}
	public void setUser(UserBean user)
	{
		SecurityThread.setUser(user);
	}
}
