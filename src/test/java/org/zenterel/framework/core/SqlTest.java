/*
 * Exercises DataBase and SimpleDataBase against the t6_items table. items() builds the table and
 * kill() drops a connection; ServiceTest calls both as well. The tests cover named, text and array
 * binding, transactions, paging counts, pool and connection-setting handling, row-to-bean mapping,
 * and XML query loading with its reload switch. Some tests change rows, so they put back the
 * values the others count on, such as the name of id 1.
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.XQuery;
import org.zenterel.framework.core.hs.Xif;

/**
 * SQL, paging, connections (JDCP pool, DATABASE.cm.1) and XML queries through DataBase and
 * SimpleDataBase against MariaDB, as a service calls them.
 */
public class SqlTest {

	/**
	 * Forwards only to DataBase's two constructors; the int picks the connection setting, so DB(1)
	 * uses cm.1 and DB(9) finds none.
	 */
	static class DB extends DataBase {
		DB() throws Exception { super(); }
		DB(int cm) throws Exception { super(cm); }
	}

	/**
	 * A 1000-character string of 'x', right at the length that is bound as a character stream.
	 */
	static final String LONG = new String(new char[1000]).replace('\0', 'x');

	static final String[] NAMES = { "apple", "banana", "cherry", "date", "elder", "fig", "grape", "honeydew", "kiwi", "lemon", "mango", "nut" };

	/** t6_items: ids 1..12, grp odd/even by id, qty id*10, filled with one batch. */
	static void items() throws Exception {
		// Creates the table if missing, empties it, then inserts twelve rows in one batch: id i
		// gets NAMES[i-1], "even" or "odd" by i, and qty i*10, so id 7 is grape, odd, 70.
		DB db = new DB();
		db.query("create table if not exists t6_items (id int primary key, name varchar(50), grp varchar(10), qty int)");
		db.prepare();
		db.execute();
		db.query("delete from t6_items");
		db.prepare();
		db.execute();
		db.query("insert into t6_items (id, name, grp, qty) values (:id, :name, :grp, :qty)");
		db.prepare();
		for (int i = 1; i <= NAMES.length; i++) {
			db.set("id", i);
			db.set("name", NAMES[i - 1]);
			db.set("grp", i % 2 == 0 ? "even" : "odd");
			db.set("qty", i * 10);
			db.addBatch();
		}
		db.executeBatch();
		db.close();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		items();
	}

	/** Ends the connection of db from another one, as a dropped connection would. */
	static void kill(DataBase db) throws Exception {
		// db must be open: its own connection id is read through it, then a separate cm.1
		// connection kills that id. db's next commit then fails.
		db.query("select connection_id() c");
		db.prepare();
		db.execute();
		SimpleDataBase s = new SimpleDataBase(1);
		s.query("kill :c");
		s.set("c", db.getLong("c"));
		s.execute();
	}

	static String names(DList list) {
		StringBuilder sb = new StringBuilder();
		// Rewinds before and after reading, so callers can still use getString(0, ...) or next()
		// on the same list.
		list.init();
		while (list.next()) sb.append(sb.length() > 0 ? "," : "").append(list.getString("name"));
		list.init();
		return sb.toString();
	}

