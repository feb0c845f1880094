/*
 * Drives request handling end to end against the web app started once in start(): typed, escaped
 * and JSON parameters, multipart uploads and their store limits, downloads, per-client session and
 * cookie state, the form cache, one-time tokens and moved fields. body() posts name/value pairs
 * through a client the caller keeps open, so cookies and the session carry from call to call.
 * upload() hand-builds a multipart body and sends it from a fresh client each time, so uploads
 * share no session. data() makes byte payloads of exact lengths. Several assertions count on the
 * settings written in start(): a form cache of two and the tight t4tight store.
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;

/**
 * Request jobs through the deployed web app: parameters, uploads, downloads, HttpSession, cookies,
 * form cache, unique tokens and toMove (test actions: RequestAction).
 */
public class RequestTest {

	/**
	 * Multipart boundary used both in the body and in the Content-Type parameter. Its 10
	 * characters plus the leading "--" give the 12-byte delimiter length used in the upload test.
	 */
	static final String BOUNDARY = "t4boundary";

	/**
	 * Every setting is written before WebApp.start() is called.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// With at most two caches kept, the form-cache test can expect the oldest of three caches
		// to be dropped.
		WebApp.config("PARAMCACHE.cache_max_cnt", "2");
		// Flat key/value pairs for the t4tight store. With max_size 3000, storage_size 1500 and
		// only txt allowed, the tight test expects a .bin file or a 3000-byte file to be refused,
		// one 1000-byte file to be accepted, and a second 1000-byte file to be refused because
		// 1000 + 1000 passes 1500.
		String[] store = { "flag", "true", "upload_dir", "$zenterel_home/$zenterel_name/WEB-INF/upload/t4tight", "max_size", "3000",
				"storage_size", "1500", "ext", "txt", "outsiderequest", "true" };
		// Steps by two, pairing each key with the value after it, so the array must have an even
		// length.
		for (int i = 0; i < store.length; i += 2) {
			WebApp.config("fileupload", "UPLOAD.t4tight." + store[i], store[i + 1]);
		}
		WebApp.start();
	}

	/**
	 * Trims the body so expected strings need no trailing line breaks.
	 */
	static String body(CloseableHttpClient client, String path, String... pairs) throws Exception {
		return WebApp.post(client, path, pairs).body.trim();
	}

	/** A multipart body: name, file name (null for a field), content. */
	static String upload(String path, Object... parts) throws Exception {
		// parts is read in threes (name, file name, content), so its length must be a multiple of
		// three. A null file name makes a plain field with no Content-Type. byte[] content is
		// written raw and anything else as UTF-8 text.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i += 3) {
			String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (parts[i + 1] == null ? "\r\n\r\n" : "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write(parts[i + 2] instanceof byte[] ? (byte[]) parts[i + 2] : parts[i + 2].toString().getBytes(StandardCharsets.UTF_8));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter "--t4boundary--" ends the body after the last part's CRLF.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpPost post = new HttpPost(WebApp.url(path));
		// The boundary parameter must equal BOUNDARY or the server cannot split the parts.
		post.setEntity(new ByteArrayEntity(out.toByteArray(), ContentType.create("multipart/form-data").withParameters(new org.apache.http.message.BasicNameValuePair("boundary", BOUNDARY))));
		try (CloseableHttpClient client = WebApp.browser()) {
			return WebApp.call(client, post).body.trim();
		}
	}

	/** size bytes without CR or LF (so the copy loop's 1023-byte buffer count is exact), then tail. */
	static byte[] data(int size, Random random, int... tail) {
		// Bytes 10 and 13 are redrawn, so line breaks appear only where tail puts them. tail
		// overwrites the last tail.length bytes, so data(1023, r, 13) ends with CR at index 1022;
		// tail must not be longer than size.
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			do {
				b[i] = (byte) random.nextInt(256);
			} while (b[i] == 10 || b[i] == 13);
		}
		for (int i = 0; i < tail.length; i++) {
			b[size - tail.length + i] = (byte) tail[i];
		}
		return b;
	}

