package org.zenterel.framework.watch;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.zenterel.framework.core.hs.PerformanceManager;

/**

	<pre>
	
		SESSION 활용 Class.
		Application 기동시 Session Listener 등록.
		신규 Session에 대해서 1씩 증가하는 구조로 Session Count 생성
		
		new ZenteRelSessionListener
		
		<listener>
			<listener-class>org.zenterel.framework.watch.ZenteRelSessionListener</listener-class>
		</listener>
		
		
		로 Application 기동시 설정하며
		Performance Manager 에 기록된다.
	
	</pre>

**/

public class ZenteRelSessionListener implements HttpSessionListener 
{

	/**
	 * Returns the shared PerformanceManager counter that the session callbacks below adjust.
	 */
	public static long getCount() { return PerformanceManager.session_count; }
	
	public void sessionCreated(HttpSessionEvent event) { synchronized ( ZenteRelSessionListener.class ) { PerformanceManager.session_count = PerformanceManager.session_count + 1; } }
	
	public void sessionDestroyed(HttpSessionEvent event) 
	{ 
		synchronized ( ZenteRelSessionListener.class ) {
		PerformanceManager.session_count = PerformanceManager.session_count - 1; 
		// Clamped so the count never falls below zero when more destroys than creates have been counted.
		if ( PerformanceManager.session_count < 0 ) { PerformanceManager.session_count = 0; }
		}
	}
	
}
