package org.zenterel.framework.web;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.RequestDispatcher;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.RequestObject;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.ZenteRelActionInterface;
import org.zenterel.framework.core.hs.ObjectUtils;
import org.zenterel.framework.core.hs.RequestThread;
import org.zenterel.framework.core.hs.TrackingMap;

/**

	<pre>
	
		Custom Object Return / PrintWriter Method
		
		org.zenterel.framework.web.ZenteRelAction
			implements ZenteRelActionInterface
	
	</pre>
**/
public abstract class ZenteRelAction implements ZenteRelActionInterface {
	
	protected RequestObject ro = RequestThread.getRequestObject();
	protected String jcontext = CoreUtils.getContext();
	
	protected StringBuilder test_result;
	
	public final void setTestMode(RequestObject ro) { this.ro = ro; this.test_result = new StringBuilder(); }
	
	public final String getTestResult() { return test_result.toString(); }
	
	public final void toPrint(String msg) throws Exception {
		if ( ro != null && ro.getResponse() != null ) {
			try {
				TrackingMap.capture("H", "S", "", msg, "");
				if ( msg != null && !"".equals(msg) ) {
					PrintWriter pw = ro.getResponse().getWriter();
					pw.println(msg);
					pw.flush();
					ro.getResponse().flushBuffer();
					pw.close();
				}
			} catch ( Exception e ) {
			} finally { TrackingMap.capture("H", "E", "", "", ""); }
		} else if ( ro != null && ApplicationMaster.test_mode == true ) {
			test_result.append(msg);
		}
	}
	
	public final void toPrint(Object msg) throws Exception {
		try { if ( msg != null ) { toPrint(msg.toString()); } } catch ( Exception ignore ) {}
	}
	
	
	public final void toView(String url) throws Exception {
		if ( ro != null && ro.getRequest() != null ) {
			try {
				TrackingMap.capture("F", "S", url, "", CoreUtils.toString(ro.size()));
				if ( !url.toLowerCase().endsWith(".jsp") ) { throw new Exception("invalid forward url : "+url); }
				ro.getRequest().setAttribute("jskroot_view_page", url);
				ro.getRequest().setAttribute("jcontext", CoreUtils.getContext());
				ro.getRequest().setAttribute("ro", ro);
				RequestDispatcher view = ro.getRequest().getRequestDispatcher(url);
				view.forward(ro.getRequest(), ro.getResponse());
				JConfig conf = JConfig.getInstance();
				if ( conf.getBoolean("HTTP.request_log") == true ) { JLog.info("\n\u318dVIEW : "+url); }
			} finally { TrackingMap.capture("F", "E", "", "", ""); }
		} else if ( ro != null && ApplicationMaster.test_mode == true ) {
			test_result.append(url);
		}
	}
	
	public final void toInclude(String url) throws Exception {
		if ( ro != null && ro.getRequest() != null ) {
			try {
				TrackingMap.capture("I", "S", url, "", CoreUtils.toString(ro.size()));
				if ( !url.toLowerCase().endsWith(".jsp") ) { throw new Exception("invalid include url : "+url); }
				ro.getRequest().setAttribute("jcontext", CoreUtils.getContext());
				ro.getRequest().setAttribute("ro", ro);
				RequestDispatcher view = ro.getRequest().getRequestDispatcher(url);
				view.include(ro.getRequest(), ro.getResponse());
			} finally { TrackingMap.capture("I", "E", "", "", ""); }
		} else if ( ro != null && ApplicationMaster.test_mode == true ) {
			test_result.append(url);
		}
	}
	
	public final void toRedirect(String url) throws Exception {
		if ( ro != null && ro.getRequest() != null ) {
			try {
				TrackingMap.capture("R", "S", url, "", "");
				ro.getResponse().sendRedirect(url);
			} finally { TrackingMap.capture("R", "E", "", "", ""); }
		} else if ( ro != null && ApplicationMaster.test_mode == true ) {
			test_result.append(url);
		}
	}
	
	public final void toMove(String url) throws Exception {
		this.toMove(url, "");
	}
	
	public final void toMove(String url, String msg) throws Exception {
		this.toMove(url, msg, "", "");
	}
	
