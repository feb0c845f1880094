/*
 * Runs the deployed web app and reads the current user through /t5/user.do, whose answer is the
 * two views of the user printed by SecurityAction.doUser plus the echoed x parameter. One test
 * logs in and out over cookie-keeping clients and checks that a login stays with its own client.
 * The other builds a profile string sealed with SecurityUtils, puts it in a JWT signed with
 * HMAC256 over the first key, and sends it from a client with no session. An expired token or one
 * signed with another key must leave the request served but not logged in.
 */
package org.zenterel.framework.web;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.SecurityUtils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * A login is seen by the later requests of its session until logout; a Bearer token that carries the
 * sealed login string and is signed with the application's first key logs a session-less request in.
 */
public class LoginTest {

	/**
	 * The answer with nobody logged in: each view prints isLogin false and five blank fields, and
	 * "x=" stays empty because no x parameter was sent.
	 */
	private static final String EMPTY = "false,,,,,|false,,,,,|x=";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void loginIsSeenByLaterRequestsUntilLogout() throws Exception {
		try (CloseableHttpClient b = WebApp.browser(); CloseableHttpClient other = WebApp.browser()) {
			assertEquals(EMPTY, user(b, ""));
			// Login sends its fields as form parameters; the login time is what makes isLogin
			// true, as the bob case below shows.
			WebApp.post(b, "/t5/login.do", "u_no", "7", "id", "ada", "name", "에이다", "login", "2024-05-01 10:00:00", "info0", "admin");
			String ada = "true,7,ada,에이다,2024-05-01 10:00:00,admin";
			// The query parameter is still read after login, and the no-argument getUser() and
			// getUser(ro) agree.
			assertEquals(ada + "|" + ada + "|x=1", user(b, "?x=1"));
			// The second client sees nothing of the first client's login, so the two do not share
			// a session.
			assertEquals(EMPTY, user(other, ""));
			// no login time: the fields are read back, but the user is not logged in
			WebApp.post(other, "/t5/login.do", "u_no", "8", "id", "bob", "name", "Bob");
			assertEquals("false,8,bob,Bob,,|false,8,bob,Bob,,|x=", user(other, ""));
			// Logout is a plain GET on the same client and clears both views.
			WebApp.get(b, "/t5/logout.do");
			assertEquals(EMPTY, user(b, ""));
		}
	}

	@Test
	public void bearerTokenLogsInOnlyWhenValidSignedAndUnexpired() throws Exception {
		SecurityUtils su = new SecurityUtils();
		// The profile string must be sealed with the application's own two keys, or the server
		// cannot read it back.
		su.setInit(ApplicationMaster.getFirstKey(), ApplicationMaster.getSecondKey());
		String profiles = su.getEncode("ZENTEREL<←>api<←>127.0.0.1<←>9<←>carol<←>Carol<←>en<←>UTC<←><←>2024-05-02<←>ops"
				+ "<←><←><←><←><←><←><←><←><←><←><E>");
		Algorithm right = Algorithm.HMAC256(ApplicationMaster.getFirstKey());
		// One minute ahead, so the token has not expired when the request arrives.
		Date later = new Date(System.currentTimeMillis() + 60000);
		String token = JWT.create().withClaim("profiles", profiles).withExpiresAt(later).sign(right);
		String carol = "true,9,carol,Carol,2024-05-02,ops";
		// Positions four, five, six, ten and eleven of the profile string come back as u_no, id,
		// name, login and info0.
		assertEquals(carol + "|" + carol + "|x=2", bearer(token, 2));

		// One token expired a minute ago, the other carries the same claim but is signed with a
		// different key.
		String[] bad = {
				JWT.create().withClaim("profiles", profiles).withExpiresAt(new Date(System.currentTimeMillis() - 60000)).sign(right),
				JWT.create().withClaim("profiles", profiles).withExpiresAt(later).sign(Algorithm.HMAC256("not-the-first-key")) };
		for (String t : bad) {
			// A refused token still lets the action run, so the answer is the logged-out one with
			// x=3.
			assertEquals(EMPTY.replace("x=", "x=3"), bearer(t, 3));
		}
	}

	private static String user(CloseableHttpClient b, String query) throws Exception {
		return WebApp.get(b, "/t5/user.do" + query).body.trim();
	}

	/**
	 * A fresh client carries no session cookie, so only the Authorization header can log this
	 * request in.
	 */
	private static String bearer(String token, int x) throws Exception {
		HttpGet get = new HttpGet(WebApp.url("/t5/user.do?x=" + x));
		get.setHeader("Authorization", "Bearer " + token);
		try (CloseableHttpClient c = WebApp.browser()) {
			return WebApp.call(c, get).body.trim();
		}
	}
}
