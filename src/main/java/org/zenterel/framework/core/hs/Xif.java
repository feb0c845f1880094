/*
 * HashMap of flag keys, each stored by add with the value X.
 */
package org.zenterel.framework.core.hs;

import java.util.HashMap;

public class Xif extends HashMap {
	private static final long serialVersionUID = 2249297229217772023L;

	public void add(String key) {
		put(key, "X");
	}

	public void clear() {
		super.clear();
	}
}