	@Test
	public void bindsTextArraysAndTransactions() throws Exception {
		DB db = new DB();
		try {
			// ":name" inside quotes and after "--" stays text; ;ord comes from defineText
			db.defineText("ord", "id desc");
			db.query("select id, name, ':nobind' lit -- :nobind either\n from t6_items where grp = :grp and name <> ':x' order by ;ord");
			db.prepare();
			db.set("grp", "even");
			db.execute();
			DList list = db.getDList();
			// Even ids 12, 10, 8, 6, 4 and 2 sorted by id desc.
			assertEquals("nut,lemon,honeydew,fig,date,banana", names(list));
			assertEquals(":nobind", list.getString(0, "lit"));

			db.defineText("ord", "name desc");
			// Three slots for the three ids bound below.
			db.defineArray("ids", 3);
			db.query("select id, name from t6_items where id in (:ids) order by ;ord");
			db.prepare();
			db.set("ids", new ArrayList<Object>(Arrays.asList(2, 5, 7)));
			db.execute();
			// Ids 2, 5 and 7 are banana, elder and grape, listed by name descending.
			assertEquals("grape,elder,banana", names(db.getDList()));

			// refused text is replaced, so the statement fails instead of running it
			db.defineText("ord", "id; drop table t6_items");
			db.query("select id from t6_items order by ;ord");
			db.prepare();
			try {
				db.execute();
				fail("refused text ran");
			} catch (java.sql.SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("NOT_ALLOWED_VALUE_ord"));
			}

			db.query("update t6_items set qty = qty + 1 where grp = :grp");
			db.prepare();
			db.set("grp", "odd");
			// The six odd ids are updated.
			assertEquals(6, db.execute());
			// back() undoes the qty update, but the later name change is committed. The sum for
			// ids 1 and 2 is therefore 10 + 20 = 30, not 31.
			db.back();
			db.query("update t6_items set name = :name where id = :id");
			db.prepare();
			db.set("name", "avocado");
			db.set("id", 1);
			assertEquals(1, db.execute());
			db.commit();
			db.query("select sum(qty) s from t6_items where id <= :id");
			db.prepare();
			db.set("id", 2);
			db.execute();
			DData row = db.getDData();
			assertEquals(30, row.getInt("s"));

			// next() then getters by name read each row once; a bare semicolon stays as written
			db.defineText("col", "name");
			db.query("select id, ;col from t6_items where id <= 3 order by id;");
			db.prepare();
			db.execute();
			StringBuilder rows = new StringBuilder();
			while (db.next()) rows.append(db.getInt("id")).append(db.getString("name"));
			assertEquals("1avocado2banana3cherry", rows.toString());

			// with error logging off a failing statement still throws
			db.setErrorLog(false);
			db.query("insert into t6_items (id, name) values (:id, 'dup')");
			db.prepare();
			// Id 1 already exists, so the insert breaks the primary key.
			db.set("id", 1);
			try {
				db.execute();
				fail("duplicate key answered");
			} catch (java.sql.SQLException e) {
			}
		} finally {
			db.close();
		}
		// Used without prepare(): query, set, then run. The update puts apple back for the other
		// tests.
		SimpleDataBase s = new SimpleDataBase();
		s.query("select name from t6_items where id = :id");
		s.set("id", 1);
		assertEquals("avocado", s.executeDData().getString("name"));
		s.query("update t6_items set name = :name where id = :id");
		s.set("name", "apple");
		s.set("id", 1);
		assertEquals(1, s.execute());
		s.query("select name from t6_items where grp = :grp order by id");
		s.set("grp", "odd");
		assertEquals("apple,cherry,elder,grape,kiwi,mango", names(s.executeDList()));
		// Caps the rows returned, so twelve rows come back as two.
		s.setMaxRowCount(2);
		s.query("select name from t6_items order by id");
		assertEquals("apple,banana", names(s.executeDList()));
	}

	@Test
	public void pagesWithCounts() throws Exception {
		DB db = new DB();
		try {
			// a value of 1000 characters or more is bound as a character stream
			db.query("select id, name from t6_items where qty > :qty and name <> :long order by id");
			db.preparePage();
			db.setPage(2, 3);
			db.set("qty", 20);
			db.set("long", LONG);
			db.execute();
			DList list = db.getDList();
			assertEquals("fig,grape,honeydew", names(list));
			assertEquals(10, list.getTotalCount());
			list.next();
			assertEquals(4, list.getCountAsc());
			assertEquals(7, list.getCountDesc());
			db.setPage(3, 3); // the same page statement run again
			db.set("qty", 20);
			db.set("long", LONG);
			db.execute();
			assertEquals("kiwi,lemon,mango", names(db.getDList()));

			db.query("select id, name from t6_items where qty > :qty and name <> :long order by id");
			// Page 3 of 4 rows is rows 9 and 10, ids 11 and 12; the first row counts 9 up and 2
			// down.
			db.prepareNPage();
			db.setPage(3, 4);
			db.set("qty", 20);
			db.set("long", LONG);
			db.execute();
			list = db.getDList();
			assertEquals("mango,nut", names(list));
			assertEquals(10, list.getTotalCount());
			list.next();
			assertEquals(9, list.getCountAsc());
			assertEquals(2, list.getCountDesc());

			// page 0 falls back to page 1, rows 0 keep the last page size
			db.query("select id, name from t6_items order by id");
			db.preparePage();
			// The page becomes 1, and the size stays 4 from setPage(3, 4).
			db.setPage(0, 0);
			db.execute();
			assertEquals("apple,banana,cherry,date", names(db.getDList()));
		} finally {
			db.close();
		}
		SimpleDataBase s = new SimpleDataBase(1);
		assertTrue(s.isMARIADB);
		s.query("select id, name from t6_items where grp = :grp order by id");
		s.set("grp", "even");
		// Page 2 of 4 rows over the six even ids gives the last two, ids 10 and 12.
		DList list = s.executeDList(2, 4);
		assertEquals("lemon,nut", names(list));
		assertEquals(6, list.getTotalCount());
	}

	@Test
	public void poolCmAndTheirMistakes() throws Exception {
		DB a = new DB();
		// active already includes a, so after both close the count is one less.
		int active = JDataFactory.getActiveCount();
		DB b = new DB();
		assertEquals(active + 1, JDataFactory.getActiveCount());
		assertTrue(JDataFactory.getPoolCount() >= JDataFactory.getMinCount());
		b.close();
		a.close();
		assertEquals(active - 1, JDataFactory.getActiveCount());
		// a second close leaves the slot alone when another caller has it now
		DB c = new DB();
		a.close();
		assertEquals(active, JDataFactory.getActiveCount());
		c.close();

		// a commit that fails is thrown, once the connection is given back
		DB lost = new DB();
		lost.query("insert into t6_items (id, name) values (99, 'lost')");
		lost.prepare();
		lost.execute();
		// The killed connection makes close's commit fail; the slot is still handed back, as the
		// count shows.
		kill(lost);
		try {
			lost.close();
			fail("lost commit answered");
		} catch (RuntimeException e) {
		}
		assertEquals(active - 1, JDataFactory.getActiveCount());

		DB cm = new DB(1);
		cm.query("select database() d");
		cm.prepare();
		cm.execute();
		assertEquals("test", cm.getString("d"));
		assertTrue(cm.isMARIADB);
		cm.close();
		try {
			// An unconfigured setting throws at construction for DataBase, but only at execute for
			// SimpleDataBase.
			new DB(9);
			fail("cm.9 is not configured");
		} catch (ClassNotFoundException e) {
		}
		SimpleDataBase none = new SimpleDataBase(9);
		none.query("select 1");
		try {
			none.execute();
			fail("cm.9 is not configured");
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * setUser_Id receives the user_id column; there is no setter for id.
	 */
	public static class Item {
		String name, userId;
		int qty;
		public void setName(String name) { this.name = name; }
		public void setQty(int qty) { this.qty = qty; }
		public void setUser_Id(String userId) { this.userId = userId; }
	}

	@Test
	public void mapsRowsOntoBeans() throws Exception {
		DB db = new DB();
		try {
			db.query("select id, name, qty, concat('u', id) user_id from t6_items where id in (1, 2) order by id");
			db.prepare();
			db.execute();
			// Beans come in row order, so index 1 is id 2.
			ArrayList<?> beans = db.getDList(Item.class);
			Item item = (Item) beans.get(1);
			assertEquals(2, beans.size());
			assertEquals("banana", item.name);
			assertEquals(20, item.qty);
			assertEquals("u2", item.userId);
			// id has no setter and is skipped; a text that is no number gives 0
			db.query("select name, 'many' qty from t6_items where id = 3");
			db.prepare();
			db.execute();
			item = (Item) db.getDData(Item.class);
			assertEquals("cherry", item.name);
			assertEquals(0, item.qty);
		} finally {
			db.close();
		}
	}

	@Test
	public void xmlQueries() throws Exception {
		// The Xif carries "prefix"; with it the query filters on :prefix, and with an empty Xif it
		// returns more than one table.
		Xif xif = new Xif();
		xif.add("prefix");
		DB db = new DB();
		try {
			db.xquery("example.table.list", xif);
			db.prepare();
			// \_ makes the underscore literal in the LIKE pattern.
			db.set("prefix", "t6\\_item%");
			db.execute();
			assertEquals("t6_items", db.getDList().getString(0, "table_name"));
			db.xquery("example.table.list", new Xif());
			db.prepare();
			db.execute();
			assertTrue(db.getDList().size() > 1);
			// an unknown id gives no text, which the database refuses
			db.xquery("example.table.no_such_id", xif);
			db.prepare();
			try {
				db.execute();
				fail("empty query ran");
			} catch (java.sql.SQLException e) {
			}
		} finally {
			db.close();
		}

		// The file path under xquery plus the query id give the key t6.reload.q.
		File file = new File("target/zenterel/WEB-INF/xquery/t6/reload.xml");
		file.getParentFile().mkdirs();
		try {
			CoreUtils.setTextFile(file.getPath(), "<queries><query id=\"q\" name=\"n\"><![CDATA[select 1]]></query></queries>");
			assertEquals("select 1", XQuery.getQuery("t6.reload.q").query);
			CoreUtils.setTextFile(file.getPath(), "<queries><query id=\"q\" name=\"n\"><![CDATA[select 2]]></query></queries>");
			// Pushing the timestamp forward makes the rewrite look newer even if both writes land
			// in the same second.
			file.setLastModified(file.lastModified() + 2000);
			assertEquals("select 2", XQuery.getQuery("t6.reload.q").query);
			// With auto reload off, the third version is not picked up and "select 2" stays.
			WebApp.config("XQUERY.xml_auto_reload", "false");
			CoreUtils.setTextFile(file.getPath(), "<queries><query id=\"q\" name=\"n\"><![CDATA[select 3]]></query></queries>");
			file.setLastModified(file.lastModified() + 4000);
			assertEquals("select 2", XQuery.getQuery("t6.reload.q").query);
		} finally {
			// Auto reload is turned back on and the file and its folder are removed, whatever the
			// outcome.
			WebApp.config("XQUERY.xml_auto_reload", "true");
			file.delete();
			file.getParentFile().delete();
		}
	}
}
