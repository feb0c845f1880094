/*
 * Writes t7 environment copies of the application and watch properties files before any test reads
 * configuration. It then checks values through JConfig and JConfigEx and deletes the copies after
 * the class. Each copy is the base file's bytes plus extra lines, with its modification time moved
 * forward so a reload sees a change. The tests share the static
 * ZenteRelBase.properties_auto_reload flag and the in-memory CHARACTERSET.properties.change value,
 * and each test restores them in a finally block.
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;

import zenterel.framework.ZenteRelBase;

/**
 * JConfig / JConfigEx read their files, -Djstark.env picks *.env.properties where it exists,
 * -Djstark.key= and -Djstark.code:key= override, auto reload, getBooleanIn and the properties
 * character set. Runs in the surefire execution "jstark-args" (pom.xml), which starts the JVM with
 * -Djstark.env=t7 and the overrides below; skipped in a JVM without them.
 */
public class ConfigTest {

	/**
	 * The framework config folder inside target/zenterel, the same exploded web app that WebApp
	 * deploys.
	 */
	static final File DIR = new File("target/zenterel/WEB-INF/config/zenterel/framework");
	static final File APP = new File(DIR, "zenterel.application.t7.properties");
	static final File WATCH = new File(DIR, "zenterel.watch.t7.properties");
	/**
	 * T7.list holds a plain entry and a B prefix entry for getBooleanIn. T7.word is non-ASCII
	 * text, written as UTF-8 bytes, for the character-set test.
	 */
	static final String EXTRA = "T7.env=t7\nT7.list=a.do;B*\nT7.word=\ud55c\uae00\n";

	@BeforeClass
	public static void envFiles() throws Exception {
		// A failed assumption in @BeforeClass marks every test of the class as skipped, not
		// failed.
		Assume.assumeTrue(ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-Djstark.env=t7"));
		// written before the first read; the values are UTF-8 bytes, as an editor saves them
		write(APP, "zenterel.application.properties", EXTRA);
		write(WATCH, "zenterel.watch.properties", "T7.env=t7watch\n");
	}

	@AfterClass
	public static void removeEnvFiles() {
		APP.delete();
		WATCH.delete();
	}

	@Test
	public void envFilesAndJvmArgumentsOverride() {
		JConfig conf = JConfig.getInstance();
		// The chosen file name shows that the t7 file replaced the default one.
		assertTrue(ApplicationMaster.properties_file.endsWith("zenterel.application.t7.properties"));
		assertEquals("t7", conf.getString("T7.env"));
		assertEquals(4321, conf.getInt("ACTION.max_time"));
		assertEquals("UTF-8", conf.getString("CHARACTERSET.request"));
		// -Djstark.SERVER.session_timeout=60=60 holds a second '=' and is dropped
		assertEquals(3600, conf.getInt("SERVER.session_timeout"));
		JConfigEx confex = JConfigEx.getInstance("watch");
		assertEquals("t7watch", confex.getString("watch", "T7.env"));
		// The env copy starts with the base file's bytes, so base values such as save_days are
		// still there beside the env value.
		assertEquals(7, confex.getInt("watch", "PERFORMANCE.save_days"));
		// no zenterel.redis.t7.properties: the default file
		assertEquals(6379, JConfigEx.getInstance("redis").getInt("redis", "port"));
	}

	@Test
	public void changedFilesAreReloadedWithAutoReload() throws Exception {
		// A key that is absent reads as "".
		assertEquals("", JConfig.getInstance().getString("T7.more"));
		assertEquals("", JConfigEx.getInstance("watch").getString("watch", "T7.more"));
		write(APP, "zenterel.application.properties", EXTRA + "T7.more=1\n");
		write(WATCH, "zenterel.watch.properties", "T7.env=t7watch\nT7.more=2\n");
		// With auto reload off, the rewritten file is not read again and the old value stays.
		assertEquals("", JConfig.getInstance().getString("T7.more"));
		ZenteRelBase.properties_auto_reload = true;
		try {
			assertEquals("1", JConfig.getInstance().getString("T7.more"));
			// Values outside the rewritten lines read the same after the reload.
			assertEquals(4321, JConfig.getInstance().getInt("ACTION.max_time"));
			assertEquals("2", JConfigEx.getInstance("watch").getString("watch", "T7.more"));
			assertEquals(7, JConfigEx.getInstance("watch").getInt("watch", "PERFORMANCE.save_days"));
		} finally {
			ZenteRelBase.properties_auto_reload = false;
		}
	}

	@Test
	public void readersKeepTheirValuesWhileChangedFilesReload() throws Exception {
		AtomicInteger misses = new AtomicInteger();
		JConfig conf = JConfig.getInstance();
		JConfigEx confex = JConfigEx.getInstance("watch");
		// Two readers spin on values that must stay constant. Any other value, seen while a reload
		// is in progress, counts as a miss.
		Thread[] readers = { new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) if (conf.getInt("ACTION.max_time") != 4321) misses.incrementAndGet();
		}), new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) if (confex.getInt("watch", "PERFORMANCE.save_days") != 7) misses.incrementAndGet();
		}) };
		ZenteRelBase.properties_auto_reload = true;
		for (Thread reader : readers) reader.start();
		try {
			// Runs for up to 3 seconds or until the first miss. Each pass moves both modification
			// times forward a second so every read finds the files changed, and it also requests
			// the watch instance from this thread.
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && misses.get() == 0;) {
				APP.setLastModified(APP.lastModified() + 1000);
				WATCH.setLastModified(WATCH.lastModified() + 1000);
				JConfigEx.getInstance("watch");
			}
		} finally {
			// Interrupt, then join, so the readers have stopped before misses is checked and the
			// flag is reset.
			for (Thread reader : readers) reader.interrupt();
			for (Thread reader : readers) reader.join();
			ZenteRelBase.properties_auto_reload = false;
		}
		assertEquals(0, misses.get());
	}

	@Test
	public void getBooleanInMatchesListEntries() {
		JConfig conf = JConfig.getInstance();
		// Matching ignores case, so "A.DO" matches a.do. With true as the third argument, "bcd"
		// matches the B entry as a prefix, but "xb" does not.
		assertTrue(conf.getBooleanIn("T7.list", "A.DO"));
		assertFalse(conf.getBooleanIn("T7.list", "bcd"));
		assertTrue(conf.getBooleanIn("T7.list", "bcd", true));
		assertFalse(conf.getBooleanIn("T7.list", "xb", true));
	}

	@Test
	public void propertiesCharacterSetConvertsValues() {
		JConfig conf = JConfig.getInstance();
		// Without the character-set change, the UTF-8 bytes read as different text.
		assertNotEquals("\ud55c\uae00", conf.getString("T7.word"));
		WebApp.config("CHARACTERSET.properties.change", "true");
		try {
			assertEquals("\ud55c\uae00", conf.getString("T7.word"));
			assertEquals("t7watch", JConfigEx.getInstance("watch").getString("watch", "T7.env"));
		} finally {
			WebApp.config("CHARACTERSET.properties.change", "false");
		}
	}

	static void write(File file, String base, String extra) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(Files.readAllBytes(new File(DIR, base).toPath()));
		// The leading "\n" keeps the first extra line apart from a base file whose last line has
		// no newline.
		b.write(("\n" + extra).getBytes("UTF-8"));
		long before = file.lastModified();
		Files.write(file.toPath(), b.toByteArray());
		// The new time is at least 2 seconds after the old one, so a reload sees a newer timestamp
		// even when two writes land close together.
		file.setLastModified(Math.max(before + 2000, System.currentTimeMillis()));
	}
}
