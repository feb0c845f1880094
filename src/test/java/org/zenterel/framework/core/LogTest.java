package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.watch.ZenteRelCollectorLogging;

/**
 * JLog levels reach the console and their files as JLOG.* says, LogManager rotates at
 * LOGFILE.max_size over LOGFILE.max_backup files, and with LOGFILE.cache the lines go through the
 * Redis queue to the logging watch.
 */
public class LogTest {

	static final File LOGS = new File("target/zenterel/WEB-INF/logs");

	@Test
	public void levelsReachConsoleAndFilesAsJlogSays() throws Exception {
		String m = "t7-" + System.nanoTime();
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			JLog.test(m + " test");
			JLog.info(m + " info");
			JLog.warn(m + " warn");
			JLog.err(m + " err");
			JLog.sys(m + " sys");
			JLog.schedule(m + " schedule");
			WebApp.config("JLOG.warn_file_log", "false");
			JLog.warn(m + " console only");
			WebApp.config("JLOG.info_log", "false");
			JLog.info(m + " file only");
		} finally {
			System.setOut(out);
			WebApp.config("JLOG.warn_file_log", "true");
			WebApp.config("JLOG.info_log", "true");
		}
		String text = console.toString("UTF-8");
		for (String level : new String[] { "test", "info", "warn", "err", "sys", "schedule" }) {
			assertTrue(level, text.contains(m + " " + level));
			assertTrue(level, logged(level, m + " " + level));
		}
		assertTrue(text.contains(m + " console only"));
		assertFalse(logged("warn", m + " console only"));
		assertFalse(text.contains(m + " file only"));
		assertTrue(logged("info", m + " file only"));
	}

	@Test
	public void filesRotateAtMaxSizeOverMaxBackupFiles() throws Exception {
		WebApp.config("LOGFILE.file_test", "t7rot");
		WebApp.config("LOGFILE.max_size", "100");
		WebApp.config("LOGFILE.max_backup", "3");
		clear("t7rot");
		try {
			for (int i = 1; i <= 8; i++) {
				JLog.test("t7line" + i + " .......................................................");
			}
			assertEquals("t7line7,t7line8", lines("t7rot_0.log"));
			assertEquals("t7line3,t7line4", lines("t7rot_1.log"));
			assertEquals("t7line5,t7line6", lines("t7rot_2.log"));
			assertFalse(new File(LOGS, "t7rot_3.log").exists());

			// after a restart the schedule log's live file is found as the others' are, and appended to
			clear("t7rot");
			WebApp.config("LOGFILE.file_schedule", "t7rot");
			Files.write(new File(LOGS, "t7rot_0.log").toPath(), new byte[150]);
			Files.write(new File(LOGS, "t7rot_1.log").toPath(), "t7old\n".getBytes("UTF-8"));
			JLog.schedule("t7new");
			assertEquals("t7old,t7new", lines("t7rot_1.log"));
		} finally {
			clear("t7rot");
		}
	}

	@Test
	public void cachedLinesGoThroughTheRedisQueueToTheLoggingWatch() throws Exception {
		// as the context listener does: logging on
		ApplicationMaster.initializeContext();
		WebApp.config("LOGFILE.cache", "true");
		String m = "t7-" + System.nanoTime();
		boolean written = false;
		try {
			// the queue is shared: another process's watch may take an entry first, so try again
			for (int i = 0; i < 5 && !written; i++) {
				JLog.info(m + " cached " + i);
				assertFalse(logged("info", m + " cached " + i));
				new ZenteRelCollectorLogging().run();
				written = logged("info", m + " cached " + i);
			}
			assertTrue(written);
			// a drained queue leaves logging on, so the next line is queued again
			assertTrue(ApplicationMaster.is_logging);
			JLog.info(m + " after");
			assertFalse(logged("info", m + " after"));
			new ZenteRelCollectorLogging().run();
		} finally {
			WebApp.config("LOGFILE.cache", "false");
		}
	}

	static boolean logged(String name, String text) throws Exception {
		for (File f : LOGS.listFiles()) {
			if (f.getName().startsWith(name + "_") && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
				return true;
			}
		}
		return false;
	}

	static String lines(String file) throws Exception {
		return new String(Files.readAllBytes(new File(LOGS, file).toPath()), "UTF-8").replaceAll(" \\.+", "").trim().replaceAll("\\s+", ",");
	}

	static void clear(String name) {
		LOGS.mkdirs();
		for (File f : LOGS.listFiles()) {
			if (f.getName().startsWith(name + "_")) {
				f.delete();
			}
		}
	}
}
