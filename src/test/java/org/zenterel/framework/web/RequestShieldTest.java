/*
 * Drives /t3/exact.do through the request shield and reads an empty body as a refusal. The setup
 * starts the app, makes one request and snapshots the three list files. After each test, emergency
 * mode, domain checking and SSL are switched off, the files are written back, rsinit is cleared
 * and init runs again. The shield lists and switches are static state shared by all tests, so this
 * restore step is what keeps one test from affecting the next. exact() also asserts that a refused
 * request never reached StartAction.
 */
package org.zenterel.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.RequestShield;

import zenterel.framework.ZenteRelBase;

/**
 * Emergency mode and the request shield through the deployed web app. The shield lists, the
 * switches and the configuration are put back after each test.
 */
public class RequestShieldTest {

	/**
	 * The order matters: index 0 is the good IP list, 1 the bad IP list and 2 the bad agent list,
	 * and tests pick files by these indices.
	 */
	static final String[] LISTS = { "zenterel_good_ip.jsk", "zenterel_bad_ip.jsk", "zenterel_bad_agent.jsk" };
	/**
	 * saved[i] holds the bytes of LISTS[i] as they were before any test ran.
	 */
	static final byte[][] saved = new byte[LISTS.length][];

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		WebApp.get("/hello.do"); // the shield reads its lists on the first request
		for (int i = 0; i < LISTS.length; i++) {
			// The snapshot is taken after the first request, so it holds the lists as the shield
			// first loaded them.
			saved[i] = Files.readAllBytes(list(LISTS[i]).toPath());
		}
	}

	static File list(String name) {
		return new File("target/zenterel/WEB-INF/config/sun/" + name);
	}

	@After
	public void restore() throws Exception {
		ZenteRelBase.emergency_mode = false;
		WebApp.config("SERVER.domain_check", "false");
		WebApp.config("SERVER.ssl", "false");
		for (int i = 0; i < LISTS.length; i++) {
			Files.write(list(LISTS[i]).toPath(), saved[i]);
		}
		// rsinit is cleared as at start-up, so init runs again on the restored files.
		RequestShield.rsinit = false;
		RequestShield.init();
	}

	/** The body of /t3/exact.do?v=ok, "" when the request was refused (then the action did not run). */
	static String exact(String host, String agent) throws Exception {
		// Emptied so the "SA" check below sees only this request's hooks.
		RoutingAction.trace.setLength(0);
		HttpGet get = new HttpGet(WebApp.url("/t3/exact.do?v=ok"));
		if (host != null) {
			get.setHeader("Host", host);
		}
		if (agent != null) {
			get.setHeader("User-Agent", agent);
		}
		// With the default agent disabled, a null agent sends no User-Agent header at all.
		try (CloseableHttpClient client = HttpClients.custom().disableDefaultUserAgent().build()) {
			String body = WebApp.call(client, get).body.trim();
			if ("".equals(body)) { // a late FinishAction of an earlier request may still append
				// A refused request must not have reached StartAction, which appends "SA".
				assertFalse(RoutingAction.trace.toString().contains("SA"));
			}
			return body;
		}
	}

	static String exact() throws Exception {
		// No Host override, and an agent that matches no bad agent entry.
		return exact(null, "t3-browser");
	}

	@Test
	public void emergencyModeForwardsEveryRequest() throws Exception {
		RoutingAction.trace.setLength(0);
		ZenteRelBase.emergency_mode = true;
		// A mapped link, the example action and an unmapped URL all get the 503 emergency page.
		for (String url : new String[] { "/t3/exact.do?v=1", "/hello.do?name=Ada", "/t3/not-mapped.do" }) {
			WebApp.Response r = WebApp.get(url);
			assertEquals(503, r.status);
			assertTrue(r.body.contains("ZENTEREL EMERGENCY"));
		}
		// None of these requests reached RoutingAction's StartAction.
		assertFalse(RoutingAction.trace.toString().contains("SA"));
		ZenteRelBase.emergency_mode = false;
		// Clearing the static flag takes effect on the next request, with no restart.
		assertEquals("exact ok", exact());
	}

	@Test
	public void goodIpListLetsOnlyListedClientsIn() throws Exception {
		// Switches the good list on with an address other than the client's own, 127.0.0.1.
		RequestShield.setGoodIpCheck(true, "127.0.0.2");
		// The switch is written to the file as the leading "ON←" mark.
		assertTrue(new String(Files.readAllBytes(list(LISTS[0]).toPath()), "UTF-8").startsWith("ON\u2190"));
		assertEquals("", exact());
		RequestShield.setGoodIpAdd("127.0.0.*");
		assertEquals("exact ok", exact());
		RequestShield.setGoodIpDelete("127.0.0.*");
		RequestShield.setGoodIpAdd("127.0.0.2-9"); // a range that misses the client
		assertEquals("", exact());
		RequestShield.setGoodIpAdd("127.0.0.1-3");
		assertEquals("exact ok", exact());
		RequestShield.setGoodIpDelete("127.0.0.1-3");
		assertEquals("", exact());
		RequestShield.setGoodIpAdd("127.0-1.*.*"); // patterns in two parts
		assertEquals("exact ok", exact());
		RequestShield.setGoodIpDelete("127.0-1.*.*");
		RequestShield.setGoodIpAdd("127.0.0.1");
		assertEquals("exact ok", exact());
	}

	@Test
	public void badIpListRefusesListedClients() throws Exception {
		RequestShield.setBadIpCheck(true);
		RequestShield.setBadIpAdd("127.0.0.9");
		// An unrelated entry does not refuse the client.
		assertEquals("exact ok", exact());
		RequestShield.setBadIpAdd("127.0.0.1");
		assertEquals("", exact());
		RequestShield.setBadIpDelete("127.0.0.1");
		assertEquals("exact ok", exact());
		// A wildcard in the second part still matches 127.0.0.1.
		RequestShield.setBadIpAdd("127.*.0.1");
		assertEquals("", exact());
		RequestShield.setBadIpDelete("127.*.0.1");
		// "*" covers the third part and the range 0-9 covers the last part, 1.
		RequestShield.setBadIpAdd("127.0.*.0-9");
		assertEquals("", exact());
		// With the check off, the listed entry no longer refuses anyone.
		RequestShield.setBadIpCheck(false);
		assertEquals("exact ok", exact());
	}

	@Test
	public void badAgentListRefusesMatchingAgents() throws Exception {
		int errors = RoutingTest.countInErrLogs("APPLICATION ERROR");
		RequestShield.setBadAgentCheck(true);
		// Added as "T3Bot" but matched against "t3bot" in the agent, so the match ignores case.
		RequestShield.setBadAgentAdd("T3Bot");
		assertEquals("", exact(null, "Mozilla/5.0 (compatible; t3bot/1.0)"));
		assertEquals("exact ok", exact(null, "Mozilla/5.0 (X11)"));
		// A request with no User-Agent is refused once the agent check is on.
		assertEquals("", exact(null, null)); // no User-Agent at all
		// The refusal adds no APPLICATION ERROR to the error logs.
		assertEquals(errors, RoutingTest.countInErrLogs("APPLICATION ERROR")); // a refusal is no error
		// Deleting by the lower-case name removes the entry added as "T3Bot".
		RequestShield.setBadAgentDelete("t3bot");
		assertEquals("exact ok", exact(null, "Mozilla/5.0 (compatible; t3bot/1.0)"));
	}

	@Test
	public void missingListFilesStartEmptyAndTakeChanges() throws Exception {
		for (String name : LISTS) {
			list(name).delete();
		}
		// Null lists and a cleared rsinit put the shield back in its start-up state while the
		// files are gone.
		RequestShield.good_ip = RequestShield.bad_ip = RequestShield.good_ip_map = RequestShield.bad_ip_map = null; // as at start-up
		RequestShield.bad_agent = null;
		RequestShield.rsinit = false;
		// With no list files, requests get through.
		assertEquals("exact ok", exact());
		// An empty bad list refuses nobody.
		RequestShield.setBadIpCheck(true);
		assertEquals("exact ok", exact());
		// The client's own address is the only entry, so the good list lets it in.
		RequestShield.setGoodIpCheck(true, "127.0.0.1");
		assertEquals("exact ok", exact());
		RequestShield.setBadAgentAdd("T3Bot");
		// Adding an entry writes a new file: the agent check is still off, and the name is stored
		// in lower case.
		assertEquals("OFF\u2190t3bot", new String(Files.readAllBytes(list(LISTS[2]).toPath()), "UTF-8"));
	}

	@Test
	public void domainCheckAndSslRefusePlainOrForeignRequests() throws Exception {
		WebApp.config("SERVER.domain_check", "true");
		// With domain checking on, localhost is accepted in any case, and so is 127.0.0.1.
		assertEquals("exact ok", exact("localhost:" + WebApp.port, "t3"));
		assertEquals("exact ok", exact("LOCALHOST:" + WebApp.port, "t3"));
		assertEquals("exact ok", exact("127.0.0.1:" + WebApp.port, "t3"));
		assertEquals("", exact("other.example:" + WebApp.port, "t3"));
		WebApp.config("SERVER.domain_check", "false");
		assertEquals("exact ok", exact("other.example:" + WebApp.port, "t3"));

		// With SSL required, a plain HTTP request is refused.
		WebApp.config("SERVER.ssl", "true");
		assertEquals("", exact());
		WebApp.config("SERVER.ssl", "false");
		assertEquals("exact ok", exact());
	}
}
