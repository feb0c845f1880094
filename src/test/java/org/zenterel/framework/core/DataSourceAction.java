/*
 * Serves /t6/names.do: opens a DataBase on the default connection, or on the one named by ds,
 * binds grp from the request to the :grp parameter, and returns the dbms name followed by every
 * name, comma-separated; closing in finally frees the connection even when the query fails.
 */
package org.zenterel.framework.core;

import org.zenterel.framework.web.ZenteRelAction;
import org.zenterel.framework.web.annotation.Link;

/**
 * /t6/names.do?grp=odd[&ds=zenterel] : the names of a group through the container's DataSource,
 * bound from the request.
 */
public class DataSourceAction extends ZenteRelAction {

	static class DB extends DataBase {
		DB() throws Exception { super(); }
		DB(String ds) throws Exception { super(ds); }
	}

	@Link("/t6/names.do")
	public String doNames() throws Exception {
		DataBase db = ro.nullString("ds") ? new DB() : new DB(ro.getString("ds"));
		try {
			db.query("select name from t6_items where grp = :grp order by id");
			db.prepare();
			db.setParameter(ro);
			db.execute();
			DList list = db.getDList();
			StringBuilder sb = new StringBuilder(db.dbms);
			while (list.next()) sb.append(",").append(list.getString("name"));
			return sb.toString();
		} finally {
			db.close();
		}
	}
}
