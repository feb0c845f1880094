package org.zenterel.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;

/**
 * The deployed web app answers the example action and sends an unmapped URL to the 404 page.
 */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void exampleActionAnswersWithTheParameter() throws Exception {
		WebApp.Response r = WebApp.get("/hello.do?name=Ada");
		assertEquals(200, r.status);
		assertEquals("Hello, Ada", r.body.trim());
	}

	@Test
	public void unmappedUrlGetsThe404Page() throws Exception {
		WebApp.Response r = WebApp.get("/no/such/page.do");
		assertEquals(404, r.status);
		assertTrue(r.body, r.body.contains("ZENTEREL 404"));
	}
}