	@Test
	public void parametersAreTypedArraysBeansAndEscaped() throws Exception {
		try (CloseableHttpClient c = WebApp.browser()) {
			// "1,234" and "9,000,000,000" come back without separators, the second beyond int
			// range. The two tag and age values each arrive as arrays.
			assertEquals("Ada|1234|9000000000|3.5|false|[x, y]|true|x:36;y:40;|Ada-36|Ada/36/x,y/[0.1]", body(c, "/t4/params.do", "name", "Ada", "n", "1,234", "ratios", "0.1",
					"l", "9,000,000,000", "d", "3.5", "b", "false", "tag", "x", "tag", "y", "age", "36", "age", "40"));
			// a value that is no number gives 0, a missing one the default
			assertEquals("none|0|-1|0.5|true|[]|false||-|null/0/", body(c, "/t4/params.do", "n", "abc"));
			// Angle brackets in both a single value and an array value come back as entities.
			String escaped = body(c, "/t4/params.do", "name", "<b>", "tag", "<i>");
			assertTrue(escaped, escaped.startsWith("&lt;b&gt;|") && escaped.contains("|&lt;i&gt;:;|"));
			// to_html is a static switch; it is set back to true in finally so later tests still
			// see escaping.
			ApplicationMaster.to_html = false;
			try {
				assertTrue(body(c, "/t4/params.do", "name", "<b>").startsWith("<b>|"));
			} finally {
				ApplicationMaster.to_html = true;
			}
			HttpPost post = new HttpPost(WebApp.url("/t4/json.do"));
			post.setEntity(new StringEntity("{\"name\":\"Grace\",\"n\":1}", ContentType.APPLICATION_JSON));
			assertEquals("json:Grace", WebApp.call(c, post).body.trim());
			// A truncated JSON body gives the error reply instead of a parsed name.
			post.setEntity(new StringEntity("{\"name\":", ContentType.APPLICATION_JSON));
			assertEquals("bad json:8", WebApp.call(c, post).body.trim());
		}
	}

