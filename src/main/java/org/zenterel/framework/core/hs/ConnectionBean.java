/*
 * Pairs a DataBase handle with the name of the method that uses it.
 */
package org.zenterel.framework.core.hs;

import org.zenterel.framework.core.DataBase;

public class ConnectionBean {

	public DataBase db;
	public String method_name;
	
	public ConnectionBean(DataBase db, String method_name) {
		this.db = db;
		this.method_name = method_name;
	}
	
}
