/*
 * Keeps one RequestObject per thread; getRequestObject returns what setRequestObject stored on
 * that thread, or null before any set or after remove.
 */
package org.zenterel.framework.core.hs;

import org.zenterel.framework.core.RequestObject;

public class RequestThread
{
	// 요청별 RequestObject를 현재 스레드에 보관한다.
	private static ThreadLocal request = new ThreadLocal();
	
	public static void remove()
	{
		RequestThread.request.remove();
	}
	public static void setRequestObject(RequestObject ro)
	{
		RequestThread.request.set(ro);
	}
	public static RequestObject getRequestObject()
	{
		return (RequestObject) RequestThread.request.get();
		
	}
}
