package org.zenterel.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * Bearer 토큰 검증<br>
 * 토큰은 어플리케이션 첫번째 키로 HMAC-SHA256 서명되고, profiles 값에 ZenteRelSecurity 가 만든 봉인된
 * 로그인 문자열을 담는다.
 */
public class JwtUtils {

	public static final String CLAIM = "profiles";

	/**
	 * 서명과 만료를 확인하고 profiles 값을 돌려준다. 잘못되거나 만료된 토큰은 ""
	 */
	public static String getTokenVerification(String token, String key) {
		try {
			String profiles = JWT.require(Algorithm.HMAC256(key)).build().verify(token).getClaim(CLAIM).asString();
			return profiles == null ? "" : profiles;
		} catch (Exception e) {
			return "";
		}
	}
}
