/*
 * Runs action methods of RequestAction with no container. A RequestTestObject carries the
 * parameters, session and cookies; setTestMode hands its ro to the action, and getTestResult
 * returns what the action printed. Each case builds a fresh action from a request.
 */
package org.zenterel.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zenterel.framework.core.RequestAction;
import org.zenterel.framework.core.hs.RequestTestObject;

/**
 * Action test mode: RequestTestObject + setTestMode + getTestResult run an action without a
 * container (no web app is started in this JVM).
 */
public class ActionTestModeTest {

	static RequestAction action(RequestTestObject request) {
		RequestAction action = new RequestAction();
		action.setTestMode(request.ro);
		return action;
	}

	@Test
	public void actionRunsWithoutContainerAndReturnsWhatItPrinted() throws Exception {
		RequestTestObject request = new RequestTestObject("");
		request.setMethod("GET");
		request.ro.set("name", "Ada");
		// Expected in the result as 1234, without the comma.
		request.ro.set("n", "1,234");
		request.ro.set("tag", new String[] { "x", "y" });
		RequestAction action = action(request);
		action.doParams();
		assertEquals("Ada|1234|-1|0.5|true|[x, y]|true|x:;y:;|Ada-|Ada/0/x,y", action.getTestResult());

		request = new RequestTestObject("");
		request.setSessionID("S1");
		request.setSession("t4user", "Ada");
		request.ro.set("k", "t4user");
		action = action(request);
		action.doSession();
		assertEquals("get=Ada|all={t4user=Ada}|id=S1", action.getTestResult());

		// Reuses the same request and session id S1; delall empties the session.
		request.ro.set("op", "delall");
		action = action(request);
		action.doSession();
		assertEquals("get=|all={}|id=S1", action.getTestResult());

		request = new RequestTestObject("");
		request.setCookie("t4c", "v1");
		request.ro.set("k", "t4c");
		action = action(request);
		action.doCookie();
		assertEquals("cookie=v1", action.getTestResult());

		// a returned String is not dispatched in test mode; toMove prints its target instead
		action = action(new RequestTestObject(""));
		assertEquals("move:/t4/moved.do", action.doMove());
		// The printed text starts with the target URL and the message.
		action.toMove("/t4/moved.do", "saved");
		assertTrue(action.getTestResult(), action.getTestResult().startsWith("[URL:/t4/moved.do] [MESSAGE:saved]"));
	}
}
