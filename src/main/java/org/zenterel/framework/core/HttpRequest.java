/*
 * Turns an incoming servlet request into a RequestObject that holds its parameters, and sends
 * files back as downloads. getObject first screens a new request by IP, user agent, domain and
 * scheme. It then copies request attributes, session, cookies and a bearer-token user into the
 * object, and fills the form fields either from the servlet parameters or by parsing a multipart
 * body itself, writing uploaded files to a directory chosen by per-action upload settings. Its
 * finally block can replace the fields with values from jstt_value or decrypted from jssl_value,
 * and marks the request with jskroot_request_log so a repeated call skips logging. The
 * getFileUpload* helpers read those upload settings, and the toFileDownload overloads publish
 * progress through FileInfoUtils and can throttle output to a byte rate.
 */
package org.zenterel.framework.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.CipherUtils;
import org.zenterel.framework.core.hs.EData;
import org.zenterel.framework.core.hs.FileInfoBean;
import org.zenterel.framework.core.hs.FileInfoUtils;
import org.zenterel.framework.core.hs.PerformanceAgent;
import org.zenterel.framework.core.hs.RequestShield;
import org.zenterel.framework.core.hs.SecurityThread;
import org.zenterel.framework.core.hs.TrackingBean;
import org.zenterel.framework.core.hs.TrackingMap;
import org.zenterel.framework.core.hs.TrackingSequence;
import org.zenterel.framework.core.hs.TrackingThread;
import org.zenterel.framework.core.hs.UserBean;
import org.zenterel.framework.web.ZenteRelUser;
import org.zenterel.framework.web.annotation.AnnotationsManager;
import org.zenterel.utils.JwtUtils;

/**
 * All methods are static and the class keeps no fields; shared state goes through
 * ApplicationMaster, TrackingThread, SecurityThread, TrackingMap, FileInfoUtils and the servlet
 * request and session.
 */
