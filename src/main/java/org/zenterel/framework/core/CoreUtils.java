/*
 * Static helpers for conversions that turn null or bad input into "" or 0, HTML escaping, UTF-8
 * byte trimming, random strings, time and folder sizes, query-string editing, encryption tied to a
 * client, JSSL session keys, configuration lookups and form POSTs. One SecureRandom supplies the
 * random strings and the AES IVs. toEncode and toDecode derive their AES key from the application
 * first key, the client IP and the session id, so a value only decodes with the same three inputs.
 * toApiPost builds a new client and cookie store on every call and closes both before returning.
 */
package org.zenterel.framework.core;

import java.io.File;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.CipherUtils;
import org.zenterel.framework.core.hs.HttpBean;
import org.zenterel.framework.core.hs.SecurityUtils;
import org.zenterel.framework.core.hs.XQueryBean;
import org.zenterel.framework.core.hs.Xif;

/**
 * 프레임워크 공통 유틸리티<br>
 * 변환, 문자열, 시간, 파일, 웹, JSSL, 데이터 관련 static 함수 모음
 */
public class CoreUtils {

	/**
	 * 메서드 이름(doList)과 defineText 값(name desc, id)에 허용되는 문자<br>
	 * 영문, 숫자, 밑줄, 점, 쉼표, 공백만 허용하므로 SQL 문장을 끝내거나 주석을 열 수 없다.
	 */
	public static final Pattern ALLOWED_WORDS = Pattern.compile("[A-Za-z0-9_.,\\s]*");

	/**
	 * Shared by getRandomString, getRandomHexString and the IV in toEncode.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * 62 letters and digits; getRandomString picks each character uniformly from them.
	 */
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Session key for the hex PKCS#8 private key; setSecuritySession only creates a pair while
	 * this entry reads as empty.
	 */
	private static final String JSSL_PRIVATE = "zenterel_jssl_private";

	/**
	 * JSSL 공개키(modulus, 16진수)를 담는 세션 키. 지수는 65537(10001)이다.
	 */
	public static final String JSSL_PUBLIC = "zenterel_jssl_public";

	// ------------------------------------------------------------------------
	// 변환
	// ------------------------------------------------------------------------

	public static String toString(Object obj) {
		// Null becomes "", so the converters below never see null.
		return obj == null ? "" : obj.toString();
	}

