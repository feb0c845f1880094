/*
 * Groups string fields for one log record: key and type, server and time, message, class, file,
 * content, program, query text, parameters, key and name, URL, method, elapsed value, IP and map.
 * The constructor sets every field to an empty string, so none starts null.
 */
package org.zenterel.framework.core.hs;

public class LogBean {
	public String apm_key;
	public String apm_type;

	public String apm_server;
	public String apm_time;

	public String apm_msg;
	public String apm_class;
	public String apm_file;
	public String apm_content;

	public String apm_program;

	public String apm_query_params;
	public String apm_query;
	public String apm_query_key;
	public String apm_query_name;

	public String apm_url;
	public String apm_domethod;
	public String apm_elapsed;

	public String apm_use_ip;
	public String apm_map;

	public LogBean() {
		this.apm_key = "";
		this.apm_type = "";

		this.apm_server = "";
		this.apm_time = "";

		this.apm_msg = "";
		this.apm_class = "";
		this.apm_file = "";
		this.apm_content = "";
		this.apm_program = "";
		this.apm_query_params = "";
		this.apm_query = "";
		this.apm_query_key = "";
		this.apm_query_name = "";
		this.apm_url = "";
		this.apm_domethod = "";
		this.apm_elapsed = "";
		this.apm_use_ip = "";
		this.apm_map = "";
	}

}
