package org.zenterel.framework.web;

import org.zenterel.framework.web.annotation.Link;

/**
 * Test action for routing, responses and errors. The hooks write what ran into trace; the
 * parameter skip=action or skip=method makes StartAction or StartMethod return false.
 */
public class RoutingAction extends ZenteRelAction {

	public static final StringBuffer trace = new StringBuffer();

	public Boolean StartAction() throws Exception {
		trace.append("SA ");
		return !ro.equals("skip", "action");
	}

	public Boolean StartMethod() throws Exception {
		trace.append("SM ");
		return !ro.equals("skip", "method");
	}

	public void FinishMethod() throws Exception {
		trace.append("FM ");
	}

	public void FinishAction() throws Exception {
		trace.append("FA");
	}

	@Link("/t3/exact.do")
	public String doExact() throws Exception {
		trace.append("do ");
		return "exact " + ro.getString("v");
	}

	@Link("/t3/rest/*")
	public String doRest() throws Exception {
		String kind = isRestfulList(2) ? "list" : isRestfulInsert(2) ? "insert" : isRestfulView(2) ? "view"
				: isRestfulUpdate(2) ? "update" : isRestfulDelete(2) ? "delete" : "none";
		return kind + " " + getLink(2) + " " + getLink(3);
	}

	/** Reached only through the "*" catch-all, which RoutingTest maps while it runs. */
	public String doAll() throws Exception {
		return "all " + getLink(0) + "/" + getLink(1);
	}

	@Link("/t3/view.do")
	public String doView() throws Exception {
		addModel("t3name", ro.getString("name"));
		return ro.getString("mode", "view") + ":" + ro.getString("page");
	}

	@Link("/t3/redirect.do")
	public String doRedirect() throws Exception {
		return "redirect:" + ro.getString("to");
	}

	@Link("/t3/json.do")
	public String doJson() throws Exception {
		setDocumentJSON();
		setHttpStatus(201);
		return "{\"name\":\"" + ro.getString("name") + "\"}";
	}

	/** Mapped, but takes an argument, so it cannot be called: answered as an unmapped URL. */
	@Link("/t3/arg.do")
	public String doArg(org.zenterel.framework.core.RequestObject ro) throws Exception {
		return "arg";
	}

	@Link("/t3/fail.do")
	public String doFail() throws Exception {
		throw new IllegalStateException("t3 failure " + ro.getString("n"));
	}
}
