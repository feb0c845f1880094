/*
 * Builds the XML answer to the management console's periodic realtime poll. A single shared
 * instance serves all requests: toApmRealtime first finds the user id behind the session, and only
 * for the id "ZENTEREL" reads the rows from MeteorManager's performance list. It wraps each row in
 * a message element whose d-tagged children copy or format that row's fields, then writes the
 * whole document to the response. Any other failure is logged with the host, uid and a timestamp.
 */
package org.zenterel.framework.core.hs;

import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.web.ZenteRelSecurity;

/**
* <pre>
* org.zenterel.framework.core.hs
* File Name  : RealtimeManager.java
* Description: 관리 콘솔에서 서버마다 주기적으로 자원정보등을 요청할 때 응답 데이터를 만드는 클래스
* </pre>
*/
@SuppressWarnings("rawtypes")
public class RealtimeManager {
	
	/**
	 * <pre>
	 *  Method: RealtimeManager()
	 *        param: none
	 *        return: none
	 *     Comment: Private 생성자 설정
	 * </pre>
	 */
	private RealtimeManager() {		
	}
	
	/**
	 * The JVM runs this static initializer once, on the first getInstance call, so exactly one
	 * instance is created without explicit locking.
	 */
	private static final class SingletonHolder {
	      static final RealtimeManager instance;
	   	  
		  static {	   
			  instance = new RealtimeManager();
	      }
	 }	
	
	/**
	 * <pre>
	 *  Method: Name : getInstance()
	 *        param: none
	 *        return: RealtimeManager
	 *     Comment: instance 정보 생성
	 * </pre>
	 */
	public static RealtimeManager getInstance() {   	
    	return SingletonHolder.instance;
    	
    }	

	/**
	 * <pre>
	 *  Method: Name : toApmRealtime()
	 *        param: HttpServletRequest request, HttpServletResponse response
	 *        return: none
	 *     Comment: 관리콘솔에서 요청한 Realtime 데이터 만들기 (MeteorManager에서 만들어진 성능 데이터를
	 *              XML로 만들어 응답에 출력한다.)
	 * </pre>
	 */
	public void toApmRealtime(HttpServletRequest request, HttpServletResponse response) {
		try
		{
			String value = "";
			// With no argument, getSession creates a session when the request has none.
			HttpSession session = request.getSession();
			if (session != null)
			{
				try
				{
					// The session attribute is passed as a string to
					// ZenteRelSecurity.getZenterelSession, and the resulting UserBean's id is
					// compared below. Exceptions here are swallowed, so the outer catch never logs
					// them.
					Object object = session.getAttribute("zenterel_session");
					if (object != null)
					{
						value = object.toString();
						UserBean user = ZenteRelSecurity.getZenterelSession(value);
						value = user.id;
					}
				} catch (Exception e)	{					
				}
			}
			// Data is written only when the session user id is "ZENTEREL". Otherwise the response is
			// left without a body.
			if ("ZENTEREL".equals(value)) 
			{			
				response.setContentType("text/xml; charset=UTF-8");		    
		        		        
		        DList list =  MeteorManager.getInstance().getPerformanceInfo();
		        
		        Txt txt = new Txt() ;
				txt.a("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				txt.a("<response>");
				// Read once before the loop, so every message carries the same HTTP request count,
				// written with thousands separators.
				long d99 = PerformanceAgent.getHttpRequest();
				// One message element per row. An empty list still yields a valid document holding
				// only the response element.
				while( list.next() ) {
					txt.a("<message>");										
					txt.a("<d2>"+list.getString("d2")+"</d2>");
					// The d2 field is read as epoch milliseconds and shown as a clock time in the
					// JVM's default time zone.
					txt.a("<d2.1>"+convertTime(list.getLong("d2"))+"</d2.1>");
					txt.a("<d3>"+list.getString("d3")+"</d3>");
					txt.a("<d5>"+list.getString("d5")+"</d5>");
					txt.a("<d7>"+list.getString("d7")+"</d7>");	
					txt.a("<d9>"+list.getString("d9")+"</d9>");
					txt.a("<d10>"+list.getString("d10")+"</d10>");
					txt.a("<d11>"+list.getString("d11")+"</d11>");
					txt.a("<d12>"+list.getString("d12")+"</d12>");
					txt.a("<d13>"+list.getString("d13")+"</d13>");
					txt.a("<d14>"+list.getString("d14")+"</d14>");
					txt.a("<d15>"+list.getInt("d15")+"</d15>");
					txt.a("<d16>"+FileInfoUtils.convertFileSize(list.getLong("d16"))+"</d16>");
					txt.a("<d17>"+list.getString("d17")+"</d17>");
					txt.a("<d18>"+list.getString("d18")+"</d18>");
					txt.a("<d19>"+list.getString("d19")+"</d19>");
					txt.a("<d20>"+list.getString("d20")+"</d20>");	
					txt.a("<d21>"+list.getString("d21")+"</d21>");
					txt.a("<d22>"+list.getString("d22")+"</d22>");
					txt.a("<d23>"+list.getString("d23")+"</d23>");
					txt.a("<d24>"+list.getString("d24")+"</d24>");
					txt.a("<d25>"+CoreUtils.getElapse(list.getLong("d25"))+"</d25>");
					txt.a("<d26>"+list.getString("d26")+"</d26>");
					txt.a("<d27>"+list.getString("d27")+"</d27>");	
					txt.a("<d28>"+list.getString("d28")+"</d28>");
					txt.a("<d29>"+list.getString("d29")+"</d29>");
					txt.a("<d30>"+list.getString("d30")+"</d30>");
					txt.a("<d31>"+list.getString("d31")+"</d31>");
					txt.a("<d32>"+list.getString("d32")+"</d32>");
					txt.a("<d33>"+list.getString("d33")+"</d33>");
					txt.a("<d34>"+list.getString("d34")+"</d34>");
					txt.a("<d35>"+list.getString("d35")+"</d35>");
					txt.a("<d36>"+list.getString("d36")+"</d36>"); 
					txt.a("<d37>"+list.getString("d37")+"</d37>"); 
					txt.a("<d38>"+list.getString("d38")+"</d38>");
					txt.a("<d39>"+list.getString("d39")+"</d39>");
					txt.a("<d40>"+list.getString("d40")+"</d40>");
					txt.a("<d99>"+CoreUtils.toComma(d99+"")+"</d99>");
					txt.a("</message>");						
				}
				txt.a("</response>");
				
				try
				{
					// The document is sent in a single println and then flushed. A failure while
					// writing is swallowed and not logged.
					PrintWriter pw = response.getWriter();
					pw.println(txt.toString());
					pw.flush();
					response.flushBuffer();
					pw.close();
				} catch (Exception e) {}
			}
		}catch(Exception e) {
			// The log line's timestamp uses digits only, e.g. a time of 14:05:09 shows as its date
			// followed by 140509.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    	    String to_time = formatter.format(new java.util.Date());
    	    JLog.err("\u2235["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+to_time+"\u318dJSTARKCONSOLE REALTIME DATA ERROR");
		}
	}
	
	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe and this
	 * method can run on several request threads at once.
	 */
	private String convertTime(long time){
		Date date = new Date(time);
		Format format = new SimpleDateFormat("HH:mm:ss");
		return format.format(date);
	}
}
