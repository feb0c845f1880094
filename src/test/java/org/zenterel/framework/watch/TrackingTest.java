package org.zenterel.framework.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.hs.MeteorManager;

/**
 * Request tracking in the started web app, read back through MeteorManager.
 */
public class TrackingTest {

	static final String MARK = CoreUtils.getRandomHexString(8).toLowerCase();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.config("watch", "TRACKING.startup", "true");
		WebApp.config("watch", "TRACKING.show_block", "true");
		// a blank entry and padding around the URL: skipped and trimmed
		WebApp.config("watch", "TRACKING.hidden_url", " ;;/t8/hidden.do ;");
		WebApp.config("SERVER.domain_check", "true");
		// the failed statement of /t8/bad.do is left to the SQL log alone
		WebApp.config("ERROR.msg_ignore", "t8_missing_table");
		WebApp.start();
		// the first request of the web app is a blocked one
		blocked("t8-" + MARK + ".invalid");
	}

	static void blocked(String host) throws Exception {
		try (CloseableHttpClient client = WebApp.browser()) {
			HttpGet get = new HttpGet(WebApp.url("/t8/track.do"));
			get.setHeader("Host", host);
			WebApp.call(client, get);
		}
	}

	static String today() {
		return CoreUtils.getTime("yyyy-MM-dd");
	}

	/** The tracking heads of one daily list, newest first. */
	static DList list(String tip, String type) throws Exception {
		MeteorManager mm = MeteorManager.getInstance();
		return mm.getTrackingData(tip, type, today(), mm.getTrackingMaxCount(tip, type, today()), 1, 500);
	}

	/** The head whose key holds part, waiting a while for it (end events come after the answer). */
	static DData find(String tip, String type, String key, String part, int tries) throws Exception {
		for (int t = 0; t < tries; t++) {
			DList list = list(tip, type);
			for (int i = 0; i < list.size(); i++) {
				if (list.getString(i, key).contains(part)) {
					return list.getDData(i);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** The events of one request, once its end event is in (it comes after the answer is sent). */
	static List<String> events(String id) throws Exception {
		List<String> events = new ArrayList<String>();
		for (int t = 0; t < 50 && (events.isEmpty() || !events.get(events.size() - 1).startsWith("SE:")); t++) {
			Thread.sleep(100);
			DList info = MeteorManager.getInstance().getTrackingInfo(id);
			events.clear();
			for (int i = 0; i < info.size(); i++) {
				events.add(info.getString(i, "type_main") + info.getString(i, "type_sub") + ":" + info.getString(i, "note2"));
			}
		}
		return events;
	}

	@Test
	public void eachRequestLeavesItsEventsInRedis() throws Exception {
		String id = WebApp.get("/t8/track.do").body.trim();
		assertTrue(id, id.startsWith("ZENTEREL-"));
		List<String> events = events(id);
		DData head = find("", "TRACKING", "tracking_id", id, 50);
		assertEquals("true", head.getString("finished"));
		assertEquals("false", head.getString("error"));
		assertTrue(head.getString("url").endsWith("/t8/track.do"));
		assertNotNull(find("127.0.0.1", "IP", "tracking_id", id, 50));
		assertTrue(events.toString(), events.get(0).startsWith("SS:") && events.get(events.size() - 1).startsWith("SE:"));
		assertTrue(events.toString(), events.contains("KT:") && events.contains("HS:" + id));

		// an action that throws, an unmapped URL, a blocked host
		WebApp.get("/t8/boom/" + MARK + ".do");
		DData boom = find("", "ERROR", "url", "/t8/boom/" + MARK, 50);
		assertTrue(events(boom.getString("tracking_id")).toString().contains("XT:"));
		assertEquals(404, WebApp.get("/t8/none/" + MARK + ".do").status);
		assertEquals("true", find("", "404", "url", "/t8/none/" + MARK, 50).getString("page404"));
		assertEquals("true", find("", "BLOCK", "url", "t8-" + MARK, 50).getString("blocked"));
	}

	@Test
	public void failedOrSlowSqlMarksItsRequest() throws Exception {
		String slow = WebApp.get("/t8/slow.do").body.trim();
		String bad = WebApp.get("/t8/bad.do").body.trim();
		String fine = WebApp.get("/t8/track.do").body.trim();
		assertTrue(events(slow).contains("GT:WARN"));
		assertTrue(events(bad).contains("GT:ERR"));
		assertFalse(events(bad).toString().contains("XT:"));
		assertNotNull(find("", "WARN", "tracking_id", slow, 50));
		assertNotNull(find("", "ERROR", "tracking_id", bad, 50));
		assertEquals("false", find("", "TRACKING", "tracking_id", slow, 50).getString("error"));
		assertTrue(events(fine).contains("HS:" + fine));
		assertNull(find("", "ERROR", "tracking_id", fine, 1));
		assertNull(find("", "WARN", "tracking_id", fine, 1));
	}

	@Test
	public void hiddenUrlAndShowBlockApply() throws Exception {
		String hidden = WebApp.get("/t8/hidden.do").body.trim();
		List<String> events = events(hidden);
		assertTrue(events.toString(), events.size() >= 2);
		for (String e : events) {
			assertTrue(events.toString(), e.startsWith("S"));
		}
		WebApp.config("watch", "TRACKING.show_block", "false");
		WebApp.get("/t8/track.do");
		blocked("t8off-" + MARK + ".invalid");
		// a later request's end event is in, so the blocked request would have been recorded by now
		events(WebApp.get("/t8/track.do").body.trim());
		WebApp.config("watch", "TRACKING.show_block", "true");
		assertNull(find("", "BLOCK", "url", "t8off-" + MARK, 1));
	}
}
