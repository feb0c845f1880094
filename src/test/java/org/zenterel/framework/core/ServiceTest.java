package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A service from ServiceFactory: each call's connections are committed and closed at its end,
 * rolled back when it throws, and a nested call leaves the outer call's connections open.
 */
public class ServiceTest {

	public static class Items extends ZenteRelService {
		private int insert(DataBase db, int id, String name) throws Exception {
			db.query("insert into t6_items (id, name, grp, qty) values (:id, :name, 'svc', 0)");
			db.prepare();
			db.set("id", id);
			db.set("name", name);
			return db.execute();
		}

		public int add(int id, String name) throws Exception {
			return insert(getDatabase(), id, name);
		}

		public int addAndFail(int id, String name) throws Exception {
			insert(getDatabase(1), id, name);
			throw new IllegalStateException("t6 fails after " + name);
		}

		public int addAndBreak(int id, String name) throws Exception {
			insert(getDatabase(), id, name);
			throw new AssertionError("t6 breaks after " + name);
		}

		/** the newest connection drops before the end */
		public int addAndLose(int id, String name) throws Exception {
			insert(getDatabase(), id, name);
			DataBase lost = getDatabase();
			insert(lost, id + 1, name);
			SqlTest.kill(lost);
			return 2;
		}

		/** a nested init without autoclose, then a database for this call */
		public int addAfterPlainInit(int id, String name) throws Exception {
			init(new ServiceClose(), "plain");
			close(null, null, "plain");
			return insert(getDatabase(), id, name);
		}

		/** nested calls with the same parameter types: one fails, one succeeds */
		public int addAround(int id, String name) throws Exception {
			DataBase db = getDatabase();
			insert(db, id, name);
			try {
				addAndFail(id + 1, name);
			} catch (IllegalStateException e) {
			}
			add(id + 2, name);
			db.query("select count(*) n from t6_items where name = :name");
			db.prepare();
			db.set("name", name);
			db.execute();
			return db.getInt("n");
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		SqlTest.items();
	}

	static String ids(String name) throws Exception {
		SimpleDataBase s = new SimpleDataBase();
		s.query("select group_concat(id order by id) ids from t6_items where name = :name");
		s.set("name", name);
		return s.executeDData().getString("ids");
	}

	@Test
	public void callsCommitRollBackAndNest() throws Exception {
		Items items = ServiceFactory.getInstance(Items.class);
		int active = JDataFactory.getActiveCount();

		assertEquals(1, items.add(101, "svc-a"));
		assertEquals(1, items.add(102, "svc-a"));
		assertEquals("101,102", ids("svc-a"));
		assertEquals(active, JDataFactory.getActiveCount());

		try {
			items.addAndFail(111, "svc-b");
			fail("no throw");
		} catch (IllegalStateException e) {
		}
		assertEquals("", ids("svc-b"));
		assertEquals(active, JDataFactory.getActiveCount());

		assertEquals(2, items.addAround(121, "svc-c"));
		assertEquals("121,123", ids("svc-c"));
		assertEquals(active, JDataFactory.getActiveCount());

		// an Error rolls back too
		try {
			items.addAndBreak(141, "svc-e");
			fail("no throw");
		} catch (AssertionError e) {
		}
		assertEquals("", ids("svc-e"));
		// a failed commit is thrown, and the call's other connection is still committed and closed
		try {
			items.addAndLose(151, "svc-f");
			fail("lost commit answered");
		} catch (Exception e) {
		}
		assertEquals("151", ids("svc-f"));
		assertEquals(active, JDataFactory.getActiveCount());
		assertEquals(1, items.addAfterPlainInit(161, "svc-g"));

		// not made by the factory: no connections
		try {
			new Items().add(131, "svc-d");
			fail("plain service got a connection");
		} catch (Exception e) {
			assertEquals("Invalid database object reference", e.getMessage());
		}
	}
}
