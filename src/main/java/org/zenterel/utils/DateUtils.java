package org.zenterel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * 현재 시간을 pattern 으로 : getTime("dd") -> "07"
	 */
	public static String getTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
