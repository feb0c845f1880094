/*
 * Binds one TrackingBean to the current thread; pooled threads keep it until remove is called.
 */
package org.zenterel.framework.core.hs;

public class TrackingThread {
	private static ThreadLocal tracking = new ThreadLocal();

	public static void remove() {
		tracking.remove();
	}

	public static void setTracking(TrackingBean bean) {
		tracking.set(bean);
	}

	public static TrackingBean getTracking() {
		return (TrackingBean) tracking.get();
	}
}