public class HttpRequest {
    /**
     * Builds the RequestObject for one request. It returns null when the HTTP.max_size rule
     * rejects the request, and throws an Exception with message zenterel_request_block when a
     * screening check fails, after the finally block has recorded the block. Other failures call
     * ro.delFile(), are logged, and the object built so far is returned. It can run more than once
     * for the same request: the jskroot_tracking and jskroot_request_log attributes make later
     * calls skip screening and logging.
     */
    public static RequestObject getObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = null;
        Cookie[] cookies = null;
        RequestObject ro = null;
        String clientip = CoreUtils.getClientIp(request);
        JConfig conf = JConfig.getInstance();
        // Becomes true once screening has passed; the finally block uses it to choose between the
        // normal end-of-request tracking record and a block record.
        boolean started = false;
        // One-letter code of the screening check that failed (I, A, D or S). It stays empty when
        // nothing was blocked, and the block record in the finally block is written only when it
        // is not empty.
        String block_name = "";
        try {
            try {
                // Context and web setup run lazily on the first call that finds the flags unset.
                // Web setup takes the port and context path from this request, and the session
                // timeout is read from configuration at the same moment.
                if (!ApplicationMaster.initialize_context) {
                    ApplicationMaster.initializeContext();
                }
                if (!ApplicationMaster.initialize_web) {
                    ApplicationMaster.initializeWeb(request.getServerPort(), request.getContextPath());
                    ApplicationMaster.session_timeout = conf.getInt("SERVER.session_timeout");
                }
                String requesturl = request.getRequestURL().toString();
                String jtid;
                // A missing jskroot_tracking attribute marks the first pass of this request
                // through getObject. That pass gets a new tracking id, renames the thread with the
                // id and client address, sets the attribute to Q and runs the screening checks;
                // later passes, which find the attribute set, skip all of this.
                if (request.getAttribute("jskroot_tracking") == null) {
                    jtid = TrackingSequence.getSequence("ZENTEREL--");
                    Thread.currentThread().setName(jtid + "<<" + clientip);
                    request.setAttribute("jskroot_tracking", "Q");
                    TrackingBean tbean = new TrackingBean();
                    tbean.servicename = ApplicationMaster.getServicename();
                    tbean.server_port = ApplicationMaster.port;
                    tbean.request_type = "Q";
                    tbean.tracking_id = jtid;
                    tbean.thread_id = Thread.currentThread().getId();
                    tbean.client_ip = CoreUtils.getClientIp(request);
                    TrackingThread.setTracking(tbean);
                    // Checks run in a fixed order: IP, user agent, domain (only with
                    // SERVER.domain_check) and https scheme (only with SERVER.ssl), and the first
                    // failure wins. Each one stores its letter in block_name, tags the thread name
                    // and throws zenterel_request_block, which the outer catch rethrows unchanged
                    // so the caller sees the block.
                    if (!RequestShield.isValidIP(clientip)) {
                        block_name = "I";
                        Thread.currentThread().setName(jtid + "<<" + clientip + ">>IP BLOCKED");
                        throw new Exception("zenterel_request_block");
                    }
                    if (!RequestShield.isValidAgent(CoreUtils.toHtmlMore(request.getHeader("User-Agent")))) {
                        block_name = "A";
                        Thread.currentThread().setName(jtid + "<<" + clientip + ">>AGENT BLOCKED");
                        throw new Exception("zenterel_request_block");
                    }
                    if (conf.getBoolean("SERVER.domain_check")) {
                        if (!ApplicationMaster.isValidDomain(request.getServerName().toLowerCase())) {
                            block_name = "D";
                            Thread.currentThread().setName(jtid + "<<" + clientip + ">>DOMAIN BLOCKED");
                            throw new Exception("zenterel_request_block");
                        }
                    }
                    if (conf.getBoolean("SERVER.ssl")) {
                        String scheme = request.getScheme();
                        if (!"https".equals(scheme)) {
                            block_name = "S";
                            Thread.currentThread().setName(jtid + "<<" + clientip + ">>SSL BLOCKED");
                            throw new Exception("zenterel_request_block");
                        }
                    }
                }
                // On the first pass the start record includes user agent and referer; any other
                // pass records only the URL.
                if ("Q".equals(request.getAttribute("jskroot_tracking"))) {
                    TrackingMap.capture("Q", "S", requesturl, request.getHeader("user-agent"), request.getHeader("referer"));
                } else {
                    TrackingMap.capture("Q", "S", requesturl, "", "");
                }
                started = true;
                ro = new RequestObject();
                // Starts true and is cleared by any failed upload rule. Once it is false, the
                // remaining file parts are still read from the stream but not written to disk, and
                // the parse ends by throwing zenterel_request_upload_block.
                boolean fileupload_allow_flag = true;
                boolean link_flag = false;
                // A jskroot_tracking value of S selects the action character-set conversion for
                // plain parameters instead of the request conversion.
                if ("S".equals(request.getAttribute("jskroot_tracking"))) {
                    link_flag = true;
                }
                // PerformanceAgent is notified only while the request is not yet marked X; the end
                // of this method sets that mark, so a repeated call is not counted twice.
                if (!"X".equals(request.getAttribute("jskroot_request_log"))) {
                    PerformanceAgent.setHttpRequest();
                }
                // The encoding must be set before any parameter or body read, because the servlet
                // container applies it only to reads made after it is set.
                request.setCharacterEncoding(conf.getString("CHARACTERSET.request"));
                if (conf.getBoolean("HTTP.response_no_cache")) {
                    response.setHeader("Pragma", "no-cache;");
                    response.setHeader("Cache-Control", "no-cache");
                    response.setHeader("Expires", "-1;");
                }
                if (response != null && request != null) {
                    // Attributes already on the request are copied under the same jskroot_ keys.
                    // User fields whose names contain jskroot_ are filtered out below, so form
                    // input cannot overwrite these entries.
                    if (request.getAttribute("jskroot_domethod") != null) {
                        ro.put("jskroot_domethod", request.getAttribute("jskroot_domethod"));
                    }
                    if (request.getAttribute("jskroot_url") != null) {
                        ro.put("jskroot_url", request.getAttribute("jskroot_url"));
                    }
                    if (request.getAttribute("jskroot_actionclass") != null) {
                        ro.put("jskroot_actionclass", request.getAttribute("jskroot_actionclass"));
                    }
                    ro.put("jskroot_response", response);
                    ro.put("jskroot_request", request);
                    // getContentLength returns -1 when the length is unknown. That -1 is kept as
                    // is and makes a configured upload max_size reject the upload. serverlength
                    // counts the bytes actually copied out of the multipart body and feeds the
                    // progress bean.
                    long contentlength = request.getContentLength();
                    long serverlength = 0L;
                    ro.put("jskroot_contentlength", Long.toString(contentlength));
                    // getSession() with no argument creates a session when none exists; the upload
                    // code below uses its id for progress keys and stored file names.
                    session = request.getSession();
                    if (session != null) {
                        ro.put("jskroot_session", session);
                    }
                    cookies = request.getCookies();
                    if (cookies != null) {
                        ro.put("jskroot_cookies", cookies);
                    }
                    ro.token = ro.getCookie("JSTARKTOKEN");
                    // The session and bearer-token user is set up only when jskroot_tracking is
                    // not Q, so a request that took the first-pass branch above skips it.
                    if (!"Q".equals(request.getAttribute("jskroot_tracking"))) {
                        // A zenterel_session value already in the session wins. Otherwise a
                        // "Bearer " Authorization header is verified with
                        // ApplicationMaster.getFirstKey(), and a non-empty result is stored in the
                        // session so later requests in the same session skip the token. Example:
                        // "Bearer abc.def.ghi" verifies "abc.def.ghi".
                        String session_string = ro.getSession("zenterel_session");
                        if (session_string == null || "".equals(session_string)) {
                            String authorization = request.getHeader("Authorization");
                            if (authorization != null && !"".equals(authorization) && authorization.startsWith("Bearer ")) {
                                authorization = authorization.replace("Bearer ", "");
                                String profiles = JwtUtils.getTokenVerification(authorization, ApplicationMaster.getFirstKey());
                                if (profiles != null && !"".equals(profiles)) {
                                    session_string = profiles;
                                    ro.setSession("zenterel_session", session_string);
                                }
                            }
                        }
                        if (session_string != null && !"".equals(session_string)) {
                            UserBean user = new UserBean();
                            user.session_string = session_string;
                            SecurityThread.setUser(user);
                        }
                    }
                    CoreUtils.setSecuritySession(ro);
                    ro.put("jskroot_clientip", clientip);
                    String v_contentType = request.getContentType();
                    boolean multipart_form_data = false;
                    // A substring test, so a header such as multipart/form-data; boundary=xyz also
                    // matches.
                    if (v_contentType != null && !"".equals(v_contentType) && v_contentType.indexOf("multipart/form-data") >= 0) {
                        multipart_form_data = true;
                    }
                    if (multipart_form_data) {
                        // The upload settings key joins the action class with every slash removed
                        // and the method name with "!": "/board" and "write" give "board!write". A
                        // method without an upload annotation leaves it null, and the first file
                        // part then refuses the upload.
                        String store_key = (String) AnnotationsManager.annotationsUpload.get(ro.getString("jskroot_actionclass").replace("/", "") + "!" + ro.getString("jskroot_domethod"));
                        // The body is parsed only when ro.isInsideRequest() is true or the key's
                        // outsiderequest setting is true; otherwise no multipart field reaches ro.
                        if (ro.isInsideRequest() || getFileUploadOutSideRequest(store_key)) {
                            String v_updir = "";
                            long speed_limit_byte = 0L;
                            String sessionid = session.getId();
                            FileOutputStream os = null;
                            DataInputStream is = null;
                            OutputStream out = null;
                            // Collects both the temp path and the final path of every file part,
                            // so the catch below can delete whatever exists after a failure.
                            ArrayList<String> file_list = new ArrayList();
                            // Progress for this upload is published under ZENTEREL-UP: plus the
                            // session id. The finally below sets current to the full content
                            // length and removes the entry, on success and on failure.
                            FileInfoBean ufclass = new FileInfoBean(sessionid, contentlength, 0);
                            FileInfoUtils.set("ZENTEREL-UP:" + sessionid, ufclass);
                            // the multipart body is parsed line by line; file parts are streamed into a temp file
                            try {
                                is = new DataInputStream(request.getInputStream());
                                // The first line of the body is the boundary line, and the closing
                                // boundary is the same text followed by "--".
                                String delimeter = is.readLine();
                                String delimeterEnd = delimeter + "--";
                                String str = null;
                                String key = null;
                                StringBuilder sb = null;
                                String ret = null;
                                String value = null;
                                int file_num = 0;
                                String filename = "";
                                String ext = "";
                                // The timestamp is fixed once per request; names of files within
                                // one request differ through the random part and file_num.
                                String date_str = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                                File temp_file = null;
                                File upload_file = null;
                                // Parallel lists: the entry at each index of list_key is the name
                                // for the entry at the same index of list_value. Duplicates are
                                // merged only after the whole body has been read.
                                LinkedList<String> list_key = new LinkedList();
                                LinkedList<String> list_value = new LinkedList();
                                // Upload throttle state: checker counts bytes copied, and each
                                // time it passes speed_limit_byte the copy sleeps out the rest of
                                // the current window of interval_time milliseconds.
                                long checker = 0L;
                                int interval_time = 1000;
                                long start_time = System.currentTimeMillis();
                                boolean only_one = true;
                                while (true) {
                                    if ((str = is.readLine()) == null) {
                                        break;
                                    } else if (str.indexOf("filename=") != -1) {
                                        if (str.indexOf("filename=\"\"") != -1) {
                                            int sIndex = str.indexOf("name=");
                                            int eIndex = str.indexOf("\"", sIndex + 6);
                                            key = str.substring(sIndex + 6, eIndex);
                                            list_key.add(key);
                                            list_value.add("");
                                            list_key.add(key + "_ext");
                                            list_value.add("");
                                            list_key.add(key + "_path");
                                            list_value.add("");
                                            list_key.add(key + "_save");
                                            list_value.add("");
                                            list_key.add(key + "_size");
                                            list_value.add("");
                                        } else {
                                            file_num++;
                                            // upload settings are checked once, on the first file part
                                            if (only_one) {
                                                // The rules run in this order, and each one is
                                                // skipped once the flag is cleared: a settings key
                                                // must exist, an upload directory must be
                                                // configured, the key's flag must be on and the
                                                // directory must exist or be creatable, then size
                                                // and storage. Each failure stores its message in
                                                // jskroot_error and records it in TrackingMap.
                                                if (store_key == null || "".equals(store_key)) {
                                                    fileupload_allow_flag = false;
                                                }
                                                if (fileupload_allow_flag) {
                                                    String file_upload_dir = getFileUploadDir(store_key);
                                                    file_upload_dir = CoreUtils.toConvertPath(file_upload_dir);
                                                    if (!(file_upload_dir == null || "".equals(file_upload_dir))) {
                                                        v_updir = file_upload_dir;
                                                    }
                                                    if (v_updir == null || "".equals(v_updir)) {
                                                        ro.set("jskroot_error", "FileUpload Save Path Error");
                                                        TrackingMap.capture("X", "T", "FileUpload Save Path Error", "", "");
                                                        fileupload_allow_flag = false;
                                                    }
                                                }
                                                if (fileupload_allow_flag) {
                                                    if (getFileUploadFlag(store_key)) {
                                                        File folder = new File(v_updir);
                                                        if (!(folder.exists() || folder.mkdirs())) {
                                                            ro.set("jskroot_error", "FileUpload Save Path Error");
                                                            TrackingMap.capture("X", "T", "FileUpload Save Path Error", "", "");
                                                            fileupload_allow_flag = false;
                                                        }
                                                    } else {
                                                        ro.set("jskroot_error", "FileUpload Not Allowed Error");
                                                        TrackingMap.capture("X", "T", "FileUpload Not Allowed Error", "", "");
                                                        fileupload_allow_flag = false;
                                                    }
                                                }
                                                if (fileupload_allow_flag) {
                                                    String content_max_size = getFileUploadMaxSize(store_key);
                                                    // Rejects when a max_size is configured and the
                                                    // content length is unknown (-1) or larger. Example:
                                                    // max_size 1048576 with a 2000000-byte body fails,
                                                    // while an empty max_size disables the rule. A
                                                    // non-numeric setting makes parseLong throw, which
                                                    // ends parsing through the catch below.
                                                    if (!(content_max_size == null || "".equals(content_max_size) || (contentlength != -1 && contentlength <= Long.parseLong(content_max_size)))) {
                                                        ro.set("jskroot_error", "FileUpload Max Size Error");
                                                        TrackingMap.capture("X", "T", "FileUpload Max Size Error", "", "");
                                                        fileupload_allow_flag = false;
                                                    }
                                                }
                                                if (fileupload_allow_flag) {
                                                    String stroage_size = getFileUploadStorageSize(store_key);
                                                    // Rejects when the directory's current size plus the
                                                    // whole request length would exceed storage_size.
                                                    // Example: a limit of 10000000 with 9500000 bytes
                                                    // already stored and a 600000-byte body fails. The
                                                    // whole content length is counted, form fields
                                                    // included.
                                                    if (stroage_size != null && !"".equals(stroage_size) && Long.parseLong(stroage_size) < CoreUtils.getDirSize(v_updir) + contentlength) {
                                                        ro.set("jskroot_error", "FileUpload Full Storage Error");
                                                        TrackingMap.capture("X", "T", "FileUpload Full Storage Error", "", "");
                                                        fileupload_allow_flag = false;
                                                    }
                                                }
                                                // The speed limit is read even when an earlier rule
                                                // has failed; an empty value leaves speed_limit_byte
                                                // at 0, which means no throttling.
                                                String speed_limit_byte_str = getFileUploadSpeedLimitByte(store_key);
                                                if (!(speed_limit_byte_str == null || "".equals(speed_limit_byte_str))) {
                                                    speed_limit_byte = Long.parseLong(speed_limit_byte_str);
                                                }
                                                only_one = false;
                                            }
                                            // filename=" is 10 characters. A client-side path such
                                            // as C:\docs\a.txt is cut at the last backslash to
                                            // a.txt.
                                            int sIndex = str.indexOf("filename=");
                                            int eIndex = str.indexOf("\"", sIndex + 10);
                                            filename = str.substring(sIndex + 10, eIndex);
                                            if (filename.lastIndexOf("\\") != -1) {
                                                filename = filename.substring(filename.lastIndexOf("\\") + 1);
                                            }
                                            value = getMultipartCharacterSet(filename);
                                            // indexOf finds the first name= in the line, which is
                                            // the field name when it comes before filename= in the
                                            // header.
                                            int sIndex2 = str.indexOf("name=");
                                            int eIndex2 = str.indexOf("\"", sIndex2 + 6);
                                            key = str.substring(sIndex2 + 6, eIndex2);
                                            // A converted name with no dot, or of at most two
                                            // characters, gets no extension. Example: "Report.PDF"
                                            // gives pdf, while "a." has length 2, so its extension
                                            // stays empty.
                                            int index_ext = value.lastIndexOf(".");
                                            if (index_ext < 0 || value.length() <= 2) {
                                                ext = "";
                                                list_key.add(key + "_ext");
                                                list_value.add("");
                                            } else {
                                                ext = value.substring(index_ext + 1);
                                                ext = ext.toLowerCase();
                                                if (!fileupload_allow_flag || ext == null) {
                                                    list_key.add(key + "_ext");
                                                    list_value.add("");
                                                } else if (getFileUploadExt(store_key, ext)) {
                                                    list_key.add(key + "_ext");
                                                    list_value.add(ext);
                                                } else {
                                                    list_key.add(key + "_ext");
                                                    list_value.add("");
                                                    ro.set("jskroot_error", "FileUpload Not Allowed File Type Error");
                                                    TrackingMap.capture("X", "T", "FileUpload Not Allowed File Type Error", "", "");
                                                    ro.delFile();
                                                    fileupload_allow_flag = false;
                                                }
                                            }
                                            list_key.add(key);
                                            list_value.add(value);
                                            // The stored name is timestamp + session id + 10
                                            // random characters + file number. The extension is
                                            // appended only if it is listed in
                                            // HTTP.fileupload_allow_ext, and the client's own name
                                            // survives only as the field value.
                                            String save_file = date_str + sessionid + CoreUtils.getRandomString(10) + file_num;
                                            if (conf.getBooleanIn("HTTP.fileupload_allow_ext", ext)) {
                                                save_file = save_file + "." + ext;
                                            }
                                            file_list.add(v_updir + "/" + save_file);
                                            upload_file = new File(v_updir + "/" + save_file);
                                            list_key.add(key + "_path");
                                            list_value.add(v_updir);
                                            list_key.add(key + "_save");
                                            list_value.add(save_file);
                                            // The content is written to a tempfile__-prefixed file
                                            // and renamed to the final name only after the whole
                                            // part has been read, so a file under its final name
                                            // is always complete.
                                            save_file = "tempfile__" + save_file;
                                            file_list.add(v_updir + "/" + save_file);
                                            // When uploads are refused no stream is opened, and
                                            // every write below checks the same flag.
                                            if (fileupload_allow_flag) {
                                                os = new FileOutputStream(v_updir + "/" + save_file);
                                                out = os;
                                            }
                                            boolean read_part = true;
                                            byte[] buffer = new byte[1024];
                                            TrackingMap.capture("U", "S", "", store_key, value);
                                            // Skips part header lines until the Content-Type line;
                                            // the extra readLine then consumes the blank line
                                            // before the content. Because readLine in this
                                            // condition runs before read_part is tested, one more
                                            // line is read after the copy ends, which consumes the
                                            // rest of the boundary line.
                                            while ((str = is.readLine()) != null && read_part) {
                                                if (str.indexOf("Content-Type") != -1) {
                                                    str = is.readLine();
                                                    ufclass.filename = value;
                                                    ufclass.filepath = v_updir;
                                                    int x = 0;
                                                    boolean copy_content = true;
                                                    // copy bytes until the boundary appears, holding back a trailing CRLF
                                                    while (copy_content) {
                                                        ufclass.current = serverlength;
                                                        // Example: speed_limit_byte 102400 triggers on the
                                                        // 102401st byte; the copy then sleeps until one
                                                        // second has passed since start_time, giving roughly
                                                        // 100 KB per second.
                                                        if (speed_limit_byte > 0) {
                                                            if (checker > speed_limit_byte) {
                                                                long now_time = System.currentTimeMillis();
                                                                if (start_time + interval_time >= now_time) {
                                                                    Thread.sleep(start_time + interval_time - now_time);
                                                                }
                                                                start_time = now_time;
                                                                checker = 0;
                                                            }
                                                            checker++;
                                                        }
                                                        // readByte throws EOFException when the stream ends
                                                        // in the middle of a part, which ends parsing
                                                        // through the catch below.
                                                        byte tm = is.readByte();
                                                        buffer[x++] = tm;
                                                        // After each CRLF the buffer restarts as CR LF at
                                                        // positions 0 and 1. When x reaches boundary length
                                                        // + 3, the buffer holds that pair, a run as long as
                                                        // the boundary and one more byte, and if the
                                                        // boundary appears there the copy stops; a
                                                        // 40-character boundary is tested at x == 43. When
                                                        // the boundary sits at position 2, the held CRLF
                                                        // belongs to the framing and nothing more is
                                                        // written.
                                                        if (x == delimeter.length() + 3) {
                                                            int y = 0;
                                                            String temp = new String(buffer, 0, x);
                                                            if ((y = temp.indexOf(delimeter)) != -1) {
                                                                x = y;
                                                                if (x != 0 && x != 2) {
                                                                    if (fileupload_allow_flag) {
                                                                        out.write(buffer, 0, x - 1);
                                                                    }
                                                                    serverlength += x - 1;
                                                                }
                                                                copy_content = false;
                                                                continue;
                                                            }
                                                        }
                                                        // A full buffer (1023 bytes) that does not end in CR
                                                        // or CRLF is written whole and restarted at 0.
                                                        if (x == 1023 && (tm != 10 || buffer[x - 2] != 13) && tm != 13) {
                                                            if (fileupload_allow_flag) {
                                                                out.write(buffer, 0, x);
                                                            }
                                                            serverlength += x;
                                                            x = 0;
                                                            continue;
                                                        }
                                                        // A CRLF inside the content is held back: the bytes
                                                        // before it are written and the buffer restarts with
                                                        // CR LF. If the next line is the boundary, that CRLF
                                                        // belongs to the multipart framing and must not
                                                        // reach the file.
                                                        if (x > 1 && tm == 10 && buffer[x - 2] == 13) {
                                                            if (fileupload_allow_flag) {
                                                                out.write(buffer, 0, x - 2);
                                                            }
                                                            serverlength += x - 2;
                                                            buffer[0] = 13;
                                                            buffer[1] = 10;
                                                            x = 2;
                                                            continue;
                                                        }
                                                        // A full buffer ending in a lone CR needs one byte
                                                        // of lookahead. If that byte is LF, the CR is kept
                                                        // with it as the held-back pair; otherwise all 1023
                                                        // bytes are written and the lookahead byte starts
                                                        // the next buffer.
                                                        if (x == 1023 && tm == 13) {
                                                            byte tempbyte = is.readByte();
                                                            if (tempbyte == 10) {
                                                                if (fileupload_allow_flag) {
                                                                    out.write(buffer, 0, x - 1);
                                                                }
                                                                serverlength += x - 1;
                                                                buffer[0] = 13;
                                                                buffer[1] = 10;
                                                                x = 2;
                                                                continue;
                                                            }
                                                            if (fileupload_allow_flag) {
                                                                out.write(buffer, 0, x);
                                                            }
                                                            serverlength += x;
                                                            buffer[0] = tempbyte;
                                                            x = 1;
                                                        }
                                                    }
                                                    read_part = false;
                                                }
                                            }
                                            // os and out refer to the same stream; it is closed
                                            // before the rename below so the temp file is
                                            // complete.
                                            if (os != null) {
                                                try {
                                                    os.close();
                                                } catch (Exception e) {
                                                }
                                            }
                                            if (out != null) {
                                                try {
                                                    out.close();
                                                } catch (Exception e) {
                                                }
                                            }
                                            // _size is the length of the file under its final
                                            // name.
                                            if (fileupload_allow_flag) {
                                                temp_file = new File(v_updir + "/" + save_file);
                                                temp_file.renameTo(upload_file);
                                                list_key.add(key + "_size");
                                                list_value.add(Long.toString(upload_file.length()));
                                            }
                                            if (fileupload_allow_flag) {
                                                // The end-of-upload record carries the size and
                                                // key@@directory@@stored name, with the temp prefix
                                                // stripped from the name.
                                                TrackingMap.capture("U", "E", Long.toString(upload_file.length()), store_key + "@@" + v_updir + "@@" + save_file.replaceAll("tempfile__", ""), value);
                                            } else {
                                                TrackingMap.capture("U", "E", "", store_key, value);
                                            }
                                        }
                                    } else if (str.indexOf("name=") != -1) {
                                        int sIndex = str.indexOf("name=");
                                        int eIndex = str.indexOf("\"", sIndex + 6);
                                        key = str.substring(sIndex + 6, eIndex);
                                        // This readLine consumes the blank line after the part
                                        // header. The loop then appends each line with CRLF until
                                        // a boundary, so the text starts and ends with an extra
                                        // CRLF. Example: the value abc collects "\r\nabc\r\n" (9
                                        // characters), trimmed to abc; an empty value collects
                                        // "\r\n\r\n", length 4, giving "". Values spanning several
                                        // lines keep their inner CRLFs.
                                        str = is.readLine();
                                        sb = new StringBuilder(512);
                                        do {
                                            sb.append(str).append("\r\n");
                                            str = is.readLine();
                                            // The boundary that ends the field is consumed here,
                                            // so the next outer readLine starts at the next part's
                                            // headers.
                                            if (str.equals(delimeter)) {
                                                break;
                                            }
                                        } while (!str.equals(delimeterEnd));
                                        ret = sb.toString();
                                        int len = ret.length();
                                        if (len > 4) {
                                            ret = ret.substring(2, len - 2);
                                        } else {
                                            ret = "";
                                        }
                                        value = getMultipartCharacterSet(ret);
                                        list_key.add(key);
                                        list_value.add(value);
                                    }
                                }
                                // Throwing here skips the storing loop, so none of the parsed
                                // fields reach ro. The catch below closes the streams and deletes
                                // every path in file_list. A jskroot_error set by an earlier rule
                                // is kept; otherwise a generic not-allowed message is set.
                                if (!fileupload_allow_flag) {
                                    if (ro.nullString("jskroot_error")) {
                                        ro.set("jskroot_error", "FileUpload Not Allowed Error");
                                        TrackingMap.capture("X", "T", "FileUpload Not Allowed Error", "", "");
                                    }
                                    throw new Exception("zenterel_request_upload_block");
                                }
                                // fields sent more than once become arrays
                                if (list_key != null) {
                                    int list_key_size = list_key.size();
                                    if (list_key_size > 0) {
                                        String keys = "";
                                        ArrayList<String> values = new ArrayList();
                                        String[] arr_values = null;
                                        int values_size = 0;
                                        // For each key, later entries with the same key are
                                        // collected in order and removed from both lists, and j--
                                        // revisits the index that shifted down. Example: keys
                                        // a,b,a with values 1,2,3 give a = {"1","3"} and b = "2".
                                        // Matching is case-sensitive but keys are stored
                                        // lowercased, so "A" and "a" stay separate and the later
                                        // one overwrites the earlier. Keys containing jskroot_ are
                                        // dropped, so form input cannot replace framework entries.
                                        for (int i = 0; i < list_key_size; i++) {
                                            values.clear();
                                            keys = list_key.get(i);
                                            values.add(list_value.get(i));
                                            for (int j = i + 1; j < list_key_size; j++) {
                                                if (keys.equals(list_key.get(j))) {
                                                    values.add(list_value.get(j));
                                                    list_key.remove(j);
                                                    list_value.remove(j);
                                                    list_key_size = list_key.size();
                                                    j--;
                                                }
                                            }
                                            values_size = values.size();
                                            if (values_size > 1) {
                                                arr_values = new String[values_size];
                                                for (int k = 0; k < values_size; k++) {
                                                    arr_values[k] = values.get(k);
                                                }
                                                if (keys.toLowerCase().indexOf("jskroot_") == -1) {
                                                    ro.put(keys.toLowerCase(), arr_values);
                                                }
                                            } else if (keys.toLowerCase().indexOf("jskroot_") == -1) {
                                                ro.put(keys.toLowerCase(), values.get(0));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                if (os != null) {
                                    try {
                                        os.close();
                                    } catch (Exception e1) {
                                    }
                                }
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception e1) {
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (Exception e1) {
                                    }
                                }
                                try {
                                    for (int i = 0; i < file_list.size(); i++) {
                                        File file = new File(file_list.get(i));
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } catch (Exception fe) {
                                    ErrorUtils.err(fe);
                                }
                                ErrorUtils.err(e);
                            } finally {
                                if (os != null) {
                                    try {
                                        os.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (Exception e) {
                                    }
                                }
                                // Progress is marked complete and its entry removed even after a
                                // failure.
                                ufclass.current = contentlength;
                                FileInfoUtils.removeInfo("ZENTEREL-UP:" + sessionid);
                            }
                        }
                    } else {
                        // Other bodies use the servlet-decoded parameters. Names containing
                        // jskroot_ (compared in lower case) are skipped and names are stored
                        // lowercased; a single value is stored as a string, several as an array.
                        Enumeration names = request.getParameterNames();
                        String key = "";
                        String[] value = null;
                        while (names.hasMoreElements()) {
                            key = (String) names.nextElement();
                            if (key.toLowerCase().indexOf("jskroot_") < 0) {
                                if (link_flag) {
                                    value = getActionCharacterSet(request.getParameterValues(key));
                                } else {
                                    value = getRequestCharacterSet(request.getParameterValues(key));
                                }
                                if (value.length == 1) {
                                    ro.put(key.toLowerCase(), value[0]);
                                } else {
                                    ro.put(key.toLowerCase(), value);
                                }
                            }
                        }
                    }
                }
                // An HTTP.max_size of 0 disables the check. Otherwise, when ro.getLength() exceeds
                // the limit and the URI is not listed in HTTP.max_size_ignore, the user is
                // recorded and the exception is thrown with ro already null, so the catch only
                // logs it and getObject returns null.
                long http_max_size = conf.getLong("HTTP.max_size");
                if (http_max_size != 0) {
                    long ro_length = ro.getLength();
                    if (http_max_size < ro_length) {
                        String request_uri = ro.getRequestURI();
                        if (!conf.getBooleanIn("HTTP.max_size_ignore", request_uri)) {
                            UserBean user = ZenteRelUser.getUser();
                            TrackingMap.capture("P", "T", user.client, user.u_no, user.id);
                            ro = null;
                            throw new Exception("zenterel_request_max_size_error : " + request_uri + " [" + ro_length + " byte]");
                        }
                    }
                }
            } catch (Exception ex) {
                if (ro != null) {
                    ro.delFile();
                }
                // A block is rethrown to the caller after the finally block has run. The
                // upload-block message drops every key not containing jskroot_; any other error is
                // only logged, and processing goes on with ro.
                String err_msg = ex.getMessage();
                if (err_msg != null && "zenterel_request_block".equals(err_msg)) {
                    throw ex;
                }
                if (err_msg != null && "zenterel_request_upload_block".equals(err_msg)) {
                    if (ro != null) {
                        Set set = ro.keySet();
                        Iterator keys = set.iterator();
                        String key = "";
                        if (keys != null) {
                            while (keys.hasNext()) {
                                key = (String) keys.next();
                                if (key.indexOf("jskroot_") < 0) {
                                    ro.remove(key);
                                }
                            }
                        }
                    }
                } else {
                    ErrorUtils.err(ex);
                }
            }
            // Written only when HTTP.request_log is on and this request has not yet been marked X.
            if (ro != null && conf.getBoolean("HTTP.request_log") && !"X".equals(request.getAttribute("jskroot_request_log"))) {
                String log_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date());
                String requrl = request.getRequestURL().toString();
                if (requrl.split("//").length > 1) {
                    requrl = requrl.replaceAll("//", "/");
                    requrl = requrl.replaceAll(":/", "://");
                }
                EData edata = new EData();
                edata.set("zenterel_log_type", "REQUEST LOG");
                edata.set("zenterel_log_time", log_time);
                edata.set("zenterel_log_ip", clientip);
                // Action class and method are appended in brackets unless the method is missing or
                // the URL contains "!".
                if (ro.nullString("jskroot_domethod") || requrl.indexOf("!") > -1) {
                    edata.set("zenterel_log_url", requrl);
                } else {
                    edata.set("zenterel_log_url", requrl + " [" + ro.getString("jskroot_actionclass") + "." + ro.getString("jskroot_domethod") + "]");
                }
                edata.set("zenterel_log_jsessionid", request.getSession().getId());
                JLog.info(edata);
            }
        } finally {
            try {
                // values moved in jstt_value are accepted only when jstt_id matches the session id
                if (ro != null && ro.isPost() && !ro.isMultiPart() && !ro.nullString("jstt_id")) {
                    if (!ro.nullString("jstt_value")) {
                        boolean tomove_check = false;
                        ro.setDecode("jstt_id");
                        ro.setDecode("jstt_value");
                        if (ro.getSessionId().equals(ro.getString("jstt_id")) && !ro.nullString("jstt_value")) {
                            tomove_check = true;
                        }
                        if (tomove_check) {
                            String bemove_value = CoreUtils.toString(ro.getObject("jstt_value"));
                            Set set = ro.keySet();
                            Iterator keys = set.iterator();
                            if (keys != null) {
                                String key = "";
                                while (keys.hasNext()) {
                                    key = (String) keys.next();
                                    if (key.indexOf("jskroot_") < 0) {
                                        // Existing fields are set to "" rather than removed, so a
                                        // field missing from jstt_value is still present, with an
                                        // empty value.
                                        ro.set(key, "");
                                    }
                                }
                            }
                            // Entries are separated by "::←::" and name from value by "::→::",
                            // then merged as for multipart fields. Example:
                            // "a::→::1::←::b::→::2::←::a::→::3" gives a = {"1","3"} and b = "2".
                            // An entry without "::→::" gets "", and one with an empty name is
                            // skipped.
                            String[] zenterel_tomove_values = bemove_value.split("::←::");
                            LinkedList<String> list_key = new LinkedList();
                            LinkedList<String> list_value = new LinkedList();
                            String name = "";
                            String value = "";
                            for (int i = 0; i < zenterel_tomove_values.length; i++) {
                                String[] zenterel_tomove_input_values = zenterel_tomove_values[i].split("::→::");
                                if (zenterel_tomove_input_values != null) {
                                    name = zenterel_tomove_input_values[0];
                                    if (zenterel_tomove_input_values.length > 1) {
                                        value = zenterel_tomove_input_values[1];
                                    } else {
                                        value = "";
                                    }
                                    if (name != null && !"".equals(name)) {
                                        list_key.add(name);
                                        list_value.add(value);
                                    }
                                }
                            }
                            if (list_key != null) {
                                int list_key_size = list_key.size();
                                if (list_key_size > 0) {
                                    String lkeys = "";
                                    ArrayList<String> values = new ArrayList();
                                    String[] arr_values = null;
                                    int values_size = 0;
                                    for (int i = 0; i < list_key_size; i++) {
                                        values.clear();
                                        lkeys = list_key.get(i);
                                        values.add(list_value.get(i));
                                        for (int j = i + 1; j < list_key_size; j++) {
                                            if (lkeys.equals(list_key.get(j))) {
                                                values.add(list_value.get(j));
                                                list_key.remove(j);
                                                list_value.remove(j);
                                                list_key_size = list_key.size();
                                                j--;
                                            }
                                        }
                                        values_size = values.size();
                                        if (values_size > 1) {
                                            arr_values = new String[values_size];
                                            for (int k = 0; k < values_size; k++) {
                                                arr_values[k] = values.get(k);
                                            }
                                            if (lkeys.toLowerCase().indexOf("jskroot_") == -1) {
                                                ro.put(lkeys.toLowerCase(), arr_values);
                                            }
                                        } else if (lkeys.toLowerCase().indexOf("jskroot_") == -1) {
                                            ro.put(lkeys.toLowerCase(), values.get(0));
                                        }
                                    }
                                }
                            }
                        } else {
                            // On a mismatch the fields are left as they were and only the failure
                            // is recorded.
                            TrackingMap.capture("Q", "T", "toMove failure", "", "");
                        }
                    }
                    ro.remove("jstt_value");
                    ro.remove("jstt_id");
                } else if (ro != null && CoreUtils.isJSSL() && ro.isPost() && !ro.isMultiPart()) {
                    // JSSL: jssl_id carries the RSA-encrypted AES key, jssl_value the AES-encrypted fields
                    boolean jssl_check = true;
                    // Actions listed in SERVER.jssl_ignore skip this step and keep their plain
                    // fields.
                    if (conf.getBooleanIn("SERVER.jssl_ignore", ro.getActionClassName())) {
                        jssl_check = false;
                    }
                    if (jssl_check) {
                        TrackingMap.capture("Q", "T", String.valueOf(ro.getString("jssl_id").length()), "JSSL", "");
                        // With both parts present, the AES key is RSA-decrypted with the private
                        // key from CoreUtils.getSecurityPrivateKey(ro). Every other non-framework
                        // field is then blanked, and jssl_value is AES-decrypted with that key.
                        if (!ro.nullString("jssl_id") && !ro.nullString("jssl_value")) {
                            String privatekey = CoreUtils.getSecurityPrivateKey(ro);
                            String aeskey = CipherUtils.getRsaDecrypt(privatekey, ro.getString("jssl_id"));
                            Set set = ro.keySet();
                            Iterator keys = set.iterator();
                            if (keys != null) {
                                String key = "";
                                while (keys.hasNext()) {
                                    key = (String) keys.next();
                                    if (key.indexOf("jskroot_") < 0 && !"jssl_id".equals(key) && !"jssl_value".equals(key)) {
                                        ro.set(key, "");
                                    }
                                }
                            }
                            String zenterel_security_value = ro.getString("jssl_value");
                            zenterel_security_value = CipherUtils.getAesDecrypt(aeskey, zenterel_security_value);
                            // The decrypted text must start with "ZENTEREL:::" (11 characters,
                            // hence substring(11)). Entries are separated by "<←>" and name from
                            // value by "<→>", and duplicates are merged as elsewhere. Example:
                            // "ZENTEREL:::id<→>u1<←>pw<→>x" gives id = "u1" and pw = "x". Without
                            // the prefix the failure is recorded and the blanked fields stay
                            // empty.
                            int idx = zenterel_security_value.indexOf("ZENTEREL:::");
                            if (idx == 0) {
                                String[] zenterel_security_values = zenterel_security_value.substring(11).split("<←>");
                                LinkedList<String> list_key = new LinkedList();
                                LinkedList<String> list_value = new LinkedList();
                                String name = "";
                                String value = "";
                                for (int i = 0; i < zenterel_security_values.length; i++) {
                                    String[] zenterel_security_input_values = zenterel_security_values[i].split("<→>");
                                    if (zenterel_security_input_values != null) {
                                        name = zenterel_security_input_values[0];
                                        if (zenterel_security_input_values.length > 1) {
                                            value = zenterel_security_input_values[1];
                                        } else {
                                            value = "";
                                        }
                                        if (name != null && !"".equals(name)) {
                                            list_key.add(name);
                                            list_value.add(value);
                                        }
                                    }
                                }
                                if (list_key != null) {
                                    int list_key_size = list_key.size();
                                    if (list_key_size > 0) {
                                        String lkeys = "";
                                        ArrayList<String> values = new ArrayList();
                                        String[] arr_values = null;
                                        int values_size = 0;
                                        for (int i = 0; i < list_key_size; i++) {
                                            values.clear();
                                            lkeys = list_key.get(i);
                                            values.add(list_value.get(i));
                                            for (int j = i + 1; j < list_key_size; j++) {
                                                if (lkeys.equals(list_key.get(j))) {
                                                    values.add(list_value.get(j));
                                                    list_key.remove(j);
                                                    list_value.remove(j);
                                                    list_key_size = list_key.size();
                                                    j--;
                                                }
                                            }
                                            values_size = values.size();
                                            if (values_size > 1) {
                                                arr_values = new String[values_size];
                                                for (int k = 0; k < values_size; k++) {
                                                    arr_values[k] = values.get(k);
                                                }
                                                if (lkeys.toLowerCase().indexOf("jskroot_") == -1) {
                                                    ro.put(lkeys.toLowerCase(), arr_values);
                                                }
                                            } else if (lkeys.toLowerCase().indexOf("jskroot_") == -1) {
                                                ro.put(lkeys.toLowerCase(), values.get(0));
                                            }
                                        }
                                    }
                                }
                            } else {
                                TrackingMap.capture("Q", "T", "JSSL failure", "", "");
                            }
                            ro.remove("jssl_value");
                            ro.remove("jssl_id");
                        } else {
                            // When either part is missing, the failure is recorded and every
                            // non-framework field except the jssl pair is blanked, so the plain
                            // values of such a POST are not kept.
                            TrackingMap.capture("Q", "T", "JSSL failure", "", "");
                            Set set = ro.keySet();
                            Iterator keys = set.iterator();
                            if (keys != null) {
                                String key = "";
                                while (keys.hasNext()) {
                                    key = (String) keys.next();
                                    if (key.indexOf("jskroot_") < 0 && !"jssl_id".equals(key) && !"jssl_value".equals(key)) {
                                        ro.set(key, "");
                                    }
                                }
                            }
                        }
                    }
                }
                if (ro != null) {
                    if (conf.getBoolean("HTTP.request_param_log") && !"X".equals(request.getAttribute("jskroot_request_log"))) {
                        ro.print();
                    }
                    // The X mark makes later calls for the same request skip request logging,
                    // parameter printing and the PerformanceAgent notification.
                    if (!"X".equals(request.getAttribute("jskroot_request_log"))) {
                        request.setAttribute("jskroot_request_log", "X");
                    }
                }
                // A screened request always gets an end record with the session id. A blocked one
                // is recorded with its letter only when TrackingMap.show_block is on, and a
                // failure before screening finished, with no block letter, writes neither record.
                if (started) {
                    if (ro != null) {
                        TrackingMap.capture("Q", "E", "", request.getSession().getId(), ro.getAttribute());
                    } else {
                        TrackingMap.capture("Q", "E", "", request.getSession().getId(), "");
                    }
                } else if (!"".equals(block_name) && TrackingMap.show_block) {
                    TrackingMap.capture("T", block_name, request.getRequestURL().toString(), request.getHeader("user-agent"), request.getHeader("referer"));
                }
            } catch (Exception eee) {
                ErrorUtils.err(eee);
            }
        }
        return ro;
    }

    /**
     * Converts text parsed from the raw body when CHARACTERSET.multipart.change is on: the string
     * becomes bytes in the from charset, which are read back in the to charset. Null, empty or
     * whitespace-only input and any conversion error return "". Example: with from ISO-8859-1 and
     * to UTF-8, text whose characters are raw UTF-8 bytes becomes the intended characters.
     */
    private static String getMultipartCharacterSet(String str) {
        if (str == null || str.trim().equals("")) {
            return "";
        }
        try {
            JConfig conf = JConfig.getInstance();
            if (conf.getBoolean("CHARACTERSET.multipart.change")) {
                return new String(str.getBytes(conf.getString("CHARACTERSET.multipart.from")), conf.getString("CHARACTERSET.multipart.to"));
            }
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The same conversion for servlet parameter values under CHARACTERSET.request.*, done in place
     * on the given array, which is then returned. Null or empty input and any conversion error
     * return null.
     */
    private static String[] getRequestCharacterSet(String[] str) {
        if (str == null || str.length == 0) {
            return null;
        }
        try {
            JConfig conf = JConfig.getInstance();
            if (conf.getBoolean("CHARACTERSET.request.change")) {
                int j = str.length;
                for (int i = 0; i < j; i++) {
                    str[i] = new String(str[i].getBytes(conf.getString("CHARACTERSET.request.from")), conf.getString("CHARACTERSET.request.to"));
                }
                return str;
            }
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Variant using CHARACTERSET.action.*, chosen by getObject when jskroot_tracking is S. Like
     * the request variant, it rewrites the array in place and returns null on empty input or
     * error.
     */
    private static String[] getActionCharacterSet(String[] str) {
        if (str == null || str.length == 0) {
            return null;
        }
        try {
            JConfig conf = JConfig.getInstance();
            if (conf.getBoolean("CHARACTERSET.action.change")) {
                int j = str.length;
                for (int i = 0; i < j; i++) {
                    str[i] = new String(str[i].getBytes(conf.getString("CHARACTERSET.action.from")), conf.getString("CHARACTERSET.action.to"));
                }
                return str;
            }
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Upload settings live in the fileupload extended configuration under
     * UPLOAD.<store_key>.<setting>, e.g. UPLOAD.board!write.flag. An empty flag counts as off.
     */
    public static boolean getFileUploadFlag(String store_key) {
        String excode = "fileupload";
        JConfigEx confex = JConfigEx.getInstance(excode);
        if ("".equals(confex.getString(excode, "UPLOAD." + store_key + ".flag"))) {
            return false;
        }
        return confex.getBoolean(excode, "UPLOAD." + store_key + ".flag");
    }

    /**
     * The path passes through CoreUtils.toConvertPath here, and getObject converts it once more.
     */
    public static String getFileUploadDir(String store_key) {
        String excode = "fileupload";
        String path = JConfigEx.getInstance(excode).getString(excode, "UPLOAD." + store_key + ".upload_dir");
        path = CoreUtils.toConvertPath(path);
        return path;
    }

    /**
     * Returned as text; getObject parses it as bytes and treats empty as no limit.
     */
    public static String getFileUploadMaxSize(String store_key) {
        String excode = "fileupload";
        return JConfigEx.getInstance(excode).getString(excode, "UPLOAD." + store_key + ".max_size");
    }

    /**
     * Bytes allowed per one-second window of the upload copy; empty means no throttling.
     */
    public static String getFileUploadSpeedLimitByte(String store_key) {
        String excode = "fileupload";
        return JConfigEx.getInstance(excode).getString(excode, "UPLOAD." + store_key + ".speed_limit_byte");
    }

    /**
     * Byte cap for the whole upload directory, compared with its current size plus the new request
     * length; empty disables it.
     */
    public static String getFileUploadStorageSize(String store_key) {
        String excode = "fileupload";
        return JConfigEx.getInstance(excode).getString(excode, "UPLOAD." + store_key + ".storage_size");
    }

    /**
     * An empty ext list allows every extension; otherwise ext must be listed. getObject passes it
     * lowercased.
     */
    public static boolean getFileUploadExt(String store_key, String ext) {
        String excode = "fileupload";
        JConfigEx confex = JConfigEx.getInstance(excode);
        if ("".equals(confex.getString(excode, "UPLOAD." + store_key + ".ext"))) {
            return true;
        }
        return confex.getBooleanIn(excode, "UPLOAD." + store_key + ".ext", ext);
    }

    /**
     * When true, getObject parses multipart bodies for this key even when ro.isInsideRequest() is
     * false.
     */
    public static boolean getFileUploadOutSideRequest(String store_key) {
        String excode = "fileupload";
        return JConfigEx.getInstance(excode).getBoolean(excode, "UPLOAD." + store_key + ".outsiderequest");
    }

    /**
     * Takes the limit from HTTP.filedownload_speed_limit_byte; 0 or less disables throttling.
     */
    public static void toFileDownload(RequestObject ro, String filePath, String fileName) throws Exception {
        long speed_limit_byte = JConfig.getInstance().getLong("HTTP.filedownload_speed_limit_byte");
        toFileDownload(ro, filePath, fileName, speed_limit_byte);
    }

    /**
     * Streams a file as an attachment. Every ".." is removed from the path before use, and a path
     * that is not a regular file sends nothing and returns quietly. Progress is published under
     * ZENTEREL-DOWN: plus the session id and removed in the finally block, even on failure.
     */
    public static void toFileDownload(RequestObject ro, String filePath, String fileName, long speed_limit_byte) throws Exception {
        if (ro.getRequest() != null && filePath != null) {
            filePath = filePath.replace("..", "");
            ro.getRequest().setCharacterEncoding("utf-8");
            // The name is encoded as KSC5601 bytes and held in an ISO-8859-1 string, so each
            // encoded byte becomes one header character.
            String filename = new String(fileName.getBytes("KSC5601"), "ISO-8859-1");
            File down_file = new File(filePath);
            if (down_file.isFile()) {
                TrackingMap.capture("O", "S", String.valueOf(down_file.length()), filePath, fileName);
                String sessionid = ro.getSessionId();
                FileInfoBean ufclass = new FileInfoBean(sessionid, down_file.length(), 1);
                FileInfoUtils.set("ZENTEREL-DOWN:" + sessionid, ufclass);
                // reset() clears buffered body and headers so only the attachment headers below
                // are sent; it throws IllegalStateException if the response is already committed.
                ro.getResponse().reset();
                ro.getResponse().setHeader("Pragma", "no-cache;");
                ro.getResponse().setHeader("Expires", "-1;");
                ro.getResponse().setHeader("Content-Transfer-Encoding", "binary;");
                String user_agent = ro.getRequest().getHeader("User-Agent");
                // User agents containing the checked version string get a separate content type;
                // all others get application/octet-stream.
                if (user_agent != null && user_agent.indexOf("MSIE 5.5") != -1) {
                    ro.getResponse().setHeader("Content-Type", "doesn/matter;");
                } else {
                    ro.getResponse().setHeader("Content-Type", "application/octet-stream;");
                }
                ro.getResponse().setHeader("Content-Disposition", "attachment; filename=" + filename);
                ro.getResponse().setHeader("Content-Length", String.valueOf(down_file.length()));
                ro.getResponse().setHeader("Accept-Ranges", "bytes");
                ro.getResponse().setHeader("Range", String.valueOf(down_file.length()));
                byte[] b = new byte[4096];
                BufferedInputStream fin = null;
                BufferedOutputStream outs = null;
                try {
                    ufclass.filename = fileName;
                    ufclass.filepath = filePath;
                    long serverlength = 0;
                    fin = new BufferedInputStream(new FileInputStream(down_file));
                    outs = new BufferedOutputStream(ro.getResponse().getOutputStream());
                    int read = 0;
                    long checker = 0;
                    int interval_time = 1000;
                    long start_time = System.currentTimeMillis();
                    // Copies 4096-byte chunks. The throttle counts bytes after each write: with a
                    // limit of 409600, once more than 409600 bytes have gone since the last pause,
                    // the loop sleeps out the rest of the one-second window, about 400 KB per
                    // second.
                    while (true) {
                        read = fin.read(b);
                        if (read == -1) {
                            break;
                        }
                        serverlength += read;
                        ufclass.current = serverlength;
                        outs.write(b, 0, read);
                        if (speed_limit_byte > 0) {
                            if (checker > speed_limit_byte) {
                                long now_time = System.currentTimeMillis();
                                if (start_time + interval_time >= now_time) {
                                    Thread.sleep(start_time + interval_time - now_time);
                                }
                                start_time = now_time;
                                checker = 0;
                            }
                            checker += read;
                        }
                    }
                    outs.close();
                    fin.close();
                    ufclass.current = down_file.length();
                } finally {
                    // The progress entry is removed whether the copy finished or failed.
                    FileInfoUtils.removeInfo("ZENTEREL-DOWN:" + sessionid);
                    if (outs != null) {
                        outs.close();
                    }
                    if (fin != null) {
                        fin.close();
                    }
                }
                TrackingMap.capture("O", "E", "", "", "");
            }
        }
    }

    /**
     * Same as the path overload, taking the limit from HTTP.filedownload_speed_limit_byte.
     */
    public static void toFileDownload(RequestObject ro, byte[] bytefile, String fileName) throws Exception {
        long speed_limit_byte = JConfig.getInstance().getLong("HTTP.filedownload_speed_limit_byte");
        toFileDownload(ro, bytefile, fileName, speed_limit_byte);
    }

    /**
     * Sends an in-memory array with the same attachment headers as the file overload. A null array
     * sends nothing, and the progress bean's filepath is the literal "byte".
     */
    public static void toFileDownload(RequestObject ro, byte[] bytefile, String fileName, long speed_limit_byte) throws Exception {
        if (ro.getRequest() != null) {
            ro.getRequest().setCharacterEncoding("utf-8");
            String filename = new String(fileName.getBytes("KSC5601"), "ISO-8859-1");
            if (bytefile != null) {
                TrackingMap.capture("O", "S", "", "", fileName);
                String sessionid = ro.getSessionId();
                FileInfoBean ufclass = new FileInfoBean(sessionid, bytefile.length, 1);
                FileInfoUtils.set("ZENTEREL-DOWN:" + sessionid, ufclass);
                ro.getResponse().reset();
                ro.getResponse().setHeader("Pragma", "no-cache;");
                ro.getResponse().setHeader("Expires", "-1;");
                ro.getResponse().setHeader("Content-Transfer-Encoding", "binary;");
                String user_agent = ro.getRequest().getHeader("User-Agent");
                if (user_agent != null && user_agent.indexOf("MSIE 5.5") != -1) {
                    ro.getResponse().setHeader("Content-Type", "doesn/matter;");
                } else {
                    ro.getResponse().setHeader("Content-Type", "application/octet-stream;");
                }
                ro.getResponse().setHeader("Content-Disposition", "attachment; filename=" + filename);
                ro.getResponse().setHeader("Content-Length", String.valueOf(bytefile.length));
                ro.getResponse().setHeader("Accept-Ranges", "bytes");
                ro.getResponse().setHeader("Range", String.valueOf(bytefile.length));
                BufferedOutputStream outs = null;
                try {
                    ufclass.filename = fileName;
                    ufclass.filepath = "byte";
                    outs = new BufferedOutputStream(ro.getResponse().getOutputStream());
                    int off = 0;
                    long len = bytefile.length;
                    // ORing the operands gives a negative result exactly when any one of them is
                    // negative, so this tests all four bounds at once.
                    if ((off | len | bytefile.length - (len + off) | off + len) < 0L) {
                        throw new IndexOutOfBoundsException();
                    }
                    long checker = 0;
                    int interval_time = 1000;
                    long start_time = System.currentTimeMillis();
                    // Writes one byte at a time through the buffered stream. Progress and the
                    // throttle run on every 4096th byte, and checker adds 4096 per step as its
                    // count of bytes since the previous step; with a limit of 409600 the pause
                    // comes after about 100 such steps.
                    for (int i = 0; i < len; i++) {
                        if (i % 4096 == 0) {
                            ufclass.current = i;
                        }
                        outs.write(bytefile[off + i]);
                        if (speed_limit_byte > 0 && i % 4096 == 0) {
                            if (checker > speed_limit_byte) {
                                long now_time = System.currentTimeMillis();
                                if (start_time + interval_time >= now_time) {
                                    Thread.sleep(start_time + interval_time - now_time);
                                }
                                start_time = now_time;
                                checker = 0;
                            }
                            checker += 4096;
                        }
                    }
                    outs.close();
                    ufclass.current = bytefile.length;
                } finally {
                    FileInfoUtils.removeInfo("ZENTEREL-DOWN:" + sessionid);
                    if (outs != null) {
                        outs.close();
                    }
                }
                TrackingMap.capture("O", "E", "", "", "");
            }
        }
    }
}
