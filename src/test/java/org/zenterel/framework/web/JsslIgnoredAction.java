package org.zenterel.framework.web;

import org.zenterel.framework.web.annotation.Link;

/** An action class listed in SERVER.jssl_ignore: its posts are not touched by JSSL. */
public class JsslIgnoredAction extends ZenteRelAction {

	@Link("/t5/plain.do")
	public String doPlain() throws Exception {
		return "name=" + ro.getString("name");
	}
}
