package org.zenterel.framework.core.hs;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zenterel.framework.core.CoreUtils;

/**
 * 암호화 보조 함수<br>
 * JSSL : 클라이언트는 세션의 RSA 공개키로 AES 키(16진수 문자열)를 RSA/ECB/PKCS1Padding 으로 암호화하여
 * 16진수로 jssl_id 에 보내고, 값은 그 AES 키로 AES/CBC/PKCS5Padding 암호화하여 IV(16바이트) + 암호문을
 * 16진수로 jssl_value 에 보낸다.
 */
public class CipherUtils {

	/**
	 * radix 진수의 숫자열을 바이트마다 같은 자리수로 읽는다 : toBytes("0aff", 16) -> {0x0a, 0xff}
	 */
	public static byte[] toBytes(String digits, int radix) {
		int per = Integer.toString(255, radix).length();
		byte[] bytes = new byte[digits.length() / per];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(i * per, i * per + per), radix);
		}
		return bytes;
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static byte[] toBytesFromHexString(String hex) {
		return toBytes(hex, 16);
	}

	public static String byteToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String getTime(String pattern) {
		return CoreUtils.getTime(pattern);
	}

	/**
	 * @param privateKey PKCS#8 개인키 (16진수)
	 * @param cipherText RSA/ECB/PKCS1Padding 암호문 (16진수)
	 * @return 평문, 풀 수 없으면 ""
	 */
	public static String getRsaDecrypt(String privateKey, String cipherText) throws Exception {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(toBytesFromHexString(privateKey)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return byteToString(cipher.doFinal(toBytesFromHexString(cipherText)));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @param key AES 키 (16진수 32, 48, 64자)
	 * @param cipherText IV(16바이트) + AES/CBC/PKCS5Padding 암호문 (16진수)
	 * @return 평문, 풀 수 없으면 ""
	 */
	public static String getAesDecrypt(String key, String cipherText) throws Exception {
		try {
			byte[] bytes = toBytesFromHexString(cipherText);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(toBytesFromHexString(key), "AES"), new IvParameterSpec(Arrays.copyOfRange(bytes, 0, 16)));
			return byteToString(cipher.doFinal(bytes, 16, bytes.length - 16));
		} catch (Exception e) {
			return "";
		}
	}
}