	public final void toMove(String url, String msg, String target, String script) throws Exception {
		if ( ro != null && ro.getRequest() != null ) {
			try {
				
				TrackingMap.capture("M", "S", url, "", CoreUtils.toString(ro.size()));
				
				StringBuilder form_str = new StringBuilder();
				form_str.append("<!DOCTYPE html>\n");
				form_str.append("<html lang=\"ko\">\n");
				form_str.append("<head>\n");
				form_str.append("<script type=\"text/javascript\">\n");
				form_str.append("function jskfn_tomove(){\n");
				if ( msg != null && !"".equals(msg) ) { form_str.append("alert(\""+toScriptString(msg)+"\");\n"); }
				if ( script != null && !"".equals(script) ) { form_str.append(" "+script+" \n"); }
				form_str.append("zenterel_tomove_form.submit();\n");
				form_str.append("}\n");
				form_str.append("</script>\n");
				form_str.append("</head>\n");
				form_str.append("<body onload=\"jskfn_tomove()\">\n");
				
				form_str.append("<form name=\"zenterel_tomove_form\" id=\"zenterel_tomove_form\" method=\"POST\" action=\""+toAttribute(url)+"\" ");
				
				if ( target != null && !"".equals(target) ) { form_str.append(" target=\""+toAttribute(target)+"\" "); }
				
				form_str.append(">\n");
				form_str.append("<input type=\"hidden\" id=\"jstt_id\" name=\"jstt_id\" value=\""+ro.toEncode(ro.getSessionId())+"\" />\n");
				
				StringBuilder value_str = new StringBuilder();
				Set set = ro.keySet();
				Iterator keys = set.iterator();
				String key = ""; 
				String value = "";
				int key_array_size = 0;
				if ( keys != null )
				{
					int seq = 0;
					while ( keys.hasNext() )
					{
						key = (String) keys.next();
						if ( key.indexOf("jskroot_") < 0 && !("submit").equals(key) )
						{
							ArrayList key_array = ro.getArrayList(key);
							key_array_size = key_array.size();
							if ( seq == 1 ) { value_str.append("::"+"←"+"::"); } else if ( seq == 0) { seq = 1; }	
							if ( key_array_size > 1 )
							{
								for ( int ii = 0; ii < key_array_size; ii++ )
								{
									if ( ii > 0 ) { value_str.append("::"+"←"+"::");	}
									value = toRaw(key_array.get(ii).toString());
									value_str.append(key+"::"+"→"+"::"+value);	
								}
							}
							else
							{
								value = toRaw(ro.getString(key));
								value_str.append(key+"::"+"→"+"::"+value);
							}
						}
					} // end While
				} // end not null Key Set
				form_str.append("<input type=\"hidden\" id=\"jstt_value\" name=\"jstt_value\" value=\""+ro.toEncode(value_str.toString())+"\" />\n");
				form_str.append("</form>\n");
			
				form_str.append("</body>\n");
				form_str.append("</html>\n");
				PrintWriter pw = ro.getResponse().getWriter();
				pw.println(form_str.toString());
				pw.flush();
				pw.close();
			
			} finally { TrackingMap.capture("M", "E", "", "", ""); }
		
		} else if ( ro != null && ApplicationMaster.test_mode == true ) {
			test_result.append("[URL:"+url+"] [MESSAGE:"+msg+"] [TARGET:"+target+"] [SCRIPT:"+script+"]");
		}
	}
	
	
	
	
	
