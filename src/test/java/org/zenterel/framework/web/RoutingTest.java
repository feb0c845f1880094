/*
 * Routing, hooks, responses, errors and CORS are driven through RoutingAction, whose hooks append
 * to one shared static trace. The setup writes a small JSP into the deployed WEB-INF before start,
 * and the cleanup deletes it. A response can arrive before FinishMethod and FinishAction have run,
 * so finishedTrace polls until the trace ends with "FA". clearTrace does the same before each
 * test, so a late append from the previous request cannot leak into the next one. countInErrLogs
 * counts text in the err_ log files, so failing requests carry a nanoTime-unique text.
 */
package org.zenterel.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.web.annotation.AnnotationsManager;

/**
 * Routing, hooks, responses, errors and CORS through the deployed web app (RoutingAction).
 */
public class RoutingTest {

	/**
	 * doView adds the name parameter as t3name, and this page prints it back.
	 */
	static final File JSP = new File("target/zenterel/WEB-INF/t3/model.jsp");

	@BeforeClass
	public static void start() throws Exception {
		// Files.write does not create the t3 directory, so it is made first.
		JSP.getParentFile().mkdirs();
		Files.write(JSP.toPath(), "model=<%= request.getAttribute(\"t3name\") %>".getBytes(StandardCharsets.UTF_8));
		WebApp.start();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		JSP.delete();
		// The directory is removed after its only file, since File.delete removes only an empty
		// directory.
		JSP.getParentFile().delete();
	}

	/** Clears the trace once the last request has run its FinishAction. */
	@Before
	public void clearTrace() throws Exception {
		// Waits only when an earlier request left a trace, so an empty trace is cleared at once.
		if (RoutingAction.trace.length() > 0) {
			finishedTrace();
		}
		RoutingAction.trace.setLength(0);
	}

	static WebApp.Response send(HttpUriRequest request) throws Exception {
		try (CloseableHttpClient client = WebApp.browser()) {
			return WebApp.call(client, request);
		}
	}

	/** The response may be closed (toPrint, forward) before FinishMethod/FinishAction have run. */
	static String finishedTrace() throws Exception {
		// At most 50 waits of 20 ms, about one second; if "FA" never comes, the partial trace is
		// returned and the caller's assertion shows it.
		for (int i = 0; i < 50 && !RoutingAction.trace.toString().endsWith("FA"); i++) {
			Thread.sleep(20);
		}
		return RoutingAction.trace.toString();
	}

