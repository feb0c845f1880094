/*
 * String-keyed map that lower-cases keys in set and getString, so those lookups ignore case; raw
 * put and get do not fold keys. getString never returns null, and nullString and equals both build
 * on it.
 */
package org.zenterel.framework.core.hs;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashMap;

import org.zenterel.framework.core.CoreUtils;

public class EData extends HashMap implements Serializable {

	private static final long serialVersionUID = -5964551637592723654L;

	public String getString(String key) {

		String str = null;

		try {

			// A null key, or a first array element that is not a String, throws here; the catch
			// below swallows it and str stays null.
			Object o = super.get(key.toLowerCase());

			if (o != null) {

				Class<?> cl = o.getClass();

				if (cl.isArray()) {

					int len = Array.getLength(o);

					if (len != 0) {
						str = (String) Array.get(o, 0);
					}

				} else {
					str = o.toString();
				}
			}

		} catch (Exception ex) {
			;
		}

		// A missing value becomes an empty string and skips the HTML step. A found value passes
		// through CoreUtils.toHtml only while ApplicationMaster.to_html is set.
		if (str == null) {
			str = "";
		} else if (ApplicationMaster.to_html) {
			str = CoreUtils.toHtml(str);
		}

		return str;
	}

	public void set(String key, String str) {
		super.put(key.toLowerCase(), str);
	}

	/**
	 * True whenever getString yields an empty string: a missing key, an empty array, a stored
	 * empty string, or a failure swallowed in getString.
	 */
	public boolean nullString(String key) {

		String value = this.getString(key);

		if (!"".equals(value)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Overloads rather than overrides Object.equals, and compares against getString's result, so a
	 * null str gives false.
	 */
	public boolean equals(String key, String str) {

		String value = this.getString(key);

		if (value.equals(str)) {
			return true;
		} else {
			return false;
		}
	}

}