	@Test
	public void uploadSavesEveryLengthByteForByteAndDelFileRemovesIt() throws Exception {
		Random random = new Random(4);
		// delimiter is 12, so the lengths are 1021, 1022, 2044 (1023 + 1021), 2045 (1023 + 1022),
		// 13, 1036 (1023 + 13), 1023 ending in CR and 1024 ending in CR LF.
		int delimiter = BOUNDARY.length() + 2;
		// 1021/1022 past a multiple of 1023 (saved too long), L+1 past it (boundary missed), a CR
		// ending on the buffer edge, and CR/LF anywhere
		byte[][] files = { data(1021, random), data(1022, random), data(2044, random), data(2045, random), data(delimiter + 1, random),
				data(1023 + delimiter + 1, random), data(1023, random, 13), data(1024, random, 13, 10), new byte[5000] };
		// The last file is filled without the CR/LF filter, so line-break bytes can fall anywhere
		// in its 5000 bytes.
		random.nextBytes(files[8]);
		// Nine files in threes make 27 slots, plus six for the "note" field and the single "g"
		// file.
		Object[] parts = new Object[files.length * 3 + 6];
		for (int i = 0; i < files.length; i++) {
			parts[i * 3] = "f";
			parts[i * 3 + 1] = "file" + i + ".bin";
			parts[i * 3 + 2] = files[i];
		}
		System.arraycopy(new Object[] { "note", null, "hi there", "g", "one.txt", "single" }, 0, parts, files.length * 3, 6);
		// The reply is pipe-separated: error, note, one entry per "f" file in order, then the "g"
		// entry.
		String[] out = upload("/t4/upload.do", parts).split("\\|");
		assertEquals("error=", out[0]);
		assertEquals("note=hi there", out[1]);
		// 9 + 3 = 12 entries: error, note, nine files and the g entry.
		assertEquals(files.length + 3, out.length);
		for (int i = 0; i < files.length; i++) {
			// Each f entry is name, extension, size and saved path; the saved bytes must equal the
			// sent ones exactly.
			String[] f = out[i + 2].split(",");
			assertEquals("file" + i + ".bin", f[0]);
			assertEquals("bin", f[1]);
			assertEquals("file" + i, String.valueOf(files[i].length), f[2]);
			assertArrayEquals("file" + i, files[i], Files.readAllBytes(new File(f[3]).toPath()));
			new File(f[3]).delete();
		}
		// substring(2) drops the two-character prefix of the g entry, leaving name, size and path.
		String[] g = out[out.length - 1].substring(2).split(",");
		assertEquals("one.txt", g[0]);
		assertEquals("6", g[1]);
		// The g file is saved under upload/default and removed at once.
		assertTrue(new File(g[2]).getParentFile().getPath().endsWith("WEB-INF/upload/default") && new File(g[2]).delete());

		// With del=true, all three uploaded files are reported deleted.
		String deleted = upload("/t4/upload.do", "del", null, "true", "f", "c.csv", "c", "f", "d.txt", "d", "g", "gone.txt", "bytes");
		assertTrue(deleted, deleted.endsWith("|deleted=true,true,true"));
		// fields that only end in _ext/_path/_save name no upload: the file they point at stays
		File kept = File.createTempFile("t4kept", ".txt", new File("target"));
		// The temp file sits in target; only the real g upload is reported deleted, and
		// kept.delete() succeeding proves the file named by the _path/_save fields was left on
		// disk.
		deleted = upload("/t4/upload.do", "del", null, "true", "report_ext", null, "txt", "report_path", null, kept.getParent(), "report_save", null, kept.getName(), "g", "one.txt", "x");
		assertTrue(deleted, deleted.endsWith("|deleted=true") && kept.delete());

		// a file in the second of two same-named inputs, the first left empty
		String late = upload("/t4/upload.do", "f", "", "", "f", "late.txt", "late");
		assertTrue(late, late.contains("|late.txt,txt,4,") && new File(late.substring(late.lastIndexOf(",") + 1)).delete());
	}

	@Test(timeout = 30000)
	public void uploadSpeedLimitAllowsThatManyBytesASecond() throws Exception {
		// At 2000 bytes a second, the 5000-byte upload is held back. The floor of 900 ms checks
		// that, and the 10-second ceiling guards against a stall.
		WebApp.config("fileupload", "UPLOAD.default.speed_limit_byte", "2000");
		try {
			long start = System.currentTimeMillis();
			String out = upload("/t4/upload.do", "f", "slow.bin", new byte[5000]);
			long took = System.currentTimeMillis() - start;
			assertTrue(out + " " + took, out.contains("|slow.bin,bin,5000,") && took > 900 && took < 10000 && new File(out.substring(out.lastIndexOf(",") + 1)).delete());
		} finally {
			// Put back in finally so the other upload tests run at the usual 0.
			WebApp.config("fileupload", "UPLOAD.default.speed_limit_byte", "0");
		}
	}

	@Test
	public void uploadStoreRefusesTypeSizeAndFullStorage() throws Exception {
		// Emptying the store first makes the storage total start from zero, so the third and
		// fourth uploads see exactly 1000 bytes already stored.
		File dir = new File("target/zenterel/WEB-INF/upload/t4tight");
		for (File f : dir.exists() ? dir.listFiles() : new File[0]) {
			f.delete();
		}
		assertEquals("error=FileUpload Not Allowed File Type Error|note=", upload("/t4/tight.do", "f", "a.bin", "x"));
		assertEquals("error=FileUpload Max Size Error|note=", upload("/t4/tight.do", "f", "a.txt", new byte[3000]));
		assertTrue(upload("/t4/tight.do", "f", "a.txt", new byte[1000]).startsWith("error=|note=|a.txt,txt,1000,"));
		assertEquals("error=FileUpload Full Storage Error|note=", upload("/t4/tight.do", "f", "b.txt", new byte[1000]));
		// Only the single accepted file is left after the refusals.
		assertEquals(1, dir.listFiles().length);
	}

