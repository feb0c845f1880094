/*
 * Makes JKey long and short keys and TrackingSequence keys from four threads, and checks that
 * every key passes ValidCheck.isSequence, that no counter repeats within a generator, and that
 * each generator resumes from the counter its sequence file reserved for today once its static
 * state is cleared. A second test runs ValidCheck's null, check-character, number, byte-size,
 * range and date rules against values that must pass and values that must fail. The helpers read a
 * file's "date#counter" text and pull the counter back out of a key.
 */
package org.zenterel.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.TrackingSequence;

/**
 * Keys (JKey, TrackingSequence) and ValidCheck, in the JVM of the started web app.
 */
public class KeyTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/** The counter value a sequence file reserved for today (0 when it holds another day). */
	static long reserved(String file) throws Exception {
		// The file holds "yyyyMMdd#counter"; a missing file or another day's date reserves
		// nothing, so the result is 0.
		String path = ApplicationMaster.getZenteRelHome() + "/" + ApplicationMaster.getZenteRelName() + "/WEB-INF/config/sun/" + file;
		String[] text = new File(path).exists() ? CoreUtils.getTextFile(path).trim().split("#") : new String[] { "" };
		return text[0].equals(CoreUtils.getTime("yyyyMMdd")) ? Long.parseLong(text[1]) : 0;
	}

	/**
	 * Reads capital letters as base-26 digits with 'A' as 0, so "BA" is 1 * 26 + 0 = 26.
	 */
	static long decode26(String s) {
		long v = 0;
		for (char c : s.toCharArray()) {
			v = v * 26 + (c - 'A');
		}
		return v;
	}

	/** The daily counter inside a key: JKey long (counter + 4 uid digits in base 26), short (base 36), tracking (+ 6 uid digits). */
	static long counter(String key) {
		// Tracking keys use characters 12 to 24 and 28-character JKey keys characters 11 to 23;
		// dividing drops the uid digits, while short keys keep the counter as 8 base-36 characters
		// from index 7.
		if (key.startsWith("T8-")) {
			return decode26(key.substring(12, 25)) / 1000000;
		}
		return key.length() == 28 ? decode26(key.substring(11, 24)) / 10000 : Long.parseLong(key.substring(7, 15), 36);
	}

	/** A restart of the key classes: their counter is read again from the sequence file. */
	static void restart(Class<?> keys) throws Exception {
		// Clearing the static "sequence" field makes the next call build it again from the file,
		// as a fresh JVM would.
		Field f = keys.getDeclaredField("sequence");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void keysAreUniqueHoldTheirCheckCharacterAndResumeAfterRestart() throws Exception {
		long before = reserved("zenterel_sequence.jsk");
		final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
		// 4 threads × 1500 rounds × 3 keys make the 18,000 keys checked below, and the
		// synchronized list takes the concurrent adds.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<?>> runs = new ArrayList<Future<?>>();
		for (int t = 0; t < 4; t++) {
			runs.add(threads.submit(() -> {
				for (int i = 0; i < 1500; i++) {
					keys.add(JKey.getSequence("t8"));
					keys.add(JKey.getShortSequence("t8"));
					keys.add(TrackingSequence.getSequence("t8-"));
				}
				return null;
			}));
		}
		for (Future<?> run : runs) {
			run.get();
		}
		threads.shutdown();
		Set<Long> jkey = new HashSet<Long>(), tracking = new HashSet<Long>();
		for (String key : keys) {
			assertTrue(key, key.startsWith("T8") && ValidCheck.isSequence(key));
			// Long and short JKey keys go into one set, so the two kinds share a single counter
			// and must not repeat across each other.
			assertTrue(key, (key.startsWith("T8-") ? tracking : jkey).add(counter(key)));
		}
		assertEquals(18000, new HashSet<String>(keys).size());
		// this JVM is a restart: JKey's counter goes on above what the file reserved
		assertEquals(before + 1, (long) Collections.min(jkey));
		assertEquals(before + 12000, (long) Collections.max(jkey));

		long file = reserved("zenterel_sequence.jsk");
		// The file reserves at least as far as the highest counter handed out, so a restart never
		// reissues one.
		assertTrue(file >= before + 12000);
		restart(JKey.class);
		assertEquals(file + 1, counter(JKey.getSequence("t8")));
		file = reserved("zenterel_request.jsk");
		assertTrue(file >= Collections.max(tracking));
		restart(TrackingSequence.class);
		assertEquals(file + 1, counter(TrackingSequence.getSequence("t8-")));
	}

	@Test
	public void validChecksAcceptAndRefuseWhatTheirNamesSay() throws Exception {
		assertTrue(ValidCheck.isNull(null) && ValidCheck.isNull(""));
		assertFalse(ValidCheck.isNull(" "));
		assertTrue(ValidCheck.isNotNull(" ") && ValidCheck.isNotNull("a", true));
		assertFalse(ValidCheck.isNotNull(" ", true) || ValidCheck.isNotNull(null) || ValidCheck.isNotNull(""));

		String key = TrackingSequence.getSequence("t8-");
		char check = key.charAt(key.length() - 2);
		// Swaps the second-to-last character, the check character, between 'A' and 'B'.
		String tampered = key.substring(0, key.length() - 2) + (check == 'A' ? 'B' : 'A') + key.charAt(key.length() - 1);
		assertTrue(ValidCheck.isSequence(key));
		assertFalse(ValidCheck.isSequence(tampered) || ValidCheck.isSequence("T8ABCDEFGHIJK1") || ValidCheck.isSequence(null));

		assertTrue(ValidCheck.isNumber("-12.5"));
		assertFalse(ValidCheck.isNumber("1."));
		assertTrue(ValidCheck.isNumberSize("1", 1, 10) && ValidCheck.isNumberSize("10", 1, 10));
		// Both bounds count as inside; text that is not a number fails.
		assertFalse(ValidCheck.isNumberSize("11", 1, 10) || ValidCheck.isNumberSize("0", 1, 10) || ValidCheck.isNumberSize("x", 1, 10));
		assertTrue(ValidCheck.isNumberMin("5", 5) && ValidCheck.isNumberMax("5", 5));
		assertFalse(ValidCheck.isNumberMin("4", 5) || ValidCheck.isNumberMax("6", 5) || ValidCheck.isNumberMin("five", 0));

		// sizes count UTF-8 bytes: two Hangul syllables are 6
		String hangul = "\uD55C\uAE00";
		assertTrue(ValidCheck.isStringSize(hangul, 6, 6) && ValidCheck.isStringMin("abc", 3) && ValidCheck.isStringMax(hangul, 6));
		assertFalse(ValidCheck.isStringSize(hangul, 1, 5) || ValidCheck.isStringMin("\uD55C", 4) || ValidCheck.isStringMax("abc", 2));

		// A null entry in the range is skipped; a null value and an empty range both fail.
		String[] range = { "a", null, "b" };
		assertTrue(ValidCheck.isRange(range, "b"));
		assertFalse(ValidCheck.isRange(range, "c") || ValidCheck.isRange(range, null) || ValidCheck.isRange(new String[0], "a"));

		// 2024 is a leap year and 2023 is not; a one-digit month fails.
		assertTrue(ValidCheck.isDate("20240229") && ValidCheck.isDate("2024-02-29"));
		assertFalse(ValidCheck.isDate("20230229") || ValidCheck.isDate("2024-2-29") || ValidCheck.isDate(null));
	}
}
