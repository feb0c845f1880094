/*
 * Builds string keys from an upper-cased prefix, a base-36 time part, a per-day counter joined
 * with the first four characters of the application uid, random characters from a 36-character
 * alphabet, and a checksum character. getUniqueNumber supplies the counter; it reserves blocks of
 * step numbers in a "date#number" text file so that a restart resumes above any number already
 * handed out that day.
 */
package org.zenterel.framework.core;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.zenterel.framework.core.hs.ApplicationMaster;

public class JKey {
	/**
	 * Size of each block of counter values reserved in the file ahead of use.
	 */
	private static int step = 5000;
	private static long nowseq = 0;
	private static String nowdate = "";
	private static AtomicLong sequence;
	private static String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	private static String path = null;

	public static String getSequence(String prefix) throws Exception {
		String filedate = CoreUtils.getTime("yyyyMMddHHmmss");
		prefix = prefix.toUpperCase()
				+ CoreUtils.fillstr(CoreUtils.encode36(CoreUtils.toLong(filedate)), 9, "0").substring(0, 9);
		// Each random index lies in 0 to 35, so it selects exactly one character of base.
		int i_keycode1 = (int) (Math.random() * 36.0D);
		String v_keycode1 = base.substring(i_keycode1, i_keycode1 + 1);
		int i_keycode2 = (int) (Math.random() * 36.0D);
		String v_keycode2 = base.substring(i_keycode2, i_keycode2 + 1);
		int i_keycode3 = (int) (Math.random() * 36.0D);
		String v_keycode3 = base.substring(i_keycode3, i_keycode3 + 1);
		// The counter and the uid's first four characters are joined as text, read as one number
		// and encoded by encode26, then filled by fillstr to a width of 13 with "A".
		String v_keycode0 = CoreUtils.fillstr(
				CoreUtils.encode26(CoreUtils
						.toLong(CoreUtils.toString(getUniqueNumber(filedate.substring(0, 8)))
								+ ApplicationMaster.getUid().substring(0, 4))),
				13, "A");
		int keyvalue = 0;
		String v_keycode = prefix + v_keycode0 + v_keycode1 + v_keycode2 + v_keycode3;
		for (int k = 0; k < v_keycode.length(); k++) {
			keyvalue += v_keycode.charAt(k);
		}
		// Checksum over the chars of the key without it: a char sum of 1000 gives 1000 % 36 = 28,
		// which picks "3" from base.
		int i_keycode4 = keyvalue % 36;
		String v_keycode4 = base.substring(i_keycode4, i_keycode4 + 1);
		// The checksum character goes between the second and third random characters.
		v_keycode = prefix + v_keycode0 + v_keycode1 + v_keycode2 + v_keycode4 + v_keycode3;

		return v_keycode;
	}

	/**
	 * A shorter variant: a day-level time part of 5 characters, a counter part built with encode36
	 * and filled to 11, and one random character placed after the checksum.
	 */
	public static String getShortSequence(String prefix) throws Exception {
		String filedate = CoreUtils.getTime("yyyyMMdd");
		prefix = prefix.toUpperCase()
				+ CoreUtils.fillstr(CoreUtils.encode36(CoreUtils.toLong(filedate)), 5, "0").substring(0, 5);
		int i_keycode3 = (int) (Math.random() * 36.0D);
		String v_keycode3 = base.substring(i_keycode3, i_keycode3 + 1);
		String v_keycode0 = CoreUtils.fillstr(
				CoreUtils.encode36(CoreUtils.toLong(CoreUtils.toString(getUniqueNumber(filedate.substring(0, 8)))))
						+ CoreUtils.fillstr(
								CoreUtils.encode36(CoreUtils.toLong(ApplicationMaster.getUid().substring(0, 4))), 3, "0"),
				11, "0");
		int keyvalue = 0;
		String v_keycode = prefix + v_keycode0 + v_keycode3;
		for (int k = 0; k < v_keycode.length(); k++) {
			keyvalue += v_keycode.charAt(k);
		}
		int i_keycode4 = keyvalue % 36;
		String v_keycode4 = base.substring(i_keycode4, i_keycode4 + 1);
		v_keycode = prefix + v_keycode0 + v_keycode4 + v_keycode3;

		return v_keycode;
	}

	/**
	 * Synchronized so that concurrent keys never share a counter value. The first call, and the
	 * first call on a new date, reload state from the file and reserve the next block.
	 */
	private synchronized static long getUniqueNumber(String filedate) throws Exception {
		if ((filedate.equals(nowdate)) && (sequence != null)) {
			// With step 5000, returning 15000 makes the next call write 20000 to the file before
			// it returns 15001.
			if (nowseq % step == 0L) {
				long fileseq = nowseq + step;
				CoreUtils.setTextFile(path, filedate + "#" + CoreUtils.toString(fileseq));
			}
		} else {
			if (path == null) {
				path = ApplicationMaster.getZenteRelHome() + File.separator + ApplicationMaster.getZenteRelName() + File.separator
						+ "WEB-INF" + File.separator + "config" + File.separator + "sun" + File.separator + "zenterel_sequence.jsk";
			}
			long fileseq = 0L;
			File file = new File(path);
			String[] arr;
			if (file.exists()) {
				String str = CoreUtils.getTextFile(path);
				if ((str != null) && (!"".equals(str))) {
					str = str.trim();
					arr = str.split("#");
					nowdate = arr[0];
					fileseq = CoreUtils.toLong(arr[1]);
					if (fileseq > Long.MAX_VALUE) {
						fileseq = 0L;
					}
				}
			}
			// If the stored date is not today's, or the file is missing or empty, counting starts
			// again from 0.
			if (!filedate.equals(nowdate)) {
				fileseq = 0L;
				nowdate = filedate;
			}
			nowseq = fileseq;
			// If the file holds today's date with 10000, counting resumes at 10000, 15000 is
			// written as the reservation, and the first value returned is 10001.
			fileseq += step;
			CoreUtils.setTextFile(path, filedate + "#" + CoreUtils.toString(fileseq));
			sequence = new AtomicLong(nowseq);
		}
		nowseq = sequence.incrementAndGet();
		// Past twelve nines the counter wraps to 0, and the file is rewritten with that value.
		if (nowseq > 999999999999L) {
			nowseq = 0L;
			sequence = new AtomicLong(nowseq);
			CoreUtils.setTextFile(path, filedate + "#" + CoreUtils.toString(nowseq));
		}
		return nowseq;
	}
}