	private static String toScriptString(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt(i);
			switch ( c ) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\u0022"); break;
				case '\'': sb.append("\\u0027"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// toMove carries the values as they were posted; the target escapes them again on reading
	private static String toRaw(String text) { return ApplicationMaster.to_html ? CoreUtils.reHtml(text) : text; }
	
	private static String toAttribute(String text) {
		if ( text == null ) { return ""; }
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt(i);
			switch ( c ) {
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public final Object toBean(Object bean) throws Exception { return ObjectUtils.RequestToObject(ro, bean); }
	
	public final void setParamSet(String cache_name) throws Exception { ro.setParamSet(cache_name); }
	
	public final void setParam(String key) throws Exception { ro.setParam(key); }
	
	public final void setParam(String[] keys) throws Exception { ro.setParam(keys); }
	
	public final void setEncode(String key) throws Exception { ro.setEncode(key); }
	
	public final void setDecode(String key) throws Exception { ro.setDecode(key); }
	
	public final void setDocumentXML() throws Exception {
		if ( ro.getRequest() != null ) {
			ro.getRequest().setCharacterEncoding("utf-8");
			ro.getResponse().setContentType("text/xml");
		}
	}
	
	public final void setDocumentJSON() throws Exception {
		if ( ro.getRequest() != null ) {
			ro.getRequest().setCharacterEncoding("utf-8");
			ro.getResponse().setContentType("application/json");
		}
	}
	
	public final void setHttpStatus(int state) throws Exception {
		if ( ro.getRequest() != null ) {
			ro.getResponse().setStatus(state);
		}
	}
	
	public final String getLink(int i) throws Exception {
		String value = "";
		if ( ro.getRequest() != null ) {
			value = CoreUtils.toNull( ro.getRequest().getAttribute("jskroot_link_"+i) );
		} else if ( ApplicationMaster.test_mode == true ) {
			value = ro.getString("jskroot_link_"+i);
		}
		return value;
	}
	
	public final boolean isRestfulList(int i) throws Exception {
		if ( "GET".equals(ro.getMethod()) ) {
			if ( "".equals(getLink(i+1)) ) { return true; }
		}
		return false;
	}
	
	public final boolean isRestfulInsert(int i) throws Exception {
		if ( "POST".equals(ro.getMethod()) ) {
			if ( "".equals(getLink(i+1)) ) { return true; }
		}
		return false;
	}
	
	public final boolean isRestfulView(int i) throws Exception {
		if ( "GET".equals(ro.getMethod()) ) {
			if ( !"".equals(getLink(i+1)) ) { return true; }
		}
		return false;
	}
	
	public final boolean isRestfulUpdate(int i) throws Exception { 
		if ( "PUT".equals(ro.getMethod()) ) {
			if ( !"".equals(getLink(i+1)) ) { return true; }
		}
		return false;
	}
	
	public final boolean isRestfulDelete(int i) throws Exception {
		if ( "DELETE".equals(ro.getMethod()) ) {
			if ( !"".equals(getLink(i+1)) ) { return true; }
		}
		return false;
	}

	public final void addModel(String name, Object object, boolean withro) {
		if ( ro != null && ro.getRequest() != null ) {
			if ( name != null && !"".equals(name) ) {
				if ( !"ro".equals(name) ) {
					ro.getRequest().setAttribute(name, object);
				}
			}
		} else if ( ro != null && ApplicationMaster.test_mode == true ) {
			ro.put("jskroot_model_"+name, object);
		}
		if ( withro == true ) { ro.set(name, object); }
	}
	
	public final void addModel(String name, Object object) throws Exception { addModel(name, object, false); }
	
	public final Object getModel(String name) throws Exception {
		if ( ro != null && ro.getRequest() != null ) {
			return ro.getRequest().getAttribute(name);
		} else if ( ro != null && ApplicationMaster.test_mode == true ) {
			return ro.get("jskroot_model_"+name);
		}
		return null;
	}
	
	public final boolean isError() throws Exception { return !ro.nullString("jskroot_error"); }
	
	public final String getError() throws Exception { return ro.getString("jskroot_error"); }
	
	public final void setError() throws Exception { setError("ERROR"); }
	
	public final void setError(String message) throws Exception {
		if ( message == null || "".equals(message) ) { message = "ERROR"; }
		ro.set("jskroot_error", message);
	}
	
	public final boolean isFailure() throws Exception { return !ro.nullString("jskroot_failure"); }
	
	public final String getFailure() throws Exception { return ro.getString("jskroot_failure"); }
	
	public final void setFailure() throws Exception { setFailure("FAILURE"); }

	public final void setFailure(String message) throws Exception {
		ro.initUnique();
		ro.delFile();
		if ( message == null || "".equals(message) ) { message = "FAILURE"; }
		ro.set("jskroot_failure", message);
	}
	
	// -------- overridable hook method area ------- //
	
	public Boolean StartAction() throws Exception { return new Boolean(true); } 
	
	public Boolean StartMethod() throws Exception { return new Boolean(true); }
	
	public void FinishMethod() throws Exception {}
	
	public void FinishAction() throws Exception {}
	
	
}
