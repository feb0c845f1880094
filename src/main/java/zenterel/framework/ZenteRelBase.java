package zenterel.framework;

import java.io.File;

/**
 * 웹 어플리케이션 기본 설정<br>
 * 프레임워크는 getBasePath() 의 마지막 /classes 앞을 WEB-INF 로 보고 설정 파일을 찾는다.
 */
public class ZenteRelBase {

	/**
	 * 설정 파일이 바뀌면 다시 읽는다
	 */
	public static boolean properties_auto_reload = false;

	/**
	 * 켜져 있으면 모든 요청을 emergency_path 로 보낸다
	 */
	public static boolean emergency_mode = false;

	public static String emergency_path = "/WEB-INF/jsp/zenterel_emergency.jsp";

	/**
	 * 주소를 찾지 못하면 15초마다 어노테이션을 다시 읽는다
	 */
	public static boolean annotations_development_mode = false;

	/**
	 * 이 클래스가 있는 WEB-INF/classes 의 위치 ( '/' 구분 )
	 */
	public String getBasePath() {
		try {
			return new File(ZenteRelBase.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath().replace(File.separatorChar, '/');
		} catch (Exception e) {
			return "";
		}
	}
}
