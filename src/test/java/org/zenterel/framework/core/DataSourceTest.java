package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;

/**
 * Inside the deployed web app: the DataSource that Jetty declares in WEB-INF/jetty-env.xml, as the
 * default connection (DATABASE.jdcp=false) and by name, with request values bound.
 */
public class DataSourceTest {

	@BeforeClass
	public static void start() throws Exception {
		SqlTest.items();
		WebApp.config("DATABASE.jdcp", "false");
		WebApp.start();
	}

	@Test
	public void containerDataSourceBindsRequestValues() throws Exception {
		assertEquals("MARIADB,banana,date,fig,honeydew,lemon,nut", WebApp.get("/t6/names.do?grp=even").body.trim());
		assertEquals("MARIADB,apple,cherry,elder,grape,kiwi,mango", WebApp.get("/t6/names.do?grp=odd&ds=zenterel").body.trim());
		// jskroot_ values are never bound
		assertEquals("MARIADB", WebApp.get("/t6/names.do?jskroot_grp=odd&grp=none").body.trim());
		WebApp.Response r = WebApp.get("/t6/names.do?grp=odd&ds=nosuch");
		assertEquals(500, r.status);
	}
}
