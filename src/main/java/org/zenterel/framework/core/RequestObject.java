/*
 * Holds one request's parameters in a map whose keys are lower-cased on write and on lookup, next
 * to internal "jskroot_" entries such as the servlet request, response, session and cookies, which
 * the copy, dump and clear methods skip. Typed getters all go through getString, which takes the
 * first element of an array and HTML-escapes the result when ApplicationMaster.to_html is set.
 * Session and cookie helpers write to the HttpSession, to the MemDB store when
 * SERVER.session.storage is "redis", and to the response. Each value is mirrored under a
 * "jskroot_session_" or "jskroot_cookie_" key. With no request attached and
 * ApplicationMaster.test_mode on, they use "jskroot_test_" keys instead.
 */
package org.zenterel.framework.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.FileBean;
import org.zenterel.framework.core.hs.SecurityUtils;
import org.zenterel.framework.web.annotation.AnnotationsManager;

/**
 * The raw HashMap stores Object values. The set, remove and getter methods lower-case keys, but
 * the inherited put and the get override use the key exactly as given, so an entry written through
 * put with upper-case letters cannot be found by getString.
 */
public class RequestObject extends HashMap implements Serializable{    
    private static final long serialVersionUID = 6834643409397318150L;
    
    public boolean isAppErrorCheck = false;
    
    /**
     * Serialized parameter cache for the active cache name. setParamSet loads it from the session,
     * setParam rewrites it and setDelAll empties it.
     */
    private String j_param_word = "";
    /** j_param_name */
    private String j_param_name = "";
    /**
     * Session token for the MemDB store. getTocken fills it on first use and sends it as the
     * JSTARKTOKEN cookie, and setSessionInvalidate replaces it.
     */
    public String token = "";
    /**
     * 클라이언트 IP
     * @return
     */
    public String getIp()
    {
        // Reads the "jskroot_clientip" entry, so it returns "" until something stores that key; it
        // does not ask the servlet request.
        return getString("jskroot_clientip");
    }
    
    /**
     * 요청 데이터 길이
     * @return
     */
    public long getLength()
    {
        // Returns 0 when there is neither a request nor test mode. Otherwise the
        // "jskroot_contentlength" entry must hold a decimal number, because the
        // NumberFormatException from parseLong is not caught here.
        if(getRequest()==null && !ApplicationMaster.test_mode) return 0;
        
        return Long.parseLong(getString("jskroot_contentlength"));
    }
    
    /**
     * 메소드(GET|POST|PUT|DELETE)
     */
    public String getMethod()
    {
        // The live method is upper-cased so isGet, isPost, isPut and isDelete can compare it with
        // upper-case constants; the test-mode value is returned exactly as stored.
        if(getRequest()!=null)
            return getRequest().getMethod().toUpperCase();
        else if(ApplicationMaster.test_mode) 
            return getString("jskroot_test_method");
        else
            return "";
    }
    
    /**
     * 프로토콜[http,https]과 도메인(설정에 따라 포트번호 포함)
     * @return
     */
    public String getDomain() {
        // An empty result means the host was rejected, so callers get "" rather than a partial
        // URL.
        String rvalue = "";
        
        boolean check = true;
        // With SERVER.domain_check on, a host that ApplicationMaster.isValidDomain rejects sets
        // check to false and the method returns "". A request must be attached, since the host
        // name is read from it.
        if(JConfig.getInstance().getBoolean("SERVER.domain_check")) {
            if(!ApplicationMaster.isValidDomain(getRequest().getServerName().toLowerCase())) check = false;
        }
        
        if(check)
        {
            if(JConfig.getInstance().getBoolean("SERVER.ssl"))
            {
                int ssl_port = JConfig.getInstance().getInt("SERVER.ssl_port");
                if(ssl_port==443)
                {
                    rvalue = "https://"+getRequest().getServerName();
                }
                else
                {
                    rvalue = "https://"+getRequest().getServerName()+":"+ssl_port;
                }
            }
            else
            {
                // Without SERVER.ssl the scheme is http and no port is added yet; the block below
                // may append one.
                rvalue = "http://"+getRequest().getServerName();
            }    
        }
        
        // SSL이 443 아닌 포트이면 위에서 이미 ssl_port를 붙였다
        if(rvalue!=null && !"".equals(rvalue) && JConfig.getInstance().getBoolean("SERVER.domain_port") && !(JConfig.getInstance().getBoolean("SERVER.ssl") && JConfig.getInstance().getInt("SERVER.ssl_port")!=443)) {
            
            String port = ApplicationMaster.port;
            
            if(!"80".equals(port)) {
                rvalue += ":"+port;
            }
        }
        
        return rvalue;
    }
    
    /**
     * 도메인, 프로토콜[http,https]과 포트번호를 제외한 url
     * @return
     */
    public String getUrl()
    {
        // Returns the stored "jskroot_url" entry, or "" when it is absent; setSessionRequestUri
        // prefers it over the servlet URI.
        return getString("jskroot_url");
    }
    
    /**
     * Action Class.Method에서 Class명
     * @return
     */
    public String getActionClassName()
    {
        // Keeps only the text after the last dot, so "a.b.BoardAction" becomes "BoardAction". A
        // value without dots is returned unchanged, and a missing entry gives "".
        String actionclass = getString("jskroot_actionclass");
        if(actionclass!=null && !"".equals(actionclass))
        {
            String[] actionclasses = actionclass.split("[.]");
            if(actionclasses!=null && actionclasses.length>0)
            {
                actionclass = actionclasses[actionclasses.length-1];
            }
        }
        return actionclass;
    }
    
    /**
     * Action Class.Method에서 Method명
     * @return
     */
    public String getDoMethodName()
    {
        // Returns "jskroot_domethod" as stored; delFile combines it with the action class to look
        // up the upload folder.
        return getString("jskroot_domethod");
    }
    
    /**
     * 인증하거나 페이지 이동시 돌아오게 하기 위해 세션에 Uri와 파라미터값을 저장한다.<br>
     * 값을 저장해야 하는 곳에서 호출하면 됨.<br>
     * @throws Exception 
     */
    public void setSessionRequestUri() throws Exception
    {
        // The URI comes from "jskroot_url" when that is set, otherwise from the servlet request. A
        // non-empty query string is then appended, so "/board/list" with query "page=2" is saved
        // as "/board/list?page=2".
        String lasturi = "";
        if(!nullString("jskroot_url"))
        {
            lasturi = getString("jskroot_url"); 
        }
        else if(getRequest()!=null)
        {
            lasturi = getRequest().getRequestURI();    
        }
        
        String lastparam = "";        
        if(getRequest()!=null)
        {
            // The check below treats both null and an empty result from CoreUtils.toNull as no
            // query string.
            lastparam = CoreUtils.toNull(getRequest().getQueryString());
        }
        
        if(lastparam!=null && !"".equals(lastparam)){
            lasturi += "?"+lastparam;
        }
        // In test mode the whole value is replaced by the "jskroot_test_requesturi_param" entry,
        // discarding the URI built above.
        if(ApplicationMaster.test_mode)
        {
            lasturi = getString("jskroot_test_requesturi_param");
        }
        
        // Stored through setSession, so it reaches the HttpSession and, with redis storage, MemDB;
        // getSessionRequestUri reads it back.
        this.setSession("zenterel_requesturi", lasturi);
    }
    
    public void setActionMaxTime(long max_time) throws Exception
    {
        // Stored as a Long under "jskroot_action_max_time". As a "jskroot_" key it is skipped by
        // copies, dumps and setStringDelAll.
        this.set("jskroot_action_max_time", max_time);
    }
    
    /**
     * 인증하거나 페이지 이동시 돌아오게 하기 위해 세션에 저장된 Uri와 파라미터값을 가져온다.<br>
     * @return
     */
    public String getSessionRequestUri()
    {
        // Test mode returns the "jskroot_test_requesturi_param" entry directly instead of going
        // through getSession.
        if(ApplicationMaster.test_mode)
        {
            return this.getString("jskroot_test_requesturi_param");
        }
        return this.getSession("zenterel_requesturi");
    }
    
    /**
     * 메소드가 Get 타입인지 유무
     * @return
     */
    public boolean isGet()
    {
        // Returns false when there is no request and no test mode. Otherwise it compares
        // getMethod, which is upper-cased only for live requests, so a test-mode value "get" does
        // not match.
        if(getRequest()==null && !ApplicationMaster.test_mode) return false;
        boolean flag = false;
        String method = getMethod();
        if("GET".equals(method)) flag = true;
        return flag;
    }
    
    /**
     * 메소드가 Post 타입인지 유무
     * @return
     */
    public boolean isPost()
    {
        // Same guard and comparison as isGet, against "POST".
        if(getRequest()==null && !ApplicationMaster.test_mode) return false;
        boolean flag = false;
        String method = getMethod();
        if("POST".equals(method)) flag = true;
        return flag;
    }
    
    /**
     * 메소드가 Put 타입인지 유무
     * @return
     */
    public boolean isPut()
    {
        // Same guard and comparison as isGet, against "PUT".
        if(getRequest()==null && !ApplicationMaster.test_mode) return false;
        boolean flag = false;
        String method = getMethod();
        if("PUT".equals(method)) flag = true;
        return flag;
    }
    
    /**
     * 메소드가 Delete 타입인지 유무
     * @return
     */
    public boolean isDelete()
    {
        // Same guard and comparison as isGet, against "DELETE".
        if(getRequest()==null && !ApplicationMaster.test_mode) return false;
        boolean flag = false;
        String method = getMethod();
        if("DELETE".equals(method)) flag = true;
        return flag;
    }
    