	static int countInErrLogs(String text) throws Exception {
		int n = 0;
		File[] files = new File("target/zenterel/WEB-INF/logs").listFiles((d, name) -> name.startsWith("err_"));
		for (File f : files) {
			String log = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// The search restarts one character after each hit, so every occurrence is counted,
			// not every line.
			for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void exactLinkRunsHooksAroundTheMethod() throws Exception {
		assertEquals("exact one", WebApp.get("/t3/exact.do?v=one").body.trim());
		// Both hooks wrap the method and both finish hooks run in reverse order.
		assertEquals("SA SM do FM FA", finishedTrace());
	}

	@Test
	public void startHookReturningFalseSkipsTheMethod() throws Exception {
		WebApp.Response r = WebApp.get("/t3/exact.do?v=two&skip=action");
		assertEquals("", r.body.trim());
		// skip=action skips StartMethod, the method and FinishMethod, but FinishAction still runs.
		assertEquals("SA FA", RoutingAction.trace.toString());
		clearTrace();
		assertEquals("", WebApp.get("/t3/exact.do?v=two&skip=method").body.trim());
		// skip=method skips only the method, and FinishMethod still runs.
		assertEquals("SA SM FM FA", RoutingAction.trace.toString());
	}

	@Test
	public void wildcardReadsSegmentsAndHttpMethod() throws Exception {
		// A GET with no segment after "rest" is a list; getLink(2) is "items.do" and getLink(3) is
		// empty, so the trailing space is trimmed.
		assertEquals("list items.do", WebApp.get("/t3/rest/items.do").body.trim());
		try (CloseableHttpClient client = WebApp.browser()) {
			assertEquals("insert items.do", WebApp.post(client, "/t3/rest/items.do").body.trim());
		}
		// A second segment makes a GET a view, and ".do" stays on the last segment, "7.do".
		assertEquals("view items 7.do", WebApp.get("/t3/rest/items/7.do").body.trim());
		assertEquals("update items 7.do", send(new HttpPut(WebApp.url("/t3/rest/items/7.do"))).body.trim());
		assertEquals("delete items 7.do", send(new HttpDelete(WebApp.url("/t3/rest/items/7.do"))).body.trim());
		// no mapping under /t3/ for this path: the 404 page
		assertEquals(404, WebApp.get("/t3/none/x.do").status);
	}

	@Test
	public void catchAllTakesUnmappedUrls() throws Exception {
		// what @Link("*") maps; a catch-all on the test classpath would swallow every other test's 404
		AnnotationsManager.annotationsLink.put("*", RoutingAction.class.getName() + "!doAll");
		try {
			// getLink(0) is "t3" and getLink(1) is "none.do".
			assertEquals("all t3/none.do", WebApp.get("/t3/none.do").body.trim());
			// An exact link still wins over the catch-all.
			assertEquals("exact 3", WebApp.get("/t3/exact.do?v=3").body.trim());
		} finally {
			AnnotationsManager.annotationsLink.remove("*");
		}
	}

	@Test
	public void returnedStringsDispatch() throws Exception {
		// doView answers "mode:page" with the default mode "view", so the JSP is rendered with the
		// model.
		WebApp.Response view = WebApp.get("/t3/view.do?name=Ada&page=/WEB-INF/t3/model.jsp");
		assertEquals("model=Ada", view.body.trim());
		assertEquals("model=Bob", WebApp.get("/t3/view.do?name=Bob&mode=include&page=/WEB-INF/t3/model.jsp").body.trim());
		// a view that is not a .jsp is refused and answered with the error page
		WebApp.Response bad = WebApp.get("/t3/view.do?name=Ada&page=/WEB-INF/t3/model.html");
		assertEquals(500, bad.status);
		assertTrue(bad.body.contains("ZENTEREL ERROR"));

		WebApp.Response redirect = WebApp.get("/t3/redirect.do?to=/hello.do");
		assertEquals(302, redirect.status);
		// A "redirect:" answer gives a 302 whose Location ends with the target.
		assertTrue(redirect.header("Location").endsWith("/hello.do"));

		WebApp.Response json = WebApp.get("/t3/json.do?name=Ada");
		assertEquals(201, json.status);
		// setDocumentJSON sets the content type and setHttpStatus sets 201.
		assertTrue(json.header("Content-Type").startsWith("application/json"));
		assertEquals("{\"name\":\"Ada\"}", json.body.trim());
	}

	@Test
	public void actionExceptionIsLoggedOnceAndAnswered() throws Exception {
		// A unique text, so a count of one means this request was logged exactly once.
		String n = "n" + System.nanoTime();
		WebApp.Response page = WebApp.get("/t3/fail.do?n=" + n);
		assertEquals(500, page.status);
		assertTrue(page.body.contains("ZENTEREL ERROR"));
		// Counted before the next request, because "t3 failure n" is a prefix of the later "t3
		// failure nj" and would match twice afterwards.
		assertEquals(1, countInErrLogs("t3 failure " + n));
		// Both finish hooks still run after the method throws.
		assertEquals("SA SM FM FA", finishedTrace());

		// j_opendata=true makes the error answer a JSON object instead of the error page.
		WebApp.Response json = WebApp.get("/t3/fail.do?j_opendata=true&n=" + n + "j");
		assertEquals("{\"j_opendata_text\":\"error\",\"j_opendata_code\":\"E\"}", json.body.trim());
		assertEquals(1, countInErrLogs("t3 failure " + n + "j"));
	}

	@Test
	public void notFoundIsForwardedAndLogged() throws Exception {
		String n = "/t3/gone" + System.nanoTime() + ".do";
		WebApp.Response r = WebApp.get(n);
		assertEquals(404, r.status);
		assertTrue(r.body.contains("ZENTEREL 404"));
		assertEquals(1, countInErrLogs("404 PAGE NOT FOUND ERROR : " + n));
		// doArg is mapped, but because it takes an argument it is answered as an unmapped URL.
		WebApp.Response arg = WebApp.get("/t3/arg.do");
		assertEquals(404, arg.status);
		assertTrue(arg.body.contains("ZENTEREL 404"));

		String m = "/t3/lost" + System.nanoTime() + ".do";
		// The 404 page asked for directly answers 200 and logs the URL passed in 404_url.
		assertEquals(200, WebApp.get("/zenterel_error_404.do?404_url=" + m).status);
		assertEquals(1, countInErrLogs("404 PAGE NOT FOUND ERROR : " + m));
	}

	@Test
	public void corsHeadersAreEchoed() throws Exception {
		// Allowed origins are listed with ";" between them.
		WebApp.config("SERVER.cors_origin", "http://a.example;http://b.example");
		HttpOptions options = new HttpOptions(WebApp.url("/t3/exact.do"));
		options.setHeader("Origin", "http://a.example");
		options.setHeader("Access-Control-Request-Method", "PUT");
		options.setHeader("Access-Control-Request-Headers", "X-T3");
		WebApp.Response pre = send(options);
		// A preflight gets 204 and echoes the requested method and headers.
		assertEquals(204, pre.status);
		assertEquals("http://a.example", pre.header("Access-Control-Allow-Origin"));
		assertEquals("PUT", pre.header("Access-Control-Allow-Methods"));
		assertEquals("X-T3", pre.header("Access-Control-Allow-Headers"));
		assertEquals("true", pre.header("Access-Control-Allow-Credentials"));
		// The preflight ran none of the action's hooks.
		assertEquals("", RoutingAction.trace.toString());

		HttpGet get = new HttpGet(WebApp.url("/t3/exact.do?v=c"));
		// X-Origin is read as the origin too.
		get.setHeader("X-Origin", "http://b.example");
		WebApp.Response r = send(get);
		assertEquals("exact c", r.body.trim());
		assertEquals("http://b.example", r.header("Access-Control-Allow-Origin"));
		HttpGet foreign = new HttpGet(WebApp.url("/t3/exact.do?v=f"));
		foreign.setHeader("Origin", "http://c.example"); // not listed: its page may not read the answer
		// An unlisted origin gets no Allow-Origin header.
		assertNull(send(foreign).header("Access-Control-Allow-Origin"));
		WebApp.Response plain;
		try (CloseableHttpClient client = WebApp.browser()) {
			plain = WebApp.post(client, "/t3/exact.do", "v", "d");
		}
		// With no origin header, the answer allows "*" and sends no Allow-Methods.
		assertEquals("*", plain.header("Access-Control-Allow-Origin"));
		assertNull(plain.header("Access-Control-Allow-Methods"));

		// Waits for earlier requests' FinishAction, so the HEAD check below sees only its own
		// hooks.
		clearTrace();
		WebApp.Response head = send(new HttpHead(WebApp.url("/t3/exact.do?v=h")));
		assertEquals(200, head.status);
		// A HEAD request gets 200 without running the action.
		assertEquals("", RoutingAction.trace.toString());
	}
}
