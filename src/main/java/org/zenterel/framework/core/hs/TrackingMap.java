/*
 * Writes a tracking event through MeteorManager only when ApplicationMaster has tracking and redis
 * switched on and the current thread name carries the framework worker prefix. The notes go
 * through CoreUtils.toByteUtf8String with limits of 1000, 4000 and 4000, and every exception is
 * swallowed so that capture never disturbs the caller.
 */
package org.zenterel.framework.core.hs;

import java.util.HashMap;

import org.zenterel.framework.core.CoreUtils;

public class TrackingMap {
	public static boolean show_block = false;
	public static HashMap hidden_url = null;

	public static void capture(String type_main, String type_sub,
			String note1, String note2, String note3) {
		capture(type_main, type_sub, note1, note2, note3, null);
	}

	public static void capture(String type_main, String type_sub,
			String note1, String note2, String note3,
			String request_url) {
		try {
			if ((ApplicationMaster.is_tracking) && (ApplicationMaster.is_redis)) {
				String threadname = Thread.currentThread().getName();

				if (threadname.startsWith("ZENTEREL-")) {
					boolean hidden = false;
					boolean write = false;

					if ("S".equals(type_sub)) {
						if ((type_main.equals("S")) || (type_main.equals("Q"))) {
							// For sub-type S with main type S or Q, a URL mapped to X in
							// hidden_url is written as hidden. A URL with the console fragment
							// renames the thread instead, so later captures on that thread are
							// dropped too. Any other URL is written.
							if ((request_url != null) && (hidden_url != null)
									&& (hidden_url.get(request_url) != null)
									&& ("X".equals(hidden_url.get(request_url).toString()))) {
								write = true;
								hidden = true;
							}
							else if ((request_url != null) && (request_url == null || (request_url.contains("jstarkconsole")))) {
								Thread.currentThread().setName("ZENTEREL FRAMEWORK THREAD");
							} else {
								write = true;
							}
						} else {
							write = true;
						}
					} else {
						write = true;
					}

					if (write) {
						MeteorManager mm = MeteorManager.getInstance();
						mm.setTrackingData(CoreUtils.getTime(), 
								System.nanoTime(), 
								type_main, 
								type_sub, 
								CoreUtils.toByteUtf8String(note1, 1000),
								CoreUtils.toByteUtf8String(note2, 4000),
								CoreUtils.toByteUtf8String(note3, 4000), hidden);
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
