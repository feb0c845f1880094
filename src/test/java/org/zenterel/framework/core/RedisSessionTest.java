/*
 * Starts the web app with Redis session storage and a 120 s timeout, then drives /t4/session.do
 * from two HTTP clients while reading Redis directly. The session is a Redis hash whose key is the
 * URL-decoded JSTARKTOKEN cookie value, and a second client sending that cookie sees the same
 * data. Deleting all values and invalidating both remove the hash, and invalidating also gives the
 * session a new id.
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.hs.ApplicationMaster;

import redis.clients.jedis.Jedis;

/**
 * SERVER.session.storage=redis: the session lives in Redis under the JSTARKTOKEN cookie, with the
 * time-out SERVER.session_timeout.
 */
public class RedisSessionTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.config("SERVER.session.storage", "redis");
		WebApp.config("SERVER.session_timeout", "120");
		WebApp.start();
		// the logging watch, started by the context listener, checks Redis
		for (int i = 0; i < 100 && !ApplicationMaster.is_redis; i++) {
			Thread.sleep(100);
		}
		// Fails here if Redis was not found within about 10 s (100 waits of 100 ms).
		assertTrue(ApplicationMaster.is_redis);
	}

	static String body(CloseableHttpClient client, String... pairs) throws Exception {
		return WebApp.post(client, "/t4/session.do", pairs).body.trim();
	}

	@Test
	public void sessionIsKeptInRedisUnderTheToken() throws Exception {
		try (CloseableHttpClient a = WebApp.browser(); CloseableHttpClient b = WebApp.browser(); Jedis redis = new Jedis("127.0.0.1", 6379)) {
			WebApp.Response r = WebApp.post(a, "/t4/session.do", "op", "set", "k", "t4user", "v", "Ada");
			String cookie = "";
			for (Header h : r.raw.getHeaders("Set-Cookie")) {
				// Keeps the last Set-Cookie header that carries the JSTARKTOKEN value.
				cookie = h.getValue().startsWith("JSTARKTOKEN=") ? h.getValue() : cookie;
			}
			// The value runs up to the first ';' and is URL-decoded to give the Redis key.
			String token = CoreUtils.getURLDecoder(cookie.substring("JSTARKTOKEN=".length(), cookie.indexOf(';')));
			assertTrue(token, token.startsWith("ZENTEREL:SESSION:"));
			assertEquals("get=Ada|all={t4user=Ada}|id=" + token, r.body.trim());
			assertEquals("Ada", redis.hget(token, "t4user"));
			long ttl = redis.ttl(token);
			// The window allows for the seconds between the write and the read.
			assertTrue("ttl " + ttl, ttl > 100 && ttl <= 120);

			// another HttpSession with the same token reads the Redis data; without it, nothing
			HttpGet get = new HttpGet(WebApp.url("/t4/session.do?k=t4user"));
			get.setHeader("Cookie", cookie.substring(0, cookie.indexOf(';')));
			assertEquals("get=Ada|all={t4user=Ada}|id=" + token, WebApp.call(b, get).body.trim());
			// A request without the cookie gets a new, empty session.
			assertTrue(WebApp.get("/t4/session.do?k=t4user").body.startsWith("get=|all={}|"));

			body(a, "op", "set", "k", "t4role", "v", "admin");
			assertEquals("admin", redis.hget(token, "t4role"));
			assertTrue(body(a, "op", "delall", "k", "t4user").startsWith("get=|all={}|"));
			assertFalse(redis.exists(token));

			body(a, "op", "set", "k", "t4user", "v", "Grace");
			String after = body(a, "op", "invalidate", "k", "t4user");
			assertFalse(redis.exists(token));
			assertTrue(after, after.startsWith("get=|all={}|id=ZENTEREL:SESSION:") && !after.endsWith(token));
		}
	}
}