	@Test
	public void downloadSendsFileAndBytesWithTheirName() throws Exception {
		WebApp.Response r = WebApp.get("/t4/download.do?text=hello%20file&name=report.txt");
		assertEquals("hello file", r.body);
		assertEquals("attachment; filename=report.txt", r.header("Content-Disposition"));
		// %0A in the query becomes the line break in the sent bytes.
		r = WebApp.get("/t4/download.do?mode=bytes&text=a,b%0A1,2&name=data.csv");
		assertEquals("a,b\n1,2", r.body);
		assertEquals("attachment; filename=data.csv", r.header("Content-Disposition"));
		// An unknown mode sends nothing and no attachment header.
		r = WebApp.get("/t4/download.do?mode=missing&text=x&name=none.txt");
		assertEquals("", r.body);
		assertNull(r.header("Content-Disposition"));
	}

	@Test
	public void httpSessionKeepsValuesPerClient() throws Exception {
		try (CloseableHttpClient a = WebApp.browser(); CloseableHttpClient b = WebApp.browser()) {
			String first = body(a, "/t4/session.do", "op", "set", "k", "t4user", "v", "Ada");
			assertTrue(first, first.startsWith("get=Ada|all={t4user=Ada}|id="));
			body(a, "/t4/session.do", "op", "set", "k", "t4role", "v", "admin");
			assertTrue(body(a, "/t4/session.do", "k", "t4user").startsWith("get=Ada|all={t4role=admin, t4user=Ada}|"));
			// Client b has its own session, so it sees none of a's keys.
			assertTrue(body(b, "/t4/session.do", "k", "t4user").startsWith("get=|all={}|"));
			// Setting an empty value removes the key instead of storing "".
			assertTrue(body(a, "/t4/session.do", "op", "set", "k", "t4role", "v", "").startsWith("get=|all={t4user=Ada}|"));
			assertTrue(body(a, "/t4/session.do", "op", "delall", "k", "t4user").startsWith("get=|all={}|"));
			body(a, "/t4/session.do", "op", "set", "k", "t4user", "v", "Grace");
			String after = body(a, "/t4/session.do", "op", "invalidate", "k", "t4user");
			// After invalidate the map is empty and the id differs from the first reply's id.
			assertTrue(after, after.startsWith("get=|all={}|") && !after.endsWith(first.substring(first.indexOf("|id="))));
		}
	}

	@Test
	public void cookiesAreUrlEncodedAndDeleted() throws Exception {
		try (CloseableHttpClient a = WebApp.browser()) {
			WebApp.Response r = WebApp.post(a, "/t4/cookie.do", "op", "set", "k", "t4c", "v", "a b=\uD55C/c&d");
			// The last Set-Cookie header holds the form-URL-encoded value, with the space sent as
			// "+".
			assertEquals("t4c=a+b%3D%ED%95%9C%2Fc%26d; Path=/", r.raw.getHeaders("Set-Cookie")[r.raw.getHeaders("Set-Cookie").length - 1].getValue());
			assertEquals("cookie=a b=\uD55C/c&amp;d", r.body.trim()); // read back in the request that set it, with no cookie sent
			// The browser client sends the cookie back; the & is shown escaped as &amp;.
			assertEquals("cookie=a b=\uD55C/c&amp;d", body(a, "/t4/cookie.do", "k", "t4c"));
			assertEquals("cookie=", body(a, "/t4/cookie.do", "k", "t4none"));
			// delall removes the cookie, so the next read finds nothing.
			body(a, "/t4/cookie.do", "op", "delall", "k", "t4c");
			assertEquals("cookie=", body(a, "/t4/cookie.do", "k", "t4c"));
		}
	}