	/**
	 * null, 빈 값, 숫자가 아닌 값은 0
	 */
	public static int toInt(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		String str = toString(obj).trim();
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return (int) toDouble(str);
		}
	}

	public static long toLong(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		String str = toString(obj).trim();
		// Same path as toInt: "12.9" gives 12 and garbage gives 0.
		try {
			return Long.parseLong(str);
		} catch (Exception e) {
			return (long) toDouble(str);
		}
	}

	public static float toFloat(Object obj) {
		return (float) toDouble(obj);
	}

	public static double toDouble(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		}
		try {
			double value = Double.parseDouble(toString(obj).trim());
			// The text "NaN" becomes 0, so no caller gets NaN back; infinities pass through.
			return Double.isNaN(value) ? 0 : value;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Boolean true, "true"(대소문자 무시)만 true
	 */
	public static boolean toBoolean(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		// Any other value, including "yes" or "1", is false.
		return "true".equalsIgnoreCase(toString(obj).trim());
	}

	public static int toIntE(String str) {
		return toInt(str);
	}

	public static boolean toBooleanE(String str) {
		return toBoolean(str);
	}

	/**
	 * Returns "" for null, exactly like toString.
	 */
	public static String toNull(Object obj) {
		return toString(obj);
	}

	/**
	 * "1234567" -> "1,234,567" ; 숫자가 아니면 그대로 돌려준다.
	 */
	public static String toComma(String digits) {
		if (digits == null) {
			return "";
		}
		try {
			String str = digits.trim();
			// Only the part before the first dot is grouped and the fraction is appended
			// untouched, so "-1234.50" gives "-1,234.50". An empty or non-numeric whole part makes
			// BigInteger throw, and the input is then returned unchanged.
			int dot = str.indexOf('.');
			String fraction = dot > -1 ? str.substring(dot) : "";
			String whole = dot > -1 ? str.substring(0, dot) : str;
			return new DecimalFormat("#,##0").format(new BigInteger(whole)) + fraction;
		} catch (Exception e) {
			return digits;
		}
	}

	// ------------------------------------------------------------------------
	// 문자열
	// ------------------------------------------------------------------------

	/**
	 * HTML 특수문자 변환 ( & < > " ' ) ; reHtml 이 정확히 되돌린다.
	 */
	public static String toHtml(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String reHtml(String str) {
		if (str == null) {
			return "";
		}
		// "&amp;" is replaced last, so toHtml("&lt;"), which is "&amp;lt;", comes back as "&lt;"
		// and not as "<".
		return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * User-Agent 용 변환 : toHtml 에 괄호, 백슬래시, 세미콜론을 더한다. null 은 null.
	 */
	public static String toHtmlMore(String str) {
		if (str == null) {
			return null;
		}
		return toHtml(str).replace("(", "&#40;").replace(")", "&#41;").replace("\\", "&#92;").replace(";", "&#59;");
	}

	/**
	 * UTF-8 로 최대 maxBytes 바이트가 되도록 글자 단위로 자른다.
	 */
	public static String toByteUtf8String(String str, int maxBytes) {
		if (str == null) {
			return "";
		}
		int bytes = 0;
		for (int i = 0; i < str.length(); i++) {
			int cp = str.codePointAt(i);
			// UTF-8 length comes from the code point: 1 byte for ASCII, 2 up to U+07FF, 3 for the
			// rest of the BMP and 4 above it.
			int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
			// The string is cut before the first character that would overflow, so no character is
			// ever split. "a" followed by a 3-byte character, with maxBytes 3, gives "a".
			if (bytes + len > maxBytes) {
				return str.substring(0, i);
			}
			bytes += len;
			// A supplementary character takes two chars (a surrogate pair), so the index also
			// skips its low surrogate.
			if (cp >= 0x10000) {
				i++;
			}
		}
		return str;
	}

	public static int toByteUtf8Length(String str) {
		return str == null ? 0 : str.getBytes(StandardCharsets.UTF_8).length;
	}

	public static String toSubstring(String str, int begin, int end) {
		if (str == null) {
			return "";
		}
		// Both bounds are clamped into the string and end is never below begin: ("abc", -1, 10)
		// gives "abc" and ("abc", 2, 1) gives "".
		begin = Math.max(0, Math.min(begin, str.length()));
		end = Math.max(begin, Math.min(end, str.length()));
		return str.substring(begin, end);
	}

	/**
	 * 왼쪽을 pad 로 채워 width 길이로 만든다. 더 긴 값은 그대로.
	 */
	public static String fillstr(String str, int width, String pad) {
		StringBuilder sb = new StringBuilder();
		String value = toString(str);
		// Pads while the result would still be short, so ("42", 5, "0") gives "00042". A
		// multi-character pad is appended whole and can go past width.
		while (sb.length() + value.length() < width) {
			sb.append(pad);
		}
		return sb.append(value).toString();
	}

	/**
	 * 36진수 (0-9A-Z)
	 */
	public static String encode36(long value) {
		// 35 gives "Z" and 36 gives "10"; a negative value keeps its minus sign.
		return Long.toString(value, 36).toUpperCase();
	}

	/**
	 * 26진수 (A-Z, A=0)
	 */
	public static String encode26(long value) {
		StringBuilder sb = new StringBuilder();
		// The sign is dropped, so -27 and 27 both give "BB" (27 = 1*26 + 1). The do-while still
		// writes one digit for 0, giving "A".
		long v = Math.abs(value);
		do {
			sb.insert(0, (char) ('A' + (v % 26)));
			v = v / 26;
		} while (v > 0);
		return sb.toString();
	}

	/**
	 * 파일 이름에 쓸 수 있는 영문 대소문자와 숫자
	 */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static String getRandomHexString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Character.forDigit writes lowercase hex digits 0-9a-f.
			sb.append(Character.forDigit(random.nextInt(16), 16));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------
	// 시간, 파일
	// ------------------------------------------------------------------------

	/**
	 * yyyy-MM-dd HH:mm:ss SSS
	 */
	public static String getTime() {
		return getTime("yyyy-MM-dd HH:mm:ss SSS");
	}

	public static String getTime(String pattern) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe. It
		// uses the JVM default time zone and locale.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 경과 시간 표시 : 93784000 -> "1d 02:03:04"
	 */
	public static String getElapse(long ms) {
		long sec = ms / 1000;
		long days = sec / 86400;
		// Hours are taken modulo a day so whole days go to the prefix. Under a day, 59000 ms gives
		// only "00:00:59"; leftover milliseconds are dropped.
		String time = String.format("%02d:%02d:%02d", (sec % 86400) / 3600, (sec % 3600) / 60, sec % 60);
		return days > 0 ? days + "d " + time : time;
	}

	public static String getTextFile(String filename) throws Exception {
		return ApplicationMaster.getTextFile(filename);
	}

	public static void setTextFile(String filename, String str) throws Exception {
		ApplicationMaster.setTextFile(filename, str);
	}

	public static String toConvertPath(String path) {
		// Called only for its effect; its return value is discarded before the path is converted.
		ApplicationMaster.getZenteRelHome();
		return ApplicationMaster.toConvertPath(path);
	}

	/**
	 * 폴더 아래 파일 크기의 합 (없으면 0)
	 */
	public static long getDirSize(String path) {
		File dir = new File(toString(path));
		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a readable directory. A plain file then
		// gives its own length and a missing path gives 0.
		if (files == null) {
			return dir.isFile() ? dir.length() : 0;
		}
		long size = 0;
		for (File file : files) {
			// Subfolders are summed recursively, so the total covers the whole tree.
			size += file.isDirectory() ? getDirSize(file.getPath()) : file.length();
		}
		return size;
	}

	public static void sysout(String str) {
		System.out.println(str);
	}

	// ------------------------------------------------------------------------
	// 웹
	// ------------------------------------------------------------------------

	/**
	 * 컨텍스트를 뺀 주소 : /ctx/hello.do -> /hello.do
	 */
	public static String getRequestURI(String requestUri) {
		String uri = toString(requestUri);
		String context = getContext();
		// Nothing is stripped when the context is null or empty, or when the URI does not start
		// with it.
		if (context != null && !"".equals(context) && uri.startsWith(context)) {
			uri = uri.substring(context.length());
		}
		return uri;
	}

	public static String getContext() {
		return ApplicationMaster.jcontext;
	}

	public static String getClientIp(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	public static String getURLEncoder(String str) {
		try {
			// Form encoding rules apply, so a space becomes "+"; null encodes as "".
			return URLEncoder.encode(toString(str), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String getURLDecoder(String str) {
		try {
			return URLDecoder.decode(toString(str), "UTF-8");
		} catch (Exception e) {
			// Malformed input such as a lone "%" makes decode throw, and the undecoded text is
			// returned instead.
			return toString(str);
		}
	}

	/**
	 * "k=v&k=v" 에서 key 의 값 (값은 URL 인코딩되어 있다)
	 */
	public static String getParamData(String data, String key) {
		Map<String, String> map = toParamMap(data);
		return toString(map.get(key));
	}

	/**
	 * key 의 값을 바꾸거나 더한다. 빈 값은 key 를 지운다.
	 */
	public static String setParamData(String data, String key, String value) {
		Map<String, String> map = toParamMap(data);
		// Null or "" removes the key. Otherwise an existing key keeps its position and a new key
		// goes last, because toParamMap returns a LinkedHashMap.
		if (value == null || "".equals(value)) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Every pair is encoded again on output. setParamData("a=1&b", "c", "x b") gives
			// "a=1&c=x+b", and the pair without '=' is lost.
			sb.append(getURLEncoder(entry.getKey())).append("=").append(getURLEncoder(entry.getValue()));
		}
		return sb.toString();
	}

	private static Map<String, String> toParamMap(String data) {
		Map<String, String> map = new java.util.LinkedHashMap<String, String>();
		if (data != null && !"".equals(data)) {
			for (String pair : data.split("&")) {
				int idx = pair.indexOf('=');
				// idx > 0 skips pairs with no '=' or an empty name; a repeated name keeps its last
				// value.
				if (idx > 0) {
					map.put(getURLDecoder(pair.substring(0, idx)), getURLDecoder(pair.substring(idx + 1)));
				}
			}
		}
		return map;
	}

	/**
	 * 같은 접속 IP 와 세션에서만 풀리는 암호화 (16진수)
	 */
	public static String toEncode(String ip, String sessionId, String str) throws Exception {
		byte[] iv = new byte[16];
		// A fresh random IV on every call means the same text encodes differently each time. The
		// IV leads the output as 32 hex characters.
		random.nextBytes(iv);
		Cipher cipher = getClientCipher(Cipher.ENCRYPT_MODE, ip, sessionId, iv);
		// A null str throws NullPointerException here.
		byte[] encrypt = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
		return CipherUtils.toHexString(iv) + CipherUtils.toHexString(encrypt);
	}

	/**
	 * toEncode 의 복호화. 다른 IP, 세션이거나 잘못된 값이면 ""
	 */
	public static String toDecode(String ip, String sessionId, String str) {
		try {
			byte[] bytes = CipherUtils.toBytesFromHexString(str);
			// The first 16 bytes are the IV and the rest is ciphertext. A different IP or session
			// gives a different key, which normally fails the padding check and ends in the catch
			// as "".
			byte[] iv = java.util.Arrays.copyOfRange(bytes, 0, 16);
			Cipher cipher = getClientCipher(Cipher.DECRYPT_MODE, ip, sessionId, iv);
			return CipherUtils.byteToString(cipher.doFinal(bytes, 16, bytes.length - 16));
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher getClientCipher(int mode, String ip, String sessionId, byte[] iv) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// SHA-256 of the first key, IP and session id joined by '|'. Only the first 16 of the 32
		// digest bytes are used, giving an AES-128 key.
		byte[] key = md.digest((ApplicationMaster.getFirstKey() + "|" + ip + "|" + sessionId).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/**
	 * SecurityUtils.getEncode(msg) 로 봉인된 값을 푼다. 풀 수 없으면 값 그대로.
	 */
	public static Object toDecodeKey(Object obj) {
		try {
			SecurityUtils su = new SecurityUtils();
			su.setInit(ApplicationMaster.getFirstKey(), ApplicationMaster.getSecondKey());
			String[] strs = su.getDecode(toString(obj));
			// An empty array throws on strs[0] and is caught like any other failure, so obj is
			// returned unchanged.
			if ("ZENTEREL".equals(strs[0]) && strs.length > 1) {
				return strs[1];
			}
		} catch (Exception e) {
		}
		return obj;
	}

	// ------------------------------------------------------------------------
	// JSSL
	// ------------------------------------------------------------------------

	/**
	 * JSSL 사용 시 세션에 RSA 키 쌍을 둔다 : 개인키(PKCS#8, 16진수)와 공개키(modulus, 16진수)
	 */
	public static void setSecuritySession(RequestObject ro) throws Exception {
		// Runs only while SERVER.jssl is on and the session has no private key yet. One 2048-bit
		// pair therefore serves the whole session, and later calls keep it.
		if (isJSSL() && "".equals(toString(ro.getSession(JSSL_PRIVATE)))) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			ro.setSession(JSSL_PRIVATE, CipherUtils.toHexString(pair.getPrivate().getEncoded()));
			ro.setSession(JSSL_PUBLIC, ((RSAPublicKey) pair.getPublic()).getModulus().toString(16));
		}
	}

	public static String getSecurityPrivateKey(RequestObject ro) throws Exception {
		// "" when setSecuritySession has not stored a key.
		return toString(ro.getSession(JSSL_PRIVATE));
	}

	public static boolean isJSSL() {
		return JConfig.getInstance().getBoolean("SERVER.jssl");
	}

	// ------------------------------------------------------------------------
	// 데이터
	// ------------------------------------------------------------------------

	public static String getDBMS() {
		JConfig conf = JConfig.getInstance();
		// DATABASE.jdcp decides which dbms key is read; the name is upper-cased either way.
		if (conf.getBoolean("DATABASE.jdcp")) {
			return conf.getString("DATABASE.jdcp.dbms").toUpperCase();
		}
		return conf.getString("DATABASE.ds.dbms").toUpperCase();
	}

	/**
	 * \\1 makes the closing tag repeat the opening key, the reluctant .*? stops at the nearest
	 * matching close, and DOTALL lets a block span lines.
	 */
	private static final Pattern XIF_BLOCK = Pattern.compile("<if:([^>]+)>(.*?)</if:\\1>", Pattern.DOTALL);

	/**
	 * &lt;if:KEY&gt;...&lt;/if:KEY&gt; 블록을 xif 에 KEY 가 있으면 남기고 없으면 지운다.
	 */
	public static String convertXif(XQueryBean xclass, Xif xif) {
		if (xclass == null || xclass.query == null) {
			return "";
		}
		String query = xclass.query;
		Matcher matcher = XIF_BLOCK.matcher(query);
		while (matcher.find()) {
			// A null xif removes every block.
			String keep = xif != null && xif.containsKey(matcher.group(1)) ? matcher.group(2) : "";
			query = query.substring(0, matcher.start()) + keep + query.substring(matcher.end());
			// The matcher restarts on the rewritten query because the offsets have shifted. Kept
			// text is rescanned, so blocks nested inside it are handled too. "a<if:K>b</if:K>c"
			// with K absent gives "ac".
			matcher = XIF_BLOCK.matcher(query);
		}
		return query;
	}

	/**
	 * JLog 기록에서 &lt;TAG&gt; 와 &lt;/TAG&gt; 사이의 값 (없으면 "")
	 */
	public static String getPerformanceValue(String record, String tag) {
		if (record == null) {
			return "";
		}
		int start = record.indexOf("<" + tag + ">");
		if (start < 0) {
			return "";
		}
		// Skips "<", the tag and ">". For "<T>12</T>", start moves from 0 to 3, and the closing
		// tag found at 5 gives "12".
		start += tag.length() + 2;
		int end = record.indexOf("</" + tag + ">", start);
		return end < 0 ? "" : record.substring(start, end);
	}

	// ------------------------------------------------------------------------
	// 외부 호출
	// ------------------------------------------------------------------------

	/**
	 * 폼 POST 를 보내고 응답을 돌려준다. 200 이 아닌 응답도 그대로 돌려준다.
	 *
	 * @param headers 쓰지 않는다 (호출자는 null)
	 * @param params 폼 값
	 * @param cookies 쓰지 않는다 (호출자는 null)
	 * @param timeout 연결, 응답 대기 시간 (ms)
	 * @param redirect POST 응답의 redirect 를 따라간다
	 */
	public static HttpBean toApiPost(String url, HashMap headers, HashMap params, HashMap cookies, int timeout, boolean redirect) throws Exception {
		HttpBean bean = new HttpBean();
		// The same millisecond timeout applies to connecting, to waiting for data and to getting a
		// pooled connection.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build();
		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(config);
		if (redirect) {
			// LaxRedirectStrategy also follows redirects that answer a POST.
			builder.setRedirectStrategy(new LaxRedirectStrategy());
		}
		// A fresh cookie store per call collects the cookies set during this exchange, redirects
		// included, for bean.cookies.
		BasicCookieStore store = new BasicCookieStore();
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(store);
		CloseableHttpClient client = builder.build();
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			if (params != null) {
				Iterator keys = params.keySet().iterator();
				while (keys.hasNext()) {
					Object key = keys.next();
					pairs.add(new BasicNameValuePair(toString(key), toString(params.get(key))));
				}
			}
			// Params go out in HashMap iteration order, with keys and values passed through
			// toString, so null becomes "".
			post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
			CloseableHttpResponse response = client.execute(post, context);
			try {
				bean.status = response.getStatusLine().getStatusCode();
				bean.headers = response.getAllHeaders();
				bean.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				bean.cookies = store.getCookies();
			} finally {
				// The response is closed before the client in the outer finally, even when reading
				// the body throws.
				response.close();
			}
		} finally {
			client.close();
		}
		return bean;
	}
}