    /**
     * multipart/form-data 여부
     * @return
     */
    public boolean isMultiPart()
    {
        boolean flag = false;
        if(getRequest()!=null)
        {
            String v_contentType = getRequest().getContentType();
            // This is a substring test, so a header such as "multipart/form-data; boundary=xyz"
            // counts. Test mode returns the "jskroot_test_ismultipart" entry instead.
            if(v_contentType!=null && !"".equals(v_contentType) && v_contentType.indexOf("multipart/form-data")>=0) flag = true;
        }
        else if(ApplicationMaster.test_mode) 
        {
            return getBoolean("jskroot_test_ismultipart");
        }
        
        return flag;
    }
    
    public boolean isInsideRequest()
    {
        // True when the host in the Referer header equals the host of the request URL, ignoring
        // scheme and port; test mode reads "jskroot_test_isinsiderequest".
        boolean flag = false;
        if(getRequest()!=null)
        {
            try {
                String current_req = getRequest().getRequestURL().toString();
                String send_req = getRequest().getHeader("Referer");
                
                String[] current_url = current_req.split("/");
                String[] send_url = send_req.split("/");
                
                String[] current_str = current_url[2].split(":");
                String[] send_str = send_url[2].split(":");
                
                if(current_str[0].equals(send_str[0])) {
                    flag = true;
                }
            } catch (Exception e) {
                
            }
        }
        else if(ApplicationMaster.test_mode) 
        {
            return getBoolean("jskroot_test_isinsiderequest");
        }
        
        return flag;
    }
    
    
    public boolean isSSL()
    {
        // True only when the scheme is exactly "https"; test mode reads "jskroot_test_isssl".
        boolean rvalue = false;
        if(getRequest()!=null)
        {
            HttpServletRequest request = getRequest();
            String url = request.getScheme();
            if(url.equals("https")) rvalue = true;
        }
        else if(ApplicationMaster.test_mode) 
        {
            return getBoolean("jskroot_test_isssl");
        }
        
        return rvalue;
    }
    
    /**
     * RequestObject이 비었는지 검사한다.<br>
     */
    public boolean isNull()
    {
        // The loop counts at most one key, so the result is true only when the map has no entries
        // at all, "jskroot_" entries included. An object carrying only its servlet request is
        // therefore not null.
        int i = 0;
        Set set = super.keySet();
        Iterator keys = set.iterator();
        
        if(keys!=null)
        {
            while(keys.hasNext())
            {
                if(i!=0) break;
                i++;
            }
        }
        
        if(i==0)
        {
            return true;
        }
        
        return false;
    }
    
    public boolean isOpendata()
    {
        // Boolean parse of the "j_opendata" parameter, so only "true" in any letter case gives
        // true.
        return getBoolean("j_opendata");        
    }
    
    /**
     * Returns the servlet request URI, the "jskroot_test_requesturi" entry in test mode, or ""
     * otherwise.
     */
    public String getRequestURI(){
        String value = "";
        if(getRequest()!=null)
        {
            value = getRequest().getRequestURI();
        }
        else if(ApplicationMaster.test_mode) 
        {
            value = getString("jskroot_test_requesturi");
        }
        return value;
    }
    
    
    /**
     * 요청정보를 출력하기위하기 위한 데이터르 StringBuilder로 가져온다.<br>
     * Session, Cookie는 선택<br>
     * @return
     */
    protected String getInfo(boolean flag)
    {
        // Builds the dump text. flag true adds a timestamp header plus the session and cookie
        // sections, while flag false gives request details and parameters only. The counter i
        // numbers lines continuously across all sections.
        int i = 0;
        
        Set set = super.keySet();
        Iterator keys = set.iterator();

        StringBuilder log = new StringBuilder();

        if(flag)
        {
            //############################# 정보 시작 #############################
            log.append("\n"); 
            log.append("#### RequestObject print ####\n");
            log.append("# Time : "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date())+"\n");
        }
        
        // Request details are included only when a request is attached or test mode is on.
        if(getRequest()!=null || ApplicationMaster.test_mode)
        {
            log.append("# ClientIp : "+getIp()+"\n");
            log.append("# URL : "+getRequestURI()+"\n");
            
            // getLength parses "jskroot_contentlength", so this line needs that entry to be
            // numeric.
            log.append("# Length : "+getLength()+"\n");
            
            
            // Only POST lines are labelled multipart; other methods print the bare method name.
            if("POST".equals(getMethod()))
            {
                if(isMultiPart())
                {
                    log.append("# Method : "+getMethod()+" [multipart/form-data]\n");
                }
                else
                {
                    log.append("# Method : "+getMethod()+"\n");
                }
            }
            else
            {
                log.append("# Method : "+getMethod()+"\n"); 
            }
        }
        //############################# 정보 끝 #############################
        
        
        //############################# Value 시작 #############################
        log.append("# Value :\n");
        
        String key = "";
        String value = "";
        
        ArrayList key_array;
        int key_array_size = 0;
        
        if(keys!=null)
        {
            while(keys.hasNext())
            {
                key = (String) keys.next();
                
                // This is a substring test, so any key containing "jskroot_" anywhere, not only as
                // a prefix, is left out of the dump.
                if(key.indexOf("jskroot_")<0)
                {
                    key_array = getArrayList(key);
                    
                    key_array_size = key_array.size();
                    
                    // Multi-valued parameters get one "[param array]" line per element. Single
                    // values print through getString and are therefore escaped when to_html is on.
                    if(key_array_size>1)
                    {
                        for(int ii=0;ii<key_array_size;ii++)
                        {
                            i++;
                            log.append(" "+i+". [param array] "+key+"="+key_array.get(ii).toString()+"\n");
                        }
                    }
                    else
                    {
                        i++;
                        log.append(" "+i+". [param] "+key+"="+getString(key)+"\n");
                    }
                }
            }
        }
        //############################# Value 끝 #############################
        
        
        //############################# Session 시작 #############################
        
        if(getRequest()!=null && flag)
        {
            // getSessionAll reads MemDB when redis storage is configured and the HttpSession
            // otherwise, so this section shows whichever store is active.
            HashMap session = getSessionAll();
            
            if(getRequest()!=null)
            {
                if(session!=null)
                {
                    Set sset = session.keySet();
                    Iterator skeys = sset.iterator();
                    
                    if(skeys!=null)
                    {
                        while(skeys.hasNext())
                        {
                            key = (String) skeys.next();
                            // The cast requires String values; the HttpSession path of
                            // getSessionAll stores getSession results, which are always strings.
                            value = (String) session.get(key);
                            
                            i++;
                            log.append(" "+i+". [session] "+key+"="+value+"\n");
                        }
                    }
                }
            }
            else if(ApplicationMaster.test_mode)
            {
                keys = set.iterator();
                
                if(keys!=null)
                {
                    while(keys.hasNext())
                    {
                        key = (String) keys.next();
                        if(key.indexOf("jskroot_test_session_")>-1)
                        {
                            // 21 is the length of "jskroot_test_session_", so the substring is the
                            // bare session key.
                            key = key.substring(21);
                            
                            value = this.getString(key);
                            i++;
                            log.append(" "+i+". [session] "+key+"="+value+"\n");
                        }
                    }
                }
            }
            //############################# Session 끝 #############################
            
            
            //############################# Cookie 시작 #############################
            Cookie[] cookies = getHttpCookies();
            
            // Cookies come from the "jskroot_cookies" entry rather than the live request, and
            // their values are URL-decoded for display.
            if(cookies!=null)
            {
                for(int j=0;j<cookies.length;j++)
                {
                    i++;
                    log.append(" "+i+". [cookie] "+cookies[j].getName()+"="+CoreUtils.getURLDecoder(cookies[j].getValue())+"\n");
                }
            }
            else if(ApplicationMaster.test_mode)
            {
                keys = set.iterator();
                
                if(keys!=null)
                {
                    while(keys.hasNext())
                    {
                        key = (String) keys.next();
                        if(key.indexOf("jskroot_test_cookie_")>-1)
                        {
                            // 20 is the length of "jskroot_test_cookie_", so the substring is the
                            // bare cookie name.
                            key = key.substring(20);
                            
                            value = this.getString(key);
                            i++;
                            log.append(" "+i+". [cookie] "+key+"="+value+"\n");
                        }
                    }
                }
            }
            //############################# Cookie 끝 #############################
        }
        