	@Test
	public void formCacheKeepsListedFieldsUpToTheMaximum() throws Exception {
		try (CloseableHttpClient a = WebApp.browser()) {
			// j_param=set stores q and both tag values under cache "a".
			assertEquals("q=qa|tag=[1, 2]", body(a, "/t4/form.do", "c", "a", "j_param", "set", "q", "qa", "tag", "1", "tag", "2"));
			assertEquals("q=qa|tag=[1, 2]", body(a, "/t4/form.do", "c", "a"));
			// A posted q wins over the cached one, while tag still comes from the cache.
			assertEquals("q=new|tag=[1, 2]", body(a, "/t4/form.do", "c", "a", "q", "new"));
			body(a, "/t4/form.do", "c", "b", "j_param", "set", "q", "qb");
			body(a, "/t4/form.do", "c", "c", "j_param", "set", "q", "qc");
			// PARAMCACHE.cache_max_cnt=2: the oldest cache (a) was dropped
			assertEquals("q=qc|tag=[]", body(a, "/t4/form.do", "c", "c"));
			assertEquals("q=qb|tag=[]", body(a, "/t4/form.do", "c", "b"));
			assertEquals("q=|tag=[]", body(a, "/t4/form.do", "c", "a"));
			// j_param=init empties cache b.
			body(a, "/t4/form.do", "c", "b", "j_param", "init");
			assertEquals("q=|tag=[]", body(a, "/t4/form.do", "c", "b"));
			body(a, "/t4/form.do", "c", "b", "j_param", "set", "q", "Tom & Jerry <3", "tag", "<1>", "tag", "2");
			// Cached values are escaped when shown.
			assertEquals("q=Tom &amp; Jerry &lt;3|tag=[&lt;1&gt;, 2]", body(a, "/t4/form.do", "c", "b"));
		}
	}

	@Test
	public void uniqueTokenIsAcceptedOnce() throws Exception {
		try (CloseableHttpClient a = WebApp.browser(); CloseableHttpClient b = WebApp.browser()) {
			String token = body(a, "/t4/unique.do", "op", "make");
			assertTrue(token, token.startsWith("j_unique_"));
			// The token belongs to a's session, so client b is refused.
			assertEquals("unique=false", body(b, "/t4/unique.do", "j_unique", token));
			assertEquals("unique=true", body(a, "/t4/unique.do", "j_unique", token));
			// A second use of the same token is refused.
			assertEquals("unique=false", body(a, "/t4/unique.do", "j_unique", token));
			assertEquals("unique=false", body(a, "/t4/unique.do", "j_unique", "j_unique_forged"));
		}
	}

	@Test
	public void toMoveRestoresFieldsForTheSameSessionOnly() throws Exception {
		try (CloseableHttpClient a = WebApp.browser(); CloseableHttpClient b = WebApp.browser()) {
			String page = body(a, "/t4/move.do", "name", "Tom & Jerry <3", "tag", "x", "tag", "y");
			assertTrue(page, page.contains("action=\"/t4/moved.do\""));
			// DOTALL lets .* span the lines between the two hidden fields; both values must be
			// lowercase hex.
			Matcher m = Pattern.compile("name=\"jstt_id\" value=\"([0-9a-f]+)\".*name=\"jstt_value\" value=\"([0-9a-f]+)\"", Pattern.DOTALL).matcher(page);
			assertTrue(page, m.find());
			// The same client gets the stored fields back, and the posted name is replaced by the
			// stored one.
			assertEquals("name=Tom &amp; Jerry &lt;3|tag=[x, y]|jstt=", body(a, "/t4/moved.do", "jstt_id", m.group(1), "jstt_value", m.group(2), "name", "posted"));
			assertEquals("name=posted|tag=[]|jstt=", body(b, "/t4/moved.do", "jstt_id", m.group(1), "jstt_value", m.group(2), "name", "posted"));
			// Changing the first two characters of the id makes the restore fail, so only the
			// posted fields remain.
			assertEquals("name=posted|tag=[]|jstt=", body(a, "/t4/moved.do", "jstt_id", "ab" + m.group(1).substring(2), "jstt_value", m.group(2), "name", "posted"));
		}
	}
}
