package zenterel.framework;

import org.zenterel.framework.core.JLog;

/**
 * 웹 어플리케이션 시작 작업 : 어노테이션을 읽은 뒤, 스케줄러 전에 한번 불린다.
 */
public class ZenteRelInit {

	public static void init() {
		JLog.sys("ZENTEREL APPLICATION INIT");
	}
}
