/*
 * Calls the echo action with SERVER.jssl on. It fetches the session's RSA modulus, then encrypts a
 * random AES key with it as jssl_id. The fields are AES-CBC encrypted into jssl_value as hex IV
 * followed by hex ciphertext. Plain fields sent next to them are replaced by the decrypted ones.
 * Posts without the pair, or whose contents do not open or lack the prefix, reach the action
 * blanked. The ignored action class gets its plain post unchanged.
 */
package org.zenterel.framework.web;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zenterel.framework.WebApp;
import org.zenterel.framework.core.hs.CipherUtils;

/**
 * With SERVER.jssl on, a browser that encrypts its fields with the session's public part reaches the
 * action with plain fields; a post without them is blanked; an ignored action class is not touched.
 */
public class JsslTest {

	private static final SecureRandom RANDOM = new SecureRandom();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.config("SERVER.jssl", "true");
		// Class names separated by semicolons; posts to JsslIgnoredAction pass through untouched.
		WebApp.config("SERVER.jssl_ignore", "OtherAction;JsslIgnoredAction");
		WebApp.start();
	}

	@Test
	public void encryptedPostReachesTheActionAsPlainFields() throws Exception {
		try (CloseableHttpClient b = WebApp.browser()) {
			// The hex modulus of the session's RSA key; the public exponent is taken as 65537.
			String modulus = WebApp.get(b, "/t5/jssl_key.do").body.trim();
			String aes = CipherUtils.toHexString(bytes(16));
			String id = CipherUtils.toHexString(rsa(modulus, aes));
			// Fields follow the ZENTEREL::: prefix as name<→>value pairs joined by <←>. A repeated
			// tag gives an array, and the plain name Mallory and tag z are dropped.
			assertEquals("name=에이다;tag=[x, y]", echo(b, id, aes, "ZENTEREL:::name<→>에이다<←>tag<→>x<←>tag<→>y"));
			// With no tag among the encrypted fields, tag comes back empty even though a plain tag
			// was posted.
			assertEquals("name=Bob;tag=[]", echo(b, id, aes, "ZENTEREL:::name<→>Bob<←>note<→>"));
			// without jssl_id and jssl_value, with a value that is not marked or a key that does not open: blanked
			assertEquals("name=;tag=[]", WebApp.post(b, "/t5/echo.do", "name", "Eve", "tag", "z").body.trim());
			assertEquals("name=;tag=[]", echo(b, id, aes, "name<→>Eve"));
			// An id that does not decrypt to the session's key blanks the fields.
			assertEquals("name=;tag=[]", echo(b, "00ff", aes, "ZENTEREL:::name<→>Eve"));
			assertEquals("name=Bob", WebApp.post(b, "/t5/plain.do", "name", "Bob").body.trim());
		}
	}

	private static String echo(CloseableHttpClient b, String id, String aes, String fields) throws Exception {
		byte[] iv = bytes(16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CipherUtils.toBytesFromHexString(aes), "AES"), new IvParameterSpec(iv));
		// A fresh IV for each call, sent in front of the ciphertext so the receiver can decrypt.
		String value = CipherUtils.toHexString(iv) + CipherUtils.toHexString(cipher.doFinal(fields.getBytes(StandardCharsets.UTF_8)));
		return WebApp.post(b, "/t5/echo.do", "jssl_id", id, "jssl_value", value, "name", "Mallory", "tag", "z").body.trim();
	}

	private static byte[] rsa(String modulus, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(modulus, 16), BigInteger.valueOf(65537))));
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
