/*
 * Seals values with the install's two keys, writes them into a pair of properties files, restarts
 * with those files, then checks they read back plain through a web action and through DataBase
 * list binding. start() must run in order: init and read the keys, seal, write both files, clear
 * properties_file and init again, point properties_file at the new file, clear JConfig's cached
 * map, then start the app.
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.SecurityUtils;

/**
 * Values sealed with the install's key pair (WEB-INF/config/sun/zenterel_key.jsk) before a restart
 * read back as plain values after it: JSKENCODE config values in JConfig and JConfigEx files, and
 * DataBase list values set with decode.
 */
public class SealedTest {

	/**
	 * secret and secretEx go into the two properties files; sealedA and sealedB are list values
	 * for the database test.
	 */
	private static String secret, secretEx, sealedA, sealedB;

	@BeforeClass
	public static void start() throws Exception {
		ApplicationMaster.init();
		String home = ApplicationMaster.getZenteRelHome();
		SecurityUtils su = new SecurityUtils();
		// The encoder gets both keys from the first init, so the sealed values match the key pair
		// the restart reads back.
		su.setInit(ApplicationMaster.getFirstKey(), ApplicationMaster.getSecondKey());
		secret = su.getEncode("t5 pass=한글");
		secretEx = su.getEncode("t5-ex");
		sealedA = su.getEncode("a");
		sealedB = su.getEncode("b");
		new File(home, "t5").mkdirs();
		// The second file holds its own sealed value and a JSKENCODE value that does not decode.
		write(home + "/t5/t5.properties", "t5.secret=JSKENCODE:" + secretEx + "\nt5.broken=JSKENCODE:0z\n");
		// The original properties are copied in ISO-8859-1, which maps each byte to one char and
		// back, so the copy is byte-exact. Then PROPERTIES.t5 points at the second file, followed
		// by this file's own sealed and broken values.
		write(home + "/t5/app.properties", new String(Files.readAllBytes(new File(ApplicationMaster.properties_file).toPath()), "ISO-8859-1")
				+ "\nPROPERTIES.t5=$zenterel_home/t5/t5.properties\nt5.secret=JSKENCODE:" + secret + "\nt5.broken=JSKENCODE:0z\n");
		// restart: the key pair comes back from zenterel_key.jsk
		ApplicationMaster.properties_file = null;
		ApplicationMaster.init();
		ApplicationMaster.properties_file = home + "/t5/app.properties";
		// Clearing configmap keeps the map built before the restart from being what the action
		// reads.
		JConfig.getInstance().configmap = null;
		WebApp.start();
	}

	private static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes("ISO-8859-1"));
	}

	@Test
	public void sealedConfigValuesReadBackPlain() throws Exception {
		assertEquals("t5 pass=한글|t5-ex", WebApp.get("/t5/config.do?key=t5.secret").body.trim());
		// A value that does not decode is returned as written, JSKENCODE prefix included.
		assertEquals("JSKENCODE:0z|JSKENCODE:0z", WebApp.get("/t5/config.do?key=t5.broken").body.trim());
	}

	@Test
	public void databaseListValuesAreDecodedOnlyWhenAsked() throws Exception {
		// Two sealed values, a plain "c" and "zz", which matches no row. With decode on, the
		// result is a, b and c; with it off, only "c" matches, since the sealed strings are not
		// "a" or "b".
		ArrayList list = new ArrayList(Arrays.asList(sealedA, sealedB, "c", "zz"));
		assertEquals("[a, b, c]", select(list, true));
		assertEquals("[a, b, c]", select(list.toArray(new String[0]), true));
		assertEquals("[a, b, c]", select(list.toArray(), true));
		assertEquals("[c]", select(list, false));
	}

	private static String select(Object list, boolean decode) throws Exception {
		DataBase db = new DataBase();
		try {
			// The array size must equal the element count, 4 here, whatever form the list takes.
			db.defineArray("names", list instanceof ArrayList ? ((ArrayList) list).size() : ((Object[]) list).length);
			db.query("select n from (select 'a' n union all select 'b' union all select 'c' union all select 'd') t where n in (:names) order by n");
			db.prepare();
			// String[] is checked before Object[] because a String[] is also an Object[]; this way
			// each of the three set overloads is reached.
			if (list instanceof String[]) {
				db.set("names", (String[]) list, decode);
			} else if (list instanceof Object[]) {
				db.set("names", (Object[]) list, decode);
			} else {
				db.set("names", (ArrayList) list, decode);
			}
			db.execute();
			DList rows = db.getDList();
			ArrayList found = new ArrayList();
			for (int i = 0; i < rows.size(); i++) {
				found.add(rows.getString(i, "n"));
			}
			return found.toString();
		} finally {
			db.close();
		}
	}
}
