/*
 * Base for services that track nested method calls on a stack: init pushes a method name along
 * with the current autoclose flag, and close pops both. While autoclose is on, each getDatabase
 * variant tags its new DataBase with the top method name. close then closes only the connections
 * carrying that tag, so the calls must pair as init then close for the same method name, innermost
 * first.
 */
package org.zenterel.framework.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenterel.framework.core.hs.ConnectionBean;
import org.zenterel.framework.core.hs.ZenteRelServiceInterface;

public abstract class ZenteRelService implements ZenteRelServiceInterface {
	/**
	 * Only while this is true does getDatabase hand out connections; otherwise it throws.
	 */
	private boolean autoclose = false;

	/**
	 * Each ConnectionBean pairs a DataBase with the method name that was on top of the stack when
	 * it was created.
	 */
	private List connectionlist = Collections.synchronizedList(new ArrayList());
	private List methodlist = Collections.synchronizedList(new ArrayList());
	// autoclose of each enclosing call, restored when the nested call closes
	private List autocloselist = Collections.synchronizedList(new ArrayList());

	@Override
	public final synchronized void init(ServiceClose serviceclose, String method_name) {
		this.methodlist.add(method_name);
		this.autocloselist.add(Boolean.valueOf(this.autoclose));

		this.autoclose = serviceclose.autoclose;
	}

	@Override
	public final synchronized DataBase getDatabase() throws Exception {
		if (this.autoclose) {
			DataBase db = new DataBase();
			ConnectionBean conn = new ConnectionBean(db, this.methodlist.get(this.methodlist.size() - 1).toString());
			this.connectionlist.add(conn);
			return db;
		}
		throw new Exception("Invalid database object reference");
	}

	@Override
	public final synchronized DataBase getDatabase(int cm_num) throws Exception {
		if (this.autoclose) {
			DataBase db = new DataBase(cm_num);
			ConnectionBean conn = new ConnectionBean(db, this.methodlist.get(this.methodlist.size() - 1).toString());
			this.connectionlist.add(conn);
			return db;
		}
		throw new Exception("Invalid database object reference");
	}

	@Override
	public final synchronized DataBase getDatabase(String ds_name) throws Exception {
		if (this.autoclose) {
			DataBase db = new DataBase(ds_name);
			ConnectionBean conn = new ConnectionBean(db, this.methodlist.get(this.methodlist.size() - 1).toString());
			this.connectionlist.add(conn);
			return db;
		}
		throw new Exception("Invalid database object reference");
	}

	@Override
	public final synchronized DataBase getDatabase(String ds_name, String dbms) throws Exception {
		if (this.autoclose) {
			DataBase db = new DataBase(ds_name, dbms);
			ConnectionBean conn = new ConnectionBean(db, this.methodlist.get(this.methodlist.size() - 1).toString());
			this.connectionlist.add(conn);
			return db;
		}
		throw new Exception("Invalid database object reference");
	}

	/**
	 * Closes, newest first, each DataBase tagged with method_name, rolling back first if rollback
	 * is true. A rollback or close that throws does not stop the others; the method stack is
	 * popped, and then the first such exception is thrown.
	 */
	@Override
	public final synchronized void close(Boolean rollback, Throwable e, String method_name) throws Exception {
		Exception error = null;
		int size = this.connectionlist.size();
		if (size != 0) {
			// Walking from the end means that remove(i) never shifts an entry that has not been
			// checked yet.
			for (int i = size - 1; i > -1; i--) {
				ConnectionBean conn = (ConnectionBean) this.connectionlist.get(i);
				if ((conn != null) && (conn.method_name.equals(method_name)) && conn.db != null) {
					DataBase db = conn.db;
					try {
						if (rollback != null && rollback) {
							db.back(e);
						}
					} catch (Exception ee) {
						if (error == null) error = ee;
					} finally {
						try { db.close(); } catch (Exception ee) { if (error == null) error = ee; }
						db = null;
						this.connectionlist.remove(i);
					}
				}
			}
		}
		// The pop happens even when a rollback or close failed, so the stack stays paired with
		// init.
		if (this.methodlist.size() != 0) {
			this.methodlist.remove( this.methodlist.size() - 1);
			this.autoclose = ((Boolean) this.autocloselist.remove(this.autocloselist.size() - 1)).booleanValue();
		}
		if (error != null) throw error;
	}
}