        return log.toString();
    }
    
    /**
     * 요청정보[URL, Session, Cookie, Param, 파라미터가 업로드 데이터인지를 출력한다.<br>
     */
    public void print()
    {
        // Logs the full dump through JLog.info only when ApplicationMaster.print_log is set;
        // otherwise nothing is built.
        if(ApplicationMaster.print_log)
            JLog.info(getInfo(true));
    }
    
    /**
     * 요청정보[URL, Session, Cookie, Param, 파라미터가 업로드 데이터인지를 출력한다.<br>
     * print()에서 [session],[cookie]를 제외한 정보<br>
     */
    public String getAttribute()
    {
        // Gives the same dump without the timestamp header, session and cookies, and returns it
        // instead of logging it.
        return getInfo(false);
    }
    
    /**
     * RequestObject의 모든 데이터를 삭제한다.<br>
     */
    public void setDelAll()
    {
        // Besides resetting the cache fields, super.clear removes the "jskroot_" entries too.
        // Afterwards getRequest, getResponse and getHttpSession return null, and most methods fall
        // back to their test-mode or empty branches.
        j_param_word = "";
        j_param_name = "";
        super.clear();
    }
    
    public HttpServletResponse getResponse()
    {
        HttpServletResponse response = null;
        
        try {
            // A value of another type makes the cast throw, which is caught and reported as null;
            // a missing entry also yields null.
            response = (HttpServletResponse) super.get("jskroot_response");
        } catch (Exception e) {
            response = null;
        }
        
        return response;
    }
    
    public HttpServletRequest getRequest()
    {
        HttpServletRequest request = null;
        try {
            // Same lookup rule as getResponse, for the "jskroot_request" entry.
            request = (HttpServletRequest) super.get("jskroot_request");
        } catch (Exception e) {
            request = null;
        }
        
        return request;
    }
    
    /**
     * Joins the body lines without their line breaks, so "a\nb" comes back as "ab". Any exception
     * leaves the result "": for example, no attached request, or a reader the servlet refuses
     * because getInputStream was already used.
     */
    public String getRequestBody() {
        String value = "";
        try 
        {
            StringBuffer sb = new StringBuffer();
            String line = null;
            BufferedReader reader = getRequest().getReader();
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            value = sb.toString();
        }catch (Exception e) {                
        }
        
        return value;
    }
    
    /**
     * RequestObject의 전송값을 복사한다.<br>
     * jskroot_가 포함되지 않은 키에 한해서 복사한다.
     * @param ro
     */
    public void setRequestObject(RequestObject ro)
    {
        // Copies from ro every entry whose key lacks "jskroot_", overwriting same-named keys here.
        // Values are fetched raw through getObject, so no HTML escaping or array flattening
        // happens, and each key is stored as the source map holds it.
        Set set = ro.keySet();
        Iterator keys = set.iterator();
        
        String key = "";
        Object value = "";
        if(keys!=null)
        {
            while(keys.hasNext())
            {
                key = (String) keys.next();
                if(key.indexOf("jskroot_")<0)
                {
                    value = ro.getObject(key);
                    super.put(key, value);
                }
            }
        }
    }
    
    /**
     * DData의 값을 복사한다.<br>
     * jskroot_가 포함되지 않은 키에 한해서 복사한다.
     * @param data
     */
    public void setRequestObject(DData data)
    {
        // Same copy rule as the RequestObject overload, with values read through DData.getObject.
        Set set = data.keySet();
        Iterator keys = set.iterator();
        
        String key = "";
        Object value = "";
        if(keys!=null)
        {
            while(keys.hasNext())
            {
                key = (String) keys.next();
                if(key.indexOf("jskroot_")<0)
                {
                    value = data.getObject(key);
                    super.put(key, value);
                }
            }
        }
    }
    
    /**
     * 전송값의 길이를 가져온다.
     * @param key KEY
     * @return int
     */
    public int getLength(String key)
    {
        // Measures the value after any HTML escaping that getString applies; a missing key gives
        // 0.
        return getString(key).length();
    }
    
    @Override
    public Object get(Object key)
    {
        // The lookup uses the key exactly as given. Only when it finds a String and to_html is on
        // is the value re-read through getString, which returns the escaped form. Non-String
        // values, arrays included, come back raw.
        Object value = super.get(key);
        
        if(value instanceof String)
        {
            if(ApplicationMaster.to_html)
            {
                return getString(key.toString());
            }
        }
        
        return value;
    }
    
    /**
     * 전송값을 int로 가져온다.<br>
     * 쉼표는 제거하고, 소수는 반올림하며, 변환할 수 없으면 0을 리턴한다.<br>
     * @param key
     * @return int
     */
    public int getInt(String key)
    {
        // Commas are removed before parsing, and a value containing a dot is rounded, so "1,234.5"
        // becomes 1235. Empty, non-numeric or out-of-range values such as "3000000000" fall into
        // the catch and give 0.
        int value = 0;
        
        String key_value = getString(key).replaceAll(",", "");
        
        try 
        {
            if(!"".equals(key_value)) {
                if(key_value.indexOf(".")>-1)
                {
                    value = (int) Math.round(CoreUtils.toDouble(key_value));
                }
                else
                {
                    value = Integer.valueOf(key_value);    
                }
                
            }
        } catch (Exception e) {
            value = 0;
        }
        
        return value;
    }
    
    public int getInt(String key, int init)
    {
        int value = 0;
        
        // init is used only when the value is missing or empty; a present but non-numeric value
        // such as "abc" still returns 0, not init.
        if(this.nullString(key))
        {
            value = init;
        }
        else
        {
            value = getInt(key);
        }
        
        return value;
    }
    
    /**
     * 전송값을 long으로 가져온다.<br>
     * 쉼표는 제거하고, 변환할 수 없으면 0을 리턴한다.<br>
     * @param key
     * @return long
     */
    public long getLong(String key)
    {
        long value = 0;
        
        // Unlike getInt there is no rounding: "12.5" fails Long.valueOf and gives 0, while "1,000"
        // gives 1000.
        String key_value = getString(key).replaceAll(",", "");
        
        try 
        {
            if(!"".equals(key_value))
                value = Long.valueOf(key_value);
        } catch (Exception e) {
            value = 0;
        }
        
        return value;
    }
    
    /**
     * 전송값을 long으로 가져온다.<br>
     * 값이 없으면 초기값을 리턴한다.<br>
     * @param key
     * @return long
     */
    public long getLong(String key, long init)
    {
        long value = 0;
        
        // As with getInt, init replaces only a missing or empty value, and unparsable text still
        // yields 0.
        if(this.nullString(key))
        {
            value = init;
        }
        else
        {
            value = getLong(key);
        }
        
        return value;
    }

    /**
     * 전송값을 float로 가져온다.<br>
     * 쉼표는 제거하고, 변환할 수 없으면 0을 리턴한다.<br>
     * @param key
     * @return float
     */
    public float getFloat(String key)
    {
        float value = 0;
        
        // Commas are stripped first, so "1,000.5" gives 1000.5f; Float.valueOf also accepts forms
        // such as "1e3" and "NaN".
        String key_value = getString(key).replaceAll(",", "");
        
        try 
        {
            if(!"".equals(key_value))
                value = Float.valueOf(key_value);
        } catch (Exception e) {
            value = 0;
        }
        
        return value;
    }
    
    /**
     * 전송값을 float로 가져온다.<br>
     * 값이 없으면 초기값을 리턴한다.<br>
     * @param key
     * @return float
     */
    public float getFloat(String key, float init)
    {
        float value = 0;
        
        if(this.nullString(key))
        {
            value = init;
        }
        else
        {
            value = getFloat(key);
        }
        
        return value;
    }
    
    /**
     * 전송값을 double로 가져온다.<br>
     * 쉼표는 제거하고, 변환할 수 없으면 0을 리턴한다.<br>
     * @param key
     * @return double
     */
    public double getDouble(String key)
    {
        double value = 0;
        
        // Same comma handling as getFloat at double precision; unparsable text gives 0.
        String key_value = getString(key).replaceAll(",", "");
        
        try 
        {
            if(!"".equals(key_value))
                value = Double.valueOf(key_value);
        } catch (Exception e) {
            value = 0;
        }
        
        return value;
    }
    
    /**
     * 전송값을 double로 가져온다.<br>
     * 값이 없으면 초기값을 리턴한다.<br>
     * @param key
     * @return double
     */
    public double getDouble(String key, double init)
    {
        double value = 0;
        
        // init applies only to a missing or empty value, as in the other numeric getters.
        if(this.nullString(key))
        {
            value = init;
        }
        else
        {
            value = getDouble(key);
        }
        
        return value;
    }
    
    /**
     * 전송값을 boolean으로 가져온다.<br>
     * 값이 없으면 false를 리턴한다.<br>
     * @param key
     * @return boolean
     */
    public boolean getBoolean(String key)
    {
        boolean value = false;
        
        String key_value = getString(key);
        
        try 
        {
            // Boolean.valueOf yields true only for "true" in any letter case, so "1", "Y" or "on"
            // all give false.
            if(!"".equals(key_value))
                value = Boolean.valueOf(key_value);
        } catch (Exception e) {
            value = false;
        }
        
        return value;
    }
    
    /**
     * 전송값을 boolean으로 가져온다.<br>
     * 값이 없으면 초기값을 리턴한다.<br>
     * @param key
     * @return boolean
     */
    public boolean getBoolean(String key, boolean init)
    {
        boolean value = false;
        
        // init replaces only a missing or empty value; a present "yes" still gives false.
        if(this.nullString(key))
        {
            value = init;
        }
        else
        {
            value = getBoolean(key);
        }
        
        return value;
    }
    
    public byte[] getByte(String key)
    {
        byte[] dbyte = null;
        
        try {
            // Returns the stored object only if it is a byte array; any other type fails the cast
            // and gives null. No escaping is applied.
            Object object = super.get(key.toLowerCase());
            
            if(object!=null){
                dbyte = (byte[]) object;
            }
        } catch (Exception e) {
            dbyte = null;
        }
        
        return dbyte;
    }
    
    /**
     * 전송값의 키값을 가져온다.<br>
     * 파라미터키 1, 파라미터키 2, ... 합쳐서 하나의 String으로 가져온다.<br>
     * @param keys
     * @param regex 구분자
     * @return String
     */
    public String getMerge(String keys[], String regex)
    {
        // Joins getString values with regex used as a plain separator. Keys {"a","b","c"} holding
        // "010", "1234" and nothing, joined with "-", give "010-1234-". A null or empty keys array
        // gives "".
        StringBuilder value = new StringBuilder();
        
        if(keys!=null)
        {
            if(keys.length>0)
            {
                value.append(getString(keys[0]));
                for(int i=1;i<keys.length;i++)
                {
                    value.append(regex+getString(keys[i]));
                }
            }
        }
        
        value.append("");
        
        return value.toString();
    }
    
    /**
     * 전송값의 키값을 가져온다.<br>
     * 파라미터키 1, 파라미터키 2, ... 합쳐서 하나의 String으로 가져온다.<br>
     * 결과가 비었을 시 초기값을 리턴한다.<br>
     * @param keys
     * @param regex 구분자
     * @param init 기본값
     * @return String
     */
    public String getMerge(String keys[], String regex, String init)
    {
        // init replaces only a completely empty result. With two or more keys the separators alone
        // make it non-empty, so all-empty values joined with "-" give "-" rather than init.
        String value = getMerge(keys, regex);
        
        if("".equals(value))
        {
            value = init;
        }
        
        return value;
    }
    
    /**
     * 전송값을 String으로 가져온다.<br>
     * 배열일 경우에는 첫 번째 값을 가져오고, 값이 없으면 빈 문자열을 리턴한다.<br>
     * 이것만 쓰세요.<br>
     * @param key
     * @return String
     */
    public String getString(String key)
    {
        String value = null;
        
        try {
            // The key is lower-cased to match how set stores keys.
            Object object = super.get(key.toLowerCase());
            
            if(object!=null)
            {
                Class klass = object.getClass();
                // For arrays only the first element counts. An empty array leaves the value null,
                // and a non-String element fails the cast, which is caught; both cases return "".
                if(klass.isArray())
                {
                    int length = Array.getLength(object);
                    if(length!=0) value = (String) Array.get(object, 0);
                }
                else
                {
                    // Scalars use toString, so an Integer stored by set(key, int) reads back as
                    // its decimal text.
                    value = object.toString();
                }
                
            }
        } catch (Exception e) {
            value = null;
        }
        
        if(value==null)
        {
            value = "";
        }
        else
        {
            // Escaping applies only to values actually found, after the array and null handling
            // above.
            if(ApplicationMaster.to_html)
            {
                value = CoreUtils.toHtml(value);
            }
        }
        
        return value;
    }
    
    /**
     * 전송값을 String으로 가져온다.<br>
     * 값이 없거나 비었을 시 초기값을 리턴한다.<br>
     * @param key KEY
     * @param init 기본값
     * @return String
     */
    public String getString(String key, String init)
    {
        String value = "";
        
        // init replaces a missing or empty value; a non-empty value is returned through getString
        // with any escaping.
        if(this.nullString(key))
        {
            value = init;
        }
        else
        {
            value = getString(key);
        }
        
        return value;
    }
    
    /**
     * jskroot_가 포함되지 않은 모든 전송값을 삭제한다.<br>
     */
    public void setStringDelAll()
    {
        // Removal goes through the iterator so the key set can change during the loop. "jskroot_"
        // entries such as the request, response and session stay, so the object remains tied to
        // its request.
        Set set = super.keySet();
        Iterator keys = set.iterator();
        
        String key = "";
        
        if(keys!=null)
        {
            while(keys.hasNext())
            {
                key = (String) keys.next();
                if(key.indexOf("jskroot_")<0)
                {
                    keys.remove();
                }
            }
        }
    }

    /**
     * 해당 키의 데이터가 없는지 검사한다.<br>
     * @param key
     * @return boolean
     */
    public boolean nullString(String key)
    {
        // True for a missing key, an empty string, an empty array or any value that getString
        // cannot convert.
        String str = getString(key);
        
        if(!"".equals(str))
        {
            return false;
        }
        
        return true;
    }

    /**
     * 해당 키의 데이터가 없거나 공백뿐인지 검사한다.<br>
     * @param key
     * @return boolean
     */
    public boolean nullSpace(String key)
    {
        String str = getString(key);
        
        if(!"".equals(str))
        {
            // Only the ASCII space is removed, so a value made of tabs or line breaks counts as
            // content and returns false.
            str = str.replace(" ", "");
            if(!"".equals(str))
            {
                return false;
            }
            
            return true;
        }
        
        return true;
    }
    
    /**
     * 해당 키의 데이터가 지정된 값과 같은지 검사한다.<br>
     * @param key
     * @param value
     * @return boolean
     */
    public boolean equals(String key, String value)
    {
        // Compares the value as getString returns it, escaped when to_html is on; a null value
        // never matches because String.equals(null) is false.
        if(getString(key).equals(value))return true;
        
        return false;
    }
    
    /**
     * 해당 키의 데이터가 지정된 값들 중 하나와 같은지 검사한다.<br>
     * @param key
     * @param value
     * @return boolean
     */
    public boolean equals(String key, String[] value)
    {
        boolean equals = false;
        
        // value must be non-null. An empty array returns false, and the loop stops at the first
        // match.
        if(value.length>0)
        {
            String key_value = this.getString(key);
            for(int i=0;i<value.length;i++)
            {
                if(!equals)
                {
                    if(key_value.equals(value[i]))
                    {
                        equals = true;
                    }
                    
                }
                else
                {
                    break;
                }
            }
        }
        
        return equals;
    }
    
    /**
     * Returns the names, not the values, of entries whose key contains key as a substring,
     * skipping "jskroot_" entries. Stored keys are lower-case, so a search text such as "Name"
     * finds nothing.
     */
    public ArrayList getLikeKey(String key)
    {
        ArrayList value = new ArrayList();
        
        Set set = super.keySet();
        Iterator keys = set.iterator();
        
        String rkey = "";
        
        if(keys!=null)
        {
            while(keys.hasNext())
            {
                rkey = (String) keys.next();
                if(rkey.indexOf("jskroot_")<0 && rkey.indexOf(key)>-1)
                {
                    value.add(rkey);
                }
            }
        }
        
        return value;
    }
    
    /** 전송받은 데이터를 가져온다.<br> 
     * 값이 String이 아니거나 파일일 경우 처리하기에 적합한 메소드<br>
     * @param key Key
     * @return Object */
    public Object getObject(String key)
    {
        // Returns the stored object untouched, with no array flattening or HTML escaping; a
        // missing key gives null.
        Object value = null;
        
        try {
            value = super.get(key.toLowerCase());
        } catch (Exception e) {
            value = null;
        }
        
        return value;
    }
    
    /**
     * 전송된 값을 ArrayList로 가져온다.[동일비교, Objectl형변환(String, int, boolean등)]<br>
     * @param key
     * @return ArrayList[Object]
     */
    public ArrayList getArrayList(String key)
    {
        ArrayList list = null;
        
        try {
            Object object = super.get(key.toLowerCase());
            
            if(object!=null)
            {
                Class klass = object.getClass();
                
                // Every array element becomes its text. Null elements turn into "", and escaping
                // applies when to_html is on.
                if(klass.isArray())
                {
                    int length = Array.getLength(object);
                    
                    if(length!=0){
                        list = new ArrayList();
                        Object arr_object = null;
                        for(int i=0;i<length;i++)
                        {
                            arr_object = Array.get(object, i);
                            
                            if(arr_object==null)
                            {
                                list.add("");
                            }
                            else
                            {
                                if(ApplicationMaster.to_html)
                                {
                                    list.add(CoreUtils.toHtml(arr_object.toString()));
                                }
                                else
                                {
                                    list.add(arr_object.toString());
                                }
                            }
                        }
                    }
                }
                else
                {
                    // An ArrayList already stored is returned as the same instance and is not
                    // escaped, so changes to the returned list change this object's entry.
                    if(object instanceof ArrayList)
                    {
                        list = (ArrayList) object;
                    }
                    else
                    {
                        // Any other scalar becomes a one-element list holding its escaped or plain
                        // text.
                        list = new ArrayList();
                        
                        
                        if(ApplicationMaster.to_html)
                        {
                            list.add(CoreUtils.toHtml(object.toString()));
                        }
                        else
                        {
                            list.add(object.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            list = null;
        }
        
        if(list==null)
        {
            list = new ArrayList();    
        }
        else
        {
            // A single-element result whose getString value is empty collapses to an empty list,
            // so a parameter sent as "" or as an array holding one "" yields no elements. A
            // missing key or a caught exception also ends in an empty list, never null.
            if(list.size()==1 && this.nullString(key))
            {
                list = new ArrayList();
            }
        }
        
        return list;
    }
    
    /**
     * Per-object cache for isArrayIn, holding each key's elements joined into one string. Neither
     * set nor setDelAll clears it, so later changes to that key are not seen by isArrayIn.
     */
    private final DData temp = new DData();
    
    /**
     * 전송된 값이 배열일경우에 배열안에 값이 들어 있는지 유무를 확인한다.<br>
     * @param key KEY
     * @param value 값
     * @return boolean
     */
    public boolean isArrayIn(String key, String value)
    {
        boolean bool = false;
        // The joined string is built only on the first call for a key.
        if(temp.get(key)==null)
        {
            ArrayList list = this.getArrayList(key);
            
            if(list!=null)
            {
                StringBuilder sb = new StringBuilder();
                for(int i=0;i<list.size();i++)
                {
                    // Each element is wrapped with the same marker on both sides, so ["a","b"]
                    // becomes "←a←←b←". A lookup of "a" then searches for "←a←", which cannot
                    // match a longer element such as "ab".
                    sb.append("←"+list.get(i)+"←");
                }
                
                temp.put(key, sb.toString());
            }
        }
        
        if(temp.get(key)!=null)
        {
            String arr = (String) temp.get(key);
            // An empty list stores "", so every later lookup for that key returns false.
            if(arr.indexOf("←"+value+"←")>-1)
            {
                bool = true;
            }
        }
        
        return bool;
    }
    
    
    /**
     * Copies every non-"jskroot_" entry into a new DData using raw values from getObject, so the
     * copy is unescaped and arrays stay arrays.
     */
    public DData toDData()
    {
        DData data = new DData();
        
        Set set = keySet();
        Iterator keys = set.iterator();
        
        Object value = "";
        String key = "";
        
        if(keys!=null)
        {
            while(keys.hasNext())
            {
                key = (String) keys.next();
                
                if(key.indexOf("jskroot_")<0)
                {
                    value = getObject(key);
                    data.put(key, value);    
                }
                
                
            }
        }
        
        return data;
    }
    
    /**
     * d모델일 경우 dData로 바꿔서 가져온다.<br>
     * @param key
     * @return DData
     */
    public DData getDData(String key)
    {
        // The key is lower-cased once. The stored value is returned only when it is a DData, as
        // the same instance; any other or missing value gives a new empty DData.
        key = key.toLowerCase();
        DData value = null;
        
        try {
            Object object = super.get(key);
            
            if(object!=null && object instanceof DData) value = (DData)super.get(key);            
        } catch (Exception e) {
            value = null;
        }
        
        if(value==null)
        {
            value = new DData();
        }
        
        return value;
    }
    
    /**
     * array모델일 경우 DList로 바꿔서 가져온다.<br>
     * @param key
     * @return DList
     */
    public DList getDList(String key)
    {
        key = key.toLowerCase();
        DList list = null;
        
        try {
            Object object = super.get(key);
            // A missing key makes getClass throw, which the catch below absorbs, so the method
            // returns an empty DList.
            Class klass = object.getClass();
            if(object!=null)
            {
                // Each array element becomes its own row, with a single column named after the
                // key.
                if(klass.isArray())
                {
                    int length = Array.getLength(object);    
                    if(length!=0)
                    {
                        list = new DList();
                        Object arr_object = null;
                        DData data = null;
                        for(int i=0;i<length;i++)
                        {
                            arr_object = Array.get(object, i);    
                            data = new DData();    
                            if(arr_object==null)
                            {
                                data.put(key, "");    
                            }
                            else
                            {
                                data.put(key, arr_object.toString()); // getString escapes it when read
                            }
                            
                            list.add(data);
                        }
                    }
                }
                else
                {
                    if(object instanceof DList)
                    {
                        // A stored DList is returned as the same instance.
                        list = (DList) object;
                    }
                    else if(object instanceof ArrayList)
                    {
                        // a plain list's elements are the rows
                        list = new DList();
                        list.addAll((ArrayList) object);
                    }
                    else
                    {
                        // Any other scalar becomes a one-row list.
                        list = new DList();
                        DData data = new DData();
                        data.put(key, object.toString()); // getString escapes it when read
                        
                        list.add(data);    
                    }
                }
            }
        } catch (Exception e) {
        }
        
        if(list==null)
        {
            list = new DList();    
        }
        
        return list;
    }
    
    /**
     * array모델일 경우 DList로 바꿔서 가져온다.<br>
     * index가 같은 값끼리.<br>
     * @param keys
     * @return DList
     */
    public DList getDList(String keys[])
    {
        // Only the first key adds rows. Each later key writes its column into rows already in
        // list, fetched through getDData, so the first key decides how many rows the result has.
        DList list = new DList();
        
        
        
        int keys_size = keys.length;
        if(keys_size>0)
        {
            DData data = null;
            DList alist;
            for(int i=0;i<keys_size;i++)
            {
                alist = this.getDList(keys[i]);
                
                while(alist.next())
                {
                    if(i!=0)
                    {
                        data = list.getDData(alist.i-1);
                    }
                    else
                    {
                        data = new DData();
                    }
                    
                    data.set(keys[i], alist.getObject(keys[i]));
                    
                    if(i==0)
                    {
                        list.add(data);
                    }
                }
            }
        }
        
        return list;
    }
    
    /**
     * 세션에 데이터 설정<br>
     * @param key KEY
     * @param value 값
     * @throws Exception
     */
    public void setSession(String key, int value) throws Exception
    {
        // Converts the int to its decimal text and stores it like any other session string.
        setSession(key, Integer.toString(value));
    }
    
    /**
     * Reuses the token field when it is set. Otherwise, or when remake is true, it builds a token
     * from a random UUID encoded by SecurityUtils with the application's two keys, prefixed
     * "ZENTEREL:SESSION:". It then sends the token as the JSTARKTOKEN cookie with max age -1, so
     * the browser keeps it only for its own session.
     */
    private String getTocken(boolean remake)
    {
        if(this.token==null || "".equals(this.token) || remake)
        {
            try {
                String token = UUID.randomUUID().toString();
                SecurityUtils security = new SecurityUtils();
                security.setInit(ApplicationMaster.getFirstKey(), ApplicationMaster.getSecondKey());
                this.token = "ZENTEREL:SESSION:"+security.getEncode(token);    
            } catch (Exception e) {
                // If encoding fails, the stack trace is printed and the field keeps its previous
                // value, which is still sent as the cookie below.
                e.printStackTrace();
            }
            setCookie("JSTARKTOKEN", this.token, -1);
        }
        return this.token;
    }
    
    /**
     * 세션에 데이터 설정<br>
     * @param key KEY
     * @param value 값
     */
    public void setSession(String key, String value)
    {
        // Writes to MemDB first when storage is "redis", then also to the HttpSession, so with
        // redis on both stores hold the value. A null or empty value deletes the key instead.
        if(getRequest()!=null)
        {
            if(JConfig.getInstance().getString("SERVER.session.storage").equals("redis") && ApplicationMaster.is_redis) 
            {
                String token = getTocken(false);
                try {
                    if(value!=null && !"".equals(value))
                    {
                        // The "jskroot_session_" mirror lets getSession in this same request find
                        // the value even if a store read misses.
                        MemDB.getInstance().setSession(token, key, value);
                        set("jskroot_session_"+key, value);
                    }
                    else
                    {
                        MemDB.getInstance().hdel(token, key);
                        remove("jskroot_session_"+key);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // The HttpSession branch runs whatever the storage setting, whenever a session entry
            // is attached.
            HttpSession session = getHttpSession();
            if(session!=null)
            {
                if(value!=null && !"".equals(value))
                {
                    session.setAttribute(key, value);
                    set("jskroot_session_"+key, value);
                }
                else
                {
                    session.removeAttribute(key);
                    remove("jskroot_session_"+key);
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            set("jskroot_test_session_"+key, value);
        }
        
    }
    
    /**
     * 세션에 설정한 데이터를 삭제한다.<br>
     * @throws Exception
     */
    public void setSessionDelAll() throws Exception
    {
        // With redis storage the whole MemDB entry for the token is dropped at once. Each
        // HttpSession attribute is then cleared through setSession with "", which also removes its
        // "jskroot_session_" mirror.
        if(getRequest()!=null)
        {
            if(JConfig.getInstance().getString("SERVER.session.storage").equals("redis") && ApplicationMaster.is_redis) 
            {
                String token = getTocken(false);
                MemDB.getInstance().del(token);
            }
            
            String key = "";
            
            HttpSession session = getHttpSession();
            if(session!=null)
            {
                Enumeration id = session.getAttributeNames();
                while(id.hasMoreElements())
                {
                    key = (String) id.nextElement();
                    this.setSession(key, "");
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            // In test mode only "jskroot_test_session_" entries are removed, through the iterator.
            Set set = super.keySet();
            Iterator keys = set.iterator();
            
            String key = "";
            
            if(keys!=null)
            {
                while(keys.hasNext())
                {
                    key = (String) keys.next();
                    if(key.indexOf("jskroot_test_session_")>-1)
                    {
                        keys.remove();
                    }
                }
            }    
        }
    }
    
    /**
     * 세션 만료 시간을 설정한다.<br>
     * @param interval
     */
    public void setSessionTime(int interval)
    {
        if(getRequest()!=null)
        {
            HttpSession session = getHttpSession();
            if(session!=null)
            {
                // Only a positive interval is applied, so 0 or a negative number leaves the
                // session timeout unchanged; test mode stores the number without that check.
                if(interval>0)
                {
                    session.setMaxInactiveInterval(interval);
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            this.set("jskroot_test_sessiontime", interval);
        }
    }
    
    /**
     * 세션을 만료시킨다.<br>
     * @throws Exception
     */
    public void setSessionInvalidate() throws Exception
    {
        if(getRequest()!=null)
        {
            // With redis storage the MemDB entry is deleted, and getTocken(true) issues a new
            // token and cookie, so the old token no longer reaches any stored data.
            if(JConfig.getInstance().getString("SERVER.session.storage").equals("redis") && ApplicationMaster.is_redis) 
            {
                String token = getTocken(false);
                MemDB.getInstance().del(token);
                getTocken(true);
            }
            
            // getSession creates a session if none exists, so invalidate always has a target. The
            // second call creates a fresh session that replaces the "jskroot_session" entry,
            // keeping getHttpSession in step with the servlet request.
            HttpSession session = getRequest().getSession();
            session.invalidate();
            session = getRequest().getSession();
            if(session!=null)
            {
                this.put("jskroot_session", session);
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            setSessionDelAll();
        }
    }
    
    /**
     * HttpSession을 가져온다.<br>
     * @return HttpSession
     */
    public HttpSession getHttpSession()
    {
        HttpSession session = null;
        
        try {
            // Returns only the session stored in "jskroot_session" and never creates one; a value
            // of another type gives null.
            session = (HttpSession) super.get("jskroot_session");
        } catch (Exception e) {
            session = null;
        }
        
        return session;
    }
    
    /**
     * 세션 데이터를 가져온다.<br>
     * @param key
     * @return
     */
    public String getSession(String key)
    {
        // Lookup order is the HttpSession attribute, then the "jskroot_session_" mirror, then
        // MemDB when redis storage is on, then the mirror again. A non-empty value reached in that
        // MemDB step is written back through setSession, which also copies it into the
        // HttpSession. The result is never null.
        String value = null;
        
        if(getRequest()!=null){
            HttpSession session = getHttpSession();
            if(session!=null)
            {
                try {
                    Object object = session.getAttribute(key);
                    if(object!=null){
                        value = object.toString();
                    }
                    
                    if(value==null || "".equals(value))
                    {
                        // The mirror is read through getString, so it comes back escaped when
                        // to_html is on, while attribute values are returned as their plain
                        // toString.
                        value = getString("jskroot_session_"+key);
                    }
                } catch (Exception e) {
                    value = null;
                }
            }
            
            // MemDB is consulted only when nothing has been found so far; getTocken(false) creates
            // a token and cookie if this object has none.
            if((value==null || "".equals(value)) && JConfig.getInstance().getString("SERVER.session.storage").equals("redis") && ApplicationMaster.is_redis)
            {
                String token = getTocken(false);
                try
                {
                    value = MemDB.getInstance().getSession(token, key);
                }
                catch (Exception e)
                {
                }
                
                if(value==null || "".equals(value))
                {
                    value = getString("jskroot_session_"+key);
                }
                
                if(value!=null && !"".equals(value))
                {
                    setSession(key, value);
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            // Test mode reads the "jskroot_test_session_" entry written by setSession.
            value = getString("jskroot_test_session_"+key);
        }
        
        if(value==null)
        {
            value = "";
        }
        
        return value;
    }
    
    /**
     * 세션에 설정한 모든 데이터를 가져온다.<br>
     */
    public HashMap getSessionAll()
    {
        // With redis storage the map is whatever MemDB returns for the token. Otherwise each
        // HttpSession attribute is read through getSession, so values are strings. Test mode
        // strips the 21-character "jskroot_test_session_" prefix from each key.
        HashMap map = new HashMap();
        String key = "";
        String value = "";
        
        if(getRequest()!=null)
        {
            if(JConfig.getInstance().getString("SERVER.session.storage").equals("redis") && ApplicationMaster.is_redis) 
            {
                String token = getTocken(false);
                map = MemDB.getInstance().getSessionAll(token);
            }
            else
            {
                HttpSession session = getHttpSession();
                if(session!=null)
                {
                    Enumeration id = session.getAttributeNames();
                    while(id.hasMoreElements())
                    {
                        key = (String) id.nextElement();
                        value = this.getSession(key);
                        map.put(key, value);
                    }
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            Set set = super.keySet();
            Iterator keys = set.iterator();
            
            if(keys!=null)
            {
                while(keys.hasNext())
                {
                    key = (String) keys.next();
                    if(key.indexOf("jskroot_test_session_")>-1)
                    {
                        key = key.substring(21);
                        value = this.getString("jskroot_test_session_"+key);
                        map.put(key, value);
                    }
                }
            }
        }
        
        return map;
    }
    
    public String getSessionId()
    {
        String value = null;
        
        if(getRequest()!=null)
        {
            // With redis storage the id is the token, created along with its cookie if missing;
            // otherwise it is the HttpSession id.
            if(JConfig.getInstance().getString("SERVER.session.storage").equals("redis") && ApplicationMaster.is_redis) 
            {
                value = getTocken(false);    
            }
            else
            {
                HttpSession session = getHttpSession();
                if(session!=null)
                {
                    try {
                        value = session.getId();
                    } catch (Exception e) {
                        value = null;
                    }
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            value = getString("jskroot_test_sessionid");
        }
        
        if(value==null)
        {
            value = "";
        }
        
        return value;
    }
    
    /**
     * HttpSession의 ID를 가져온다.<br>
     * @return
     */
    public String getSessionThisId()
    {
        // Unlike getSessionId, this ignores the storage setting and always reports the servlet
        // session id, or "" when none is attached.
        String value = null;
        
        if(getRequest()!=null)
        {
            HttpSession session = getHttpSession();
            if(session!=null)
            {
                try {
                    value = session.getId();
                } catch (Exception e) {
                    value = null;
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            value = getString("jskroot_test_sessionid");
        }
        
        if(value==null)
        {
            value = "";
        }
        
        return value;
    }
    
    /**
     * 해당 키의 데이터가 없는지 검사한다.<br>
     * @param key
     * @return boolean
     */
    public boolean nullSession(String key)
    {
        // getSession never returns null, so empty text is the only sign that a value is missing.
        if(!"".equals(getSession(key)))
        {
            return false;
        }
        
        return true;
    }

    
    /**
     * 세션 유효시간 설정값을 가져온다.<br>
     * @return int
     */
    public int getSessionTime()
    {
        int rvalue = 0;
        
        if(getRequest()!=null)
        {
            HttpSession session = getHttpSession();
            if(session!=null)
            {
                // Reports the servlet's current max inactive interval in seconds, or 0 when no
                // session is attached.
                rvalue = session.getMaxInactiveInterval();
            }    
        }
        else if(ApplicationMaster.test_mode)
        {
            rvalue = this.getInt("jskroot_test_sessiontime");
        }
        
        return rvalue;
    }
    
    /**
     * 쿠기에 데이터 설정<br>
     * @param key KEY
     * @param value 값
     */
    public void setCookie(String key, int value)
    {
        // A max age of -1 leaves the cookie without an expiry, so browsers drop it when they
        // close.
        this.setCookie(key, Integer.toString(value), -1);
    }
    
    /**
     * 쿠기에 데이터 설정<br>
     * @param key KEY
     * @param value 값
     */
    public void setCookie(String key, String value)
    {
        this.setCookie(key, value, -1);
    }
    
    /**
     * 쿠키에 데이터를 설정한다.<br>
     * @param key
     * @param value
     */
    public void setCookie(String key, int value, int maxage)
    {
        this.setCookie(key, Integer.toString(value), maxage);
    }
    
    /**
     * 쿠키에 데이터를 설정한다.<br>
     * @param key
     * @param value
     */
    public void setCookie(String key, String value, int maxage)
    {
        HttpServletResponse response = getResponse();
        
        if(response!=null)
        {
            // The value is URL-encoded and the path is fixed to "/"; getCookie decodes it on the
            // way back.
            Cookie cookie = new Cookie(key, CoreUtils.getURLEncoder(value));
            cookie.setPath("/");
            
            // A non-empty value sets the given max age and records a "jskroot_cookie_" mirror, so
            // getCookie sees it in this same request. An empty or null value sends max age 0,
            // which tells the browser to delete the cookie, and drops the mirror.
            if(value!=null && !"".equals(value))
            {
                cookie.setMaxAge(maxage);
                set("jskroot_cookie_"+key, value);
            }
            else
            {
                cookie.setMaxAge(0);
                this.remove("jskroot_cookie_"+key);
            }
            
            response.addCookie(cookie);
        }
        else if(ApplicationMaster.test_mode)
        {
            set("jskroot_test_cookie_"+key, value);
        }
        
    }
    
    /**
     * 쿠기에 설정한 데이터를 삭제<br>
     */
    public void setCookieDelAll()
    {
        // Expires every cookie the browser sent by re-sending each one with an empty value, which
        // setCookie turns into max age 0 on path "/".
        HttpServletRequest request = getRequest();
        
        if(request!=null)
        {
            Cookie[] cookies = request.getCookies();
            
            if(cookies!=null)
            {
                for(int i=0; i<cookies.length; i++)
                {
                    setCookie(cookies[i].getName(), "", 0);
                }
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            // Test mode removes only the "jskroot_test_cookie_" entries.
            Set set = super.keySet();
            Iterator keys = set.iterator();
            
            String key = "";
            
            if(keys!=null)
            {
                while(keys.hasNext())
                {
                    key = (String) keys.next();
                    if(key.indexOf("jskroot_test_cookie_")>-1)
                    {
                        keys.remove();
                    }
                }
            }    
        }
    }
    
    /**
     * 쿠키를 배열로 가져온다.<br>
     * CookieArray
     * @return Cookie Array
     */
    protected Cookie[] getHttpCookies()
    {
        Cookie[] cookies = null;
        
        try {
            // Reads the stored "jskroot_cookies" array, not the live request; a wrong type or a
            // missing entry gives null.
            cookies = (Cookie[]) super.get("jskroot_cookies");
        } catch (Exception e) {
            cookies = null;
        }
        
        return cookies;
    }
    
    /**
     * 쿠키의 데이터를 가져온다.<br>
     * @param key 키
     * @return String 쿠키값
     */
    public String getCookie(String key)
    {
        // The first cookie whose name matches exactly, letter case included, is URL-decoded. If
        // none matches or it is empty, the "jskroot_cookie_" mirror from setCookie is used.
        // Escaping applies when to_html is on, and the result is never null.
        String value = null;
        
        Cookie[] cookies = getHttpCookies();
        Cookie cookie = null;
        
        if(cookies!=null)
        {
            for(int i=0;i<cookies.length;i++)
            {
                if(cookies[i].getName().equals(key))
                {
                    cookie = cookies[i];
                    break;
                }
            }
            
            if(cookie!=null)
            {
                value = CoreUtils.getURLDecoder(cookie.getValue());
            }
            
            if(value==null || "".equals(value))
            {
                value = (String) getObject("jskroot_cookie_"+key);
            }
        }
        else if(ApplicationMaster.test_mode)
        {
            // With no cookie array, test mode reads "jskroot_test_cookie_", and the remaining case
            // falls back to the mirror.
            value = (String) getObject("jskroot_test_cookie_"+key);
        }
        else
        {
            value = (String) getObject("jskroot_cookie_"+key);
        }
        
        if(value==null)
        {
            value = "";
        }
        else
        {
            if(ApplicationMaster.to_html)
            {
                value = CoreUtils.toHtml(value);
            }
        }
        
        return value;
    }
    
    /**
     * 쿠키에 포함된 문자열을 그대로 가져온다.<br>
     * @return
     */
    
    public String getCookieString()
    {
        // Reads the live request cookies rather than "jskroot_cookies" and joins raw, undecoded
        // values, so cookies a=1 and b=2 give "a=1; b=2". A request must be attached.
        Cookie[] cookies = getRequest().getCookies();
        String cookie = "";
        
        if(cookies!=null)
        {
            String c_name = "";
            String c_value = "";
            
            for(int i=0; i<cookies.length; i++)
            {
                c_name = cookies[i].getName();
                c_value = cookies[i].getValue();
                
                if(!"".equals(cookie)) cookie += "; ";
                
                cookie += c_name+"="+c_value;
            }
            
            return cookie;
        }
        
        return cookie;
    }
    
    /**
     * 해당 키의 데이터가 없는지 검사한다.<br>
     * @param key
     * @return boolean
     */
    public boolean nullCookie(String key)
    {
        // Same empty-means-missing rule as nullSession, applied to getCookie.
        if(!"".equals(getCookie(key)))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Maintains the "j_param" session entry, an index of cache names that the code splits on "&"
     * and "=", reading each right-hand side as a millisecond time. Refreshing a name records the
     * current time, and delete removes the name together with its "j_param_<name>" data.
     */
    private void setParamManage(String cache_name, boolean delete) throws Exception
    {
        String j_param = getSession("j_param");
        
        if(!delete)
        {
            if(j_param!=null && !"".equals(j_param))
            {
                String[] arr = j_param.split("&");
                String alerdy_key = CoreUtils.getParamData(j_param, cache_name);
                
                // 캐시 개수가 최대치에 이르면 가장 오래된 캐시를 제거한다
                if((alerdy_key==null || "".equals(alerdy_key)) && arr.length>=JConfig.getInstance().getInt("PARAMCACHE.cache_max_cnt"))
                {
                    // Runs only for a name not yet in the index, once the index has reached
                    // PARAMCACHE.cache_max_cnt entries; the entry with the smallest time is
                    // evicted. With a maximum of 2 and an index holding a=100 and b=200, adding c
                    // evicts a and its stored data.
                    String[] var = null;
                    long min_time = 9999999999999L;  
                    String min_key = "";
                    for(int i=0;i<arr.length;i++)
                    {
                        if(arr[i]!=null && !"".equals(arr[i]))
                        {
                            var = arr[i].split("=");
                            
                            if(min_time > Long.parseLong(var[1]))
                            {
                                min_time = Long.parseLong(var[1]);
                                min_key = var[0]; 
                            }
                        }
                    }
                    // The starting value acts as a sentinel: if it is unchanged, no entry was
                    // parsed, so nothing is evicted.
                    if(min_time!=9999999999999L)
                    {
                        j_param = CoreUtils.setParamData(j_param, min_key, "");
                        setSession("j_param_"+min_key, "");
                    }
                }
                // The name gets the current time, which records its use and makes it the last
                // candidate for the next eviction.
                long time = System.currentTimeMillis();
                j_param = CoreUtils.setParamData(j_param, cache_name, Long.toString(time));
            }
            else
            {
                long time = System.currentTimeMillis();
                j_param = CoreUtils.setParamData(j_param, cache_name, Long.toString(time));
            }
        }
        else
        {
            j_param = CoreUtils.setParamData(j_param, cache_name, "");
            setSession("j_param_"+cache_name, "");
        }
        
        // The rewritten index is saved through setSession, so an empty index removes the "j_param"
        // entry.
        setSession("j_param", j_param);
    }
    
    /**
     * setParam()을 사용하기전에 이 함수를 호출해준다.<br>
     * @param cache_name
     * @throws Exception
     */
    public void setParamSet(String cache_name) throws Exception
    {
        // A null or empty name selects "default". The saved cache is loaded into j_param_word
        // before the index is touched. A request parameter j_param equal to "init" deletes the
        // stored cache instead of refreshing its time.
        if(cache_name==null || "".equals(cache_name)) cache_name = "default";
        j_param_word = getSession("j_param_"+cache_name);
        j_param_name = cache_name;
        
        if(equals("j_param", "init")){
            setParamManage(cache_name, true);
        }else{
            setParamManage(cache_name, false);
        }
    }
    
    public void setParam(String key) throws Exception
    {
        // The request parameter j_param decides what happens. "set" saves this key's current value
        // into the cache, "init" clears the in-memory cache, and any other value restores the key
        // from the cache when the request lacks it.
        if(j_param_name==null || "".equals(j_param_name)) setParamSet("");
        
        String j_param = getString("j_param");
        
        if("set".equals(j_param))
        {
            String value = "";
            
            Object object = super.get(key.toLowerCase());
            
            if(object!=null)
            {
                Class klass = object.getClass();
                
                // Array values are joined with "!!C!!", so a key "tags" holding ["a","b"] is saved
                // as "a!!C!!b"; restoring splits it back into a String array.
                if(klass.isArray())
                {
                    int length = Array.getLength(object);
                    
                    if(length!=0)
                    {
                        ArrayList list = this.getArrayList(key);
                        StringBuilder arr = new StringBuilder();
                        
                        for(int i=0;i<list.size();i++)
                        {
                            if(i>0) arr.append("!!C!!");
                            arr.append(list.get(i));
                        }
                        
                        value = arr.toString();
                    }
                }
            }

            // Non-array values, and arrays that joined to nothing, fall back to getString.
            if("".equals(value))
            {
                value = getString(key);
            }
            
            j_param_word = CoreUtils.setParamData(j_param_word, key, value);
            
            // If the cache becomes empty, the name is also removed from the "j_param" index.
            if(j_param_word==null || "".equals(j_param_word)){
                setParamManage(j_param_name, true);
            }
            
            // The whole cache for this name is saved on every call, even though only one key
            // changed.
            setSession("j_param_"+j_param_name, j_param_word);
        }
        else if("init".equals(j_param)) 
        {
            j_param_word = "";
        }
        else if(this.nullString(key))
        {
            // Restoring happens only when the request did not send the key, so a sent value always
            // wins over the cached one.
            String value = CoreUtils.getParamData(j_param_word, key);
            if(ApplicationMaster.to_html) value = CoreUtils.reHtml(value); // stored as read, escaped
            if(value.indexOf("!!C!!")>-1)
            {
                String[] arr = value.split("!!C!!");
                if(arr!=null)
                {
                    // super.put stores the value under key exactly as passed, while the getters
                    // lower-case their lookup, so keys given to setParam must already be
                    // lower-case to be readable afterwards.
                    super.put(key, arr);
                }
            }
            else
            {
                super.put(key, value);
            }
        }
    }
    
    public void setParam(String[] keys) throws Exception
    {
        // Keys are processed in order, each one saving or restoring on its own.
        for(int i=0;i<keys.length;i++)
        {
            setParam(keys[i]);
        }
    }
    
    /**
     * Issues a one-time token named "j_unique_" plus a millisecond timestamp and five random
     * characters, stored in the session with the value "U" for isUnique to consume.
     */
    public String setUnique() throws Exception
    {
        ArrayList list = new ArrayList();
        HashMap session = getSessionAll();
        if(session!=null)
        {
            Set sset = session.keySet();
            Iterator skeys = sset.iterator();
            
            String key = "";
            
            if(skeys!=null)
            {
                while(skeys.hasNext())
                {
                    key = (String) skeys.next();
                    if(key.indexOf("j_unique_")>-1)
                    {
                        list.add(key);
                    }
                }
            }
        }
        
        // When the session already holds UNIQUE.unique_max_cnt or more tokens, names are sorted
        // newest first, since the fixed-width timestamp makes string order match issue order. All
        // but the newest max-1 are cleared: with a maximum of 3 and five tokens, the two newest
        // stay, which leaves three after the new one is added.
        if(list.size()>0 && list.size()>=JConfig.getInstance().getInt("UNIQUE.unique_max_cnt"))
        {
            Collections.sort(list);
            Collections.reverse(list);
            
            for(int i = JConfig.getInstance().getInt("UNIQUE.unique_max_cnt")-1, list_size = list.size();i<list_size;i++)
            {
                setSession((String)list.get(i), "");
            }
        }
        
        String value = "j_unique_"+new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())+CoreUtils.getRandomString(5);
        setSession(value, "U");
        return value;
    }
    
    public void initUnique()
    {
        // Re-marks the token named by the j_unique parameter as unused, so the next isUnique for
        // it succeeds again.
        String unique_id = getString("j_unique");
        
        if(unique_id!=null && !"".equals(unique_id))
        {
            this.setSession(unique_id, "U");
        }
    }
    
    public boolean isUnique() throws Exception
    {
        // Returns true only if the token named by the j_unique parameter still holds "U", and
        // clears it at once, so a second submission with the same token returns false.
        boolean value = false;
        
        String unique_id = getString("j_unique");
        
        String unique_value = getSession(unique_id);
        
        if("U".equals(unique_value))
        {
            value = true;
            setSession(unique_id, "");
        }
        return value;
    }
    
    public FileBean getFile(String key)
    {
        // Builds upload details from sibling parameters: for key "photo" it reads "photo",
        // "photo_save", "photo_ext", "photo_path" and "photo_size". exists is true only when the
        // saved name is non-empty.
        FileBean file = new FileBean();
        
        file.name = this.getString(key);
        file.save = this.getString(key+"_save");
        file.ext  = this.getString(key+"_ext");
        file.path = this.getString(key+"_path");
        file.size = this.getString(key+"_size");
        
        if(file.save!=null && !"".equals(file.save))
        {
            file.exists = true;
        }
        
        return file;
    }
    
    public FileBean[] getFiles(String key)
    {
        
        // The name list sets the count, and the code reads the _save, _ext, _path and _size lists
        // at the same positions, so each must have at least as many elements as the name list.
        ArrayList a_name = this.getArrayList(key);
        ArrayList a_save = this.getArrayList(key+"_save");
        ArrayList a_ext  = this.getArrayList(key+"_ext");
        ArrayList a_path = this.getArrayList(key+"_path");
        ArrayList a_size = this.getArrayList(key+"_size");
        
        if(a_name!=null)
        {
            // getArrayList never returns null, so a missing key gives a zero-length array.
            FileBean[] file = new FileBean[a_name.size()];
            
            int j = a_name.size();
            for(int i = 0;i<j;i++)
            {
                file[i] = new FileBean();
                
                file[i].name = CoreUtils.toString(a_name.get(i));
                file[i].save = CoreUtils.toString(a_save.get(i));
                file[i].ext  = CoreUtils.toString(a_ext.get(i));
                file[i].path = CoreUtils.toString(a_path.get(i));
                file[i].size = CoreUtils.toString(a_size.get(i));
                
                if(file[i].save!=null && !"".equals(file[i].save))
                {
                    file[i].exists = true;
                }
            }
            
            return file;
        }
        
        return null;
    }
    
    public void delFile()
    {
        try
        {
            // Each key containing "_save" is paired with the "_ext" and "_path" lists of the same
            // base name, and the method deletes the saved file plus a sibling with the "__kns"
            // suffix. A failure is logged through JLog.err with host and uid and stops the
            // remaining deletions.
            Set set = super.keySet();
            Iterator keys = set.iterator();
            String key = "";
            int key_idx = 0;
            // 이 action의 업로드 폴더 안에 저장된 파일만 지운다 (_path, _save 값은 클라이언트도 보낼 수 있다)
            String updir = HttpRequest.getFileUploadDir((String)AnnotationsManager.annotationsUpload.get(getString("jskroot_actionclass").replace("/", "")+"!"+getString("jskroot_domethod")));
            if(keys!=null)
            {
                while(keys.hasNext())
                {
                    key = (String)(keys.next());
                    key_idx = key.indexOf("_save");
                    
                    // key_idx above 0 requires a non-empty base name, so a key that is exactly
                    // "_save" is ignored.
                    if(key_idx>0)
                    {
                        ArrayList exts = getArrayList(key.substring(0,key_idx)+"_ext");
                        ArrayList paths = getArrayList(key.substring(0,key_idx)+"_path");
                        ArrayList saves = getArrayList(key);
                        for(int i=0;i<exts.size();i++)
                        {
                            // A file is removed only when its extension and path are non-empty and
                            // the canonical parent of path/save equals the canonical upload
                            // folder, with "." and ".." resolved first. For upload folder
                            // "/data/up", a path "/data/up/../up" passes and "/tmp" does not.
                            if(!"".equals(exts.get(i)) && !"".equals(paths.get(i)) && !"".equals(updir) && new File(updir).getCanonicalFile().equals(new File(paths.get(i)+"/"+saves.get(i)).getCanonicalFile().getParentFile()))
                            {
                                File file = new File(paths.get(i)+"/"+saves.get(i));
                                if(file.exists())
                                {
                                    file.delete();
                                }
                                
                                File file2 = new File(paths.get(i)+"/"+saves.get(i)+"__kns");
                                if(file2.exists())
                                {
                                    file2.delete();
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e)
        {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK REQUESTOBJECT FILE DELETE ERROR");
        }
    }
    
    
    /**
     * 목록에서 페이지 번호를 가져온다.<br>
     * @param key
     * @return
     */
    public int getPage(String key)
    {
        // Any value below 1 becomes page 1, including a missing or non-numeric value that getInt
        // turns into 0.
        int page = getInt(key);
        if(page<1) page = 1; 
        return page;
    }
    
    public void set(String key, Object value)
    {
        // Every set overload lower-cases the key, which is what lets the getters find entries
        // whatever case callers use.
        super.put(key.toLowerCase(), value);
    }
    
    public void set(String key, int value)
    {
        try 
        {
            // Primitives are stored boxed, so getString reads them back through toString, for
            // example 5 as "5".
            super.put(key.toLowerCase(), new Integer(value)); 
        }
        catch(Exception e)
        {
            super.put(key.toLowerCase(), value);
        }
        
    }
    
    public void set(String key, long value)
    {
        try 
        {
            super.put(key.toLowerCase(), new Long(value));
        }
        catch (Exception e) 
        {
            super.put(key.toLowerCase(), value);
        }
    }
    
    public void set(String key, float value)
    {
        try 
        {
            super.put(key.toLowerCase(), new Float(value));
        }
        catch (Exception e) 
        {
            super.put(key.toLowerCase(), value);
        }
    }
    
    public void set(String key, double value)
    {
        try 
        {
            super.put(key.toLowerCase(), new Double(value));
        }
        catch (Exception e) 
        {
            super.put(key.toLowerCase(), value);
        }
    }
    
    public void set(String key, boolean value)
    {
        try 
        {
            super.put(key.toLowerCase(), new Boolean(value));
        }
        catch (Exception e) 
        {
            super.put(key.toLowerCase(), value);
        }
    }
    
    public void set(String key, String value){
        super.put(key.toLowerCase(), value);
    }
    
    public void setDefault(String key, Object value){
        // A key holding an empty string or an empty array counts as unset and is overwritten as
        // well.
        if(this.nullString(key))
        {
            set(key, value);
        }
    }
    
    
    public void remove(String key)
    {
        // Calls with a String argument pick this overload, which lower-cases the key; the
        // inherited remove(Object) does not.
        super.remove(key.toLowerCase());
    }
    
    public void setRenameKey(String fromkey, String tokey)
    {
        try {
            // Nothing happens when the source is missing; otherwise an existing target entry is
            // overwritten.
            Object object = super.get(fromkey.toLowerCase());
            
            if(object!=null)
            {
                super.remove(fromkey.toLowerCase());
                super.put(tokey.toLowerCase(), object);
            }
        } catch (Exception e) {
            ;
        }
    }

    public void setDuplicate(String key, String newkey)
    {
        try {
            // Both keys then refer to the same object, so a stored array or list is shared rather
            // than copied.
            Object object = super.get(key.toLowerCase());
            
            if(object!=null)
            {
                super.put(newkey.toLowerCase(), object);
            }
        } catch (Exception e) {
            ;
        }
    }
    
    public void setEncode(String key)
    {
        // Replaces the value with CoreUtils.toEncode output computed from the client IP, the
        // session id and the text. An empty value or any exception leaves the entry unchanged. In
        // redis mode getSessionId may create a token and cookie.
        try {
            if(key!=null && !"".equals(key))
            {
                String str = this.getString(key);
                if(str!=null && !"".equals(str))
                {
                    set(key, CoreUtils.toEncode(this.getIp(), this.getSessionId(), str));
                }
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Counterpart of setEncode, using CoreUtils.toDecode with the same IP and session id inputs
     * taken from this request.
     */
    public void setDecode(String key)
    {
        try {
            if(key!=null && !"".equals(key))
            {
                String str = this.getString(key);
                if(str!=null && !"".equals(str))
                {
                    set(key, CoreUtils.toDecode(this.getIp(), this.getSessionId(), str));
                }
            }
        } catch (Exception e) {
            ;
        }
    }

    public String toEncode(String str)
    {
        // Encodes arbitrary text rather than a stored parameter; empty input or a failure returns
        // "".
        String value = "";
        try {
            if(str!=null && !"".equals(str))
            {
                value = CoreUtils.toEncode(this.getIp(), this.getSessionId(), str);
            }
        } catch (Exception e) {
            ;
        }
        
        return value;
    }

    public String toDecode(String str)
    {
        // Decoding counterpart of toEncode, with the same empty and failure result.
        String value = "";
        try {
            if(str!=null && !"".equals(str))
            {
                value = CoreUtils.toDecode(this.getIp(), this.getSessionId(), str);
            }
        } catch (Exception e) {
            ;
        }
        return value;
    }
    
    public String getEncode(String key)
    {
        // Works like setEncode but returns the encoded text without storing it, giving "" when the
        // value is empty or on error.
        String value = "";
        try {
            if(key!=null && !"".equals(key))
            {
                String str = this.getString(key);
                if(str!=null && !"".equals(str))
                {
                    value = CoreUtils.toEncode(this.getIp(), this.getSessionId(), str);
                }
            }
        } catch (Exception e) {
            ;
        }
        
        return value;
    }

    public String getDecode(String key)
    {
        // Decoding counterpart of getEncode; the stored value stays unchanged.
        String value = "";
        try {
            if(key!=null && !"".equals(key))
            {
                String str = this.getString(key);
                if(str!=null && !"".equals(str))
                {
                    value = CoreUtils.toDecode(this.getIp(), this.getSessionId(), str);
                }
            }
        } catch (Exception e) {
            ;
        }
        return value;
    }

}
