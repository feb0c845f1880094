/*
 * Carries an HTTP response's body, header array, cookie list and status code; headers and cookies
 * start null and status starts at 0.
 */
package org.zenterel.framework.core.hs;

import java.util.List;

import org.apache.http.Header;

public class HttpBean {

	public String body;
	public Header[] headers;
	public List cookies;
	public int status;

	public HttpBean() {
		this.body = "";
		this.headers = null;
		this.cookies = null;
		this.status = 0;
	}
}
