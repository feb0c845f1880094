/*
 * Static checks on input text: emptiness, a code with a checksum character, numeric form and
 * bounds, size bounds, membership in a list, and calendar dates. Each method returns true or false
 * and keeps no state, and the bound checks use CoreUtils for conversions.
 */
package org.zenterel.framework.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * <p><B>ValidCheck.java</B></p>
 * 자주 사용하는 입력값들의 체크 관련 메소드 제공
 */
public class ValidCheck {

	public static boolean isNull(String str)
	{
		// Only null and "" count as null; a string of spaces does not.
		boolean value = false ;
		if(str == null || "".equals(str))
		{
			value = true ;
		}
		return value ;
	}

	public static boolean isNotNull(String str , boolean space)
	{
		boolean value = false ;
		// With space set to true, only ASCII spaces are removed before the check, so "   " fails
		// but a string holding only a tab passes.
		if(str != null && !"".equals(str) ) {
			if(space) {
				str = str.replace(" ","");
				if(!"".equals(str))
				{
					value = true ;
				}
			}
			else {
				value = true ;
			}
		}
		return value ;
	}
	public static boolean isNotNull(String str)
	{
		return isNotNull(str, false);
	}


	public static boolean isSequence(String seq) {
		boolean sequence = false ;

		if(!ValidCheck.isNull(seq)) {

			// Codes of 14 characters or fewer are rejected outright.
			if (seq.length() > 14) {
				String expected = "";
				String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
				int seqlength = seq.length();
				// the second to last character is the checksum of all the others
				String checksum = seq.substring(seqlength - 2, seqlength - 1);
				// The code without its checksum keeps its final character. Example: in
				// AAAAAAAAAAAAAKA the other 14 characters are all A (65), which sum to 910; 910 %
				// 36 = 10 and base[10] is K, so the code is valid.
				String oriStr = seq.substring(0, seqlength - 2) + seq.substring(seqlength - 1, seqlength);

				int orisum = 0;
				char ch;
				int os = oriStr.length();
				for (int i = 0; i < os; i++) {
					ch = oriStr.charAt(i);
					orisum += ch;
				}
				// 36 is the length of base, so the remainder always indexes one of its characters;
				// char codes are never negative, so the sum cannot be negative either.
				orisum = orisum % 36;
				expected = base.substring(orisum, orisum + 1);
				if (checksum.equals(expected))
					sequence = true;
			} else {
				sequence = false;
			}
		}
		return sequence ;
	}


	public static boolean isNumber(String str) {
		// Accepts an optional leading minus and an optional fraction with digits on both sides:
		// -12.5 passes, while +1, 1. and .5 fail. A null argument throws NullPointerException.
		return str.matches("^-?[0-9]+(\\.[0-9]+)?$");
	}

	public static boolean isNumberSize(String str, long min, long max)
	{
		boolean value = false ;
		if(isNumber(str) ) {
			// The comparison uses the int that CoreUtils.toInt produces, so a fractional input is
			// compared as whatever that conversion returns; both bounds are inclusive.
			int num = CoreUtils.toInt(str);
			if( (num >= min) && (num<=max) ) {
				value = true ;
			}
		}

		return value ;
	}
	public static boolean isNumberMin(String str, long min) {
		boolean value = false ;
		if(isNumber(str) ) {
			int num = CoreUtils.toInt(str);
			if( (num >= min) ) {
				value = true ;
			}
		}

		return value ;
	}
	public static boolean isNumberMax(String str, long max) {
		boolean value = false ;
		if(isNumber(str) ) {
			int num = CoreUtils.toInt(str);
			if( (num <= max) ) {
				value = true ;
			}
		}

		return value ;
	}
	public static boolean isStringSize(String str, long min, long max) throws Exception
	{
		boolean value = false ;
		// Both bounds are inclusive and apply to the size that CoreUtils.toByteUtf8Length reports,
		// not to the char count.
		int size = CoreUtils.toByteUtf8Length(str);

		if( (size >= min) && (size<=max) ) {
			value = true ;
		}
		return value ;
	}

	public static boolean isStringMin(String str, long min) throws Exception
	{
		boolean value = false ;
		int size = CoreUtils.toByteUtf8Length(str);


		if( (size >= min) ) {
			value = true ;
		}
		return value ;
	}

	public static boolean isStringMax(String str, long max) throws Exception
	{
		boolean value = false ;
		int size = CoreUtils.toByteUtf8Length(str);


		if( (size <= max) ) {
			value = true ;
		}
		return value ;
	}

	public static boolean isRange(String[] range, String str)
	{
		boolean value = false ;
		for(int i=0; i < range.length ; i++)
		{
			// Null entries are skipped and a null str never matches; a null array throws
			// NullPointerException.
			if(!value) {
				if(range[i] != null) {
					if(range[i].equals(str))
					{
						value = true ;
						break ;
					}
				}
			}
		}
		return value ;
	}

	public static boolean isDate(String str) {
		boolean value = false;
		try {
			// Eight characters are parsed as yyyyMMdd directly; a ten-character form first has its
			// dashes, slashes, spaces and dots removed.
			if (str != null && (str.trim().length() == 8 || str.trim().length() == 10)) {
				if (str.length() == 10) {
					str = str.replaceAll("-", "");
					str = str.replaceAll("/", "");
					str = str.replaceAll(" ", "");
					str = str.replaceAll("[.]", "");
				}
				Calendar cal = Calendar.getInstance();
				java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				// Non-lenient parsing rejects impossible values, such as month 13 or a day past
				// the end of the month, instead of rolling them over into the next month.
				sdf.setLenient(false);

				cal.setTime(sdf.parse(str));
				value = true;
			}
		} catch(ParseException e) { value=false; }
		return value ;
	}
}
