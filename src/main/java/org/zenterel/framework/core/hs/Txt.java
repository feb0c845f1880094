/*
 * Accumulates text: a and append add it as is, an adds a trailing newline, and clear empties the
 * buffer for reuse.
 */
package org.zenterel.framework.core.hs;

public class Txt {
	StringBuilder text = new StringBuilder();

	public void a(String str) {
		this.text.append(str);
	}

	public void an(String str) {
		this.text.append(str + "\n");
	}

	public void append(String str) {
		this.text.append(str);
	}

	public String toString() {
		return this.text.toString();
	}

	public void clear() throws Exception {
		this.text.delete(0, this.text.capacity());
	}
}
