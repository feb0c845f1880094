/*
 * Builds tracking IDs from the upper-cased prefix, CoreUtils.encode36 of the current timestamp,
 * and a 13-character fillstr-padded encode26 of a per-day counter joined with the
 * ApplicationMaster uid. Three random characters follow, with a check character placed before the
 * last one. getUniqueNumber is synchronized and stores the counter in a file in blocks, so a
 * restart resumes past any number already issued.
 */
package org.zenterel.framework.core.hs;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.zenterel.framework.core.CoreUtils;

public class TrackingSequence {
	/**
	 * Size of the counter block reserved in the file on each write.
	 */
	private static int step = 5000;
	private static long nowseq = 0L;
	private static String nowdate = "";
	private static AtomicLong sequence;
	private static String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	private static String path = null;

	public static String getSequence(String prefix) throws Exception {
		String filedate = CoreUtils.getTime("yyyyMMddHHmmss");
		prefix = prefix.toUpperCase() + CoreUtils.encode36(CoreUtils.toLong(filedate));

		int i_keycode1 = (int) (Math.random() * 36.0D);
		String v_keycode1 = base.substring(i_keycode1, i_keycode1 + 1);

		int i_keycode2 = (int) (Math.random() * 36.0D);
		String v_keycode2 = base.substring(i_keycode2, i_keycode2 + 1);

		int i_keycode3 = (int) (Math.random() * 36.0D);
		String v_keycode3 = base.substring(i_keycode3, i_keycode3 + 1);

		String v_keycode0 = CoreUtils.fillstr(CoreUtils.encode26(CoreUtils.toLong(CoreUtils.toString(getUniqueNumber(filedate.substring(0, 8))) + ApplicationMaster.getUid())), 13, "A");

		int keyvalue = 0;

		String v_keycode = prefix + v_keycode0 + v_keycode1 + v_keycode2 + v_keycode3;

		for (int k = 0; k < v_keycode.length(); k++) {
			keyvalue += v_keycode.charAt(k);
		}

		// check character derived from the sum of all other characters
		int i_keycode4 = keyvalue % 36;
		// A sum of 1000 gives index 28, which picks 3 from base; a sum ignores order, so the check
		// can be recomputed from the finished ID without this character.
		String v_keycode4 = base.substring(i_keycode4, i_keycode4 + 1);

		v_keycode = prefix + v_keycode0 + v_keycode1 + v_keycode2 + v_keycode4 + v_keycode3;

		return v_keycode;
	}

	private static synchronized long getUniqueNumber(String filedate) throws Exception {
		if ((filedate.equals(nowdate)) && (sequence != null)) {
			// The file holds date#ceiling. A new day starts at 0 and stores 5000, and on reaching
			// 5000 it stores 10000, so after a crash at 5500 the reload resumes from 10000.
			if (nowseq % step == 0L) {
				long fileseq = nowseq + step;
				CoreUtils.setTextFile(path, filedate + "#" + CoreUtils.toString(fileseq));
			}
		} else {
			if (path == null) {
				path = ApplicationMaster.getZenteRelHome() + File.separator + ApplicationMaster.getZenteRelName() + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "sun" + File.separator + "zenterel_request.jsk";
			}

			long fileseq = 0L;

			File file = new File(path);

			if (file.exists()) {
				String str = CoreUtils.getTextFile(path);

				if ((str != null) && (!"".equals(str))) {
					str = str.trim();

					String[] arr = str.split("#");
					nowdate = arr[0];

					// The file must hold date#number; a stored earlier day is replaced by filedate
					// and the counter restarts at 0.
					fileseq = CoreUtils.toLong(arr[1]);
				}
			}

			if (!filedate.equals(nowdate)) {
				fileseq = 0L;
				nowdate = filedate;
			}

			nowseq = fileseq;
			fileseq += step;

			CoreUtils.setTextFile(path, filedate + "#" + CoreUtils.toString(fileseq));

			sequence = new AtomicLong(nowseq);
		}

		nowseq = sequence.incrementAndGet();

		if (nowseq > 9000000000000L) {
			nowseq = 0L;
			sequence = new AtomicLong(nowseq);

			CoreUtils.setTextFile(path, filedate + "#" + CoreUtils.toString(nowseq));
		}

		return nowseq;
	}
}
