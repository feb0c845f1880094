/*
 * Static helpers keep transfer progress beans in one shared concurrent map keyed by session id,
 * with put, get and remove wrappers, and turn sizes and millisecond start times into display
 * strings for rate, percent, elapsed time and estimated time.
 */
package org.zenterel.framework.core.hs;

import java.util.concurrent.ConcurrentHashMap;

public class FileInfoUtils {

	public static ConcurrentHashMap file_io_table = new ConcurrentHashMap();

	public static void set(String session_id, FileInfoBean ufclass) {

		file_io_table.put(session_id, ufclass);

	}

	public static FileInfoBean get(String session_id) {

		return (FileInfoBean) file_io_table.get(session_id);

	}

	public static void removeInfo(String session_id) {

		file_io_table.remove(session_id);

	}

	public static String getRate(long starttime, long currSize) {

		long time = System.currentTimeMillis() - starttime;
		if (time != 0) {
			// Bytes per second from elapsed milliseconds: 2,097,152 bytes over 2000 ms gives
			// 1,048,576, shown as "1.00 MB/s".
			long uprate = currSize * 1000 / time;
			return convertFileSize(uprate) + "/s";
		} else {
			return "n/a";
		}

	}

	public static int getPercent(long totalSize, long currSize) {

		if (totalSize == 0)
			return 0;

		// Integer percent, truncated: 50 of 200 gives 25.
		return (int) ((currSize * 100) / totalSize);

	}

	public static String getTimeElapsed(long starttime) {

		long time = (System.currentTimeMillis() - starttime) / 1000;

		// Formats whole seconds as minutes with a two-digit second part from one minute up: 125 s
		// gives "2:05m"; below that, 7 s gives "07s".
		if ((time - 60) >= 0) {
			if ((time % 60) >= 10)
				return (time / 60) + ":" + (time % 60) + "m";
			else
				return (time / 60) + ":0" + (time % 60) + "m";
		} else {
			if (time < 10)
				return "0" + time + "s";
			else
				return time + "s";
		}

	}

	public static String getTimeEstimated(long totalSize, long starttime,
			long currSize) {

		long time = 0;

		if (currSize == 0)
			return "n/a";

		time = System.currentTimeMillis() - starttime;

		// Projects the full transfer duration, not the time left: 250 of 1000 bytes after 10,000
		// ms gives 40,000 ms, shown as "40s".
		time = totalSize * time / currSize;

		time = time / 1000;

		if ((time - 60) >= 0) {
			if ((time % 60) >= 10)
				return (time / 60) + ":" + (time % 60) + "m";
			else
				return (time / 60) + ":0" + (time % 60) + "m";
		} else {
			if (time < 10)
				return "0" + time + "s";
			else
				return time + "s";
		}

	}

	public static String convertFileSize(long size) {

		String aftercomma = "";
		long divisor = 1;
		String unit = "bytes";

		if (size >= 1024 * 1024 * 1024) {
			divisor = 1024 * 1024 * 1024;
			unit = "GB";
		} else if (size >= 1024 * 1024) {

			divisor = 1024 * 1024;
			unit = "MB";
		} else if (size >= 1024) {

			divisor = 1024;
			unit = "KB";
		}

		// Sizes under 1024 print as whole bytes with no decimal part.
		if (divisor == 1) {
			return (size / divisor) + " " + unit;

		}

		// Two truncated hundredths: 1536 bytes gives 50, so "1.50 KB"; 1034 bytes gives 0, padded
		// to "1.00 KB".
		aftercomma = 100 * (size % divisor) / divisor + "";

		if (aftercomma.length() == 1) {
			aftercomma = "0" + aftercomma;
		}

		return (size / divisor) + "." + aftercomma + " " + unit;
	}

}
