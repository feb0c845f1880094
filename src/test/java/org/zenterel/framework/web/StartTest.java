/*
 * Starts the deployed web app and checks that /hello.do answers 200 with a greeting built from the
 * name parameter.
 */
package org.zenterel.framework.web;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;

/**
 * The deployed web app answers the example action.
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
}
