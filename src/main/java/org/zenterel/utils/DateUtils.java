package org.zenterel.utils;

import org.zenterel.framework.core.CoreUtils;

public class DateUtils {

	/**
	 * 현재 시간을 pattern 으로 : getTime("dd") -> "07"
	 */
	public static String getTime(String pattern) {
		return CoreUtils.getTime(pattern);
	}
}
