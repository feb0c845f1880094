/*
 * Encrypts marker-prefixed, separator-joined messages with AES/CBC/PKCS5Padding and returns hex
 * text, and turns such text back into fields. setInit must run first, because getEncrypt and
 * getDecrypt rebuild the key from key1 and the IV from key2 on every call, so both sides need the
 * same pair. The getDecodeCheck variants accept a token only when its first field is the marker,
 * and the timed one also requires a recent timestamp.
 */
package org.zenterel.framework.core.hs;

import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	private String key1;
	private String key2;
	private String sp = "<\u2190/>";

	public void setInit(String key1, String key2) {
		this.key1 = key1;
		this.key2 = key2;
	}

	public String getEncode(String msg) throws Exception {
		String str = "ZENTEREL" + sp + msg;

		return getEncrypt(str);
	}

	public String getEncode(String code, String msg) throws Exception {
		// Yields four fields (marker, code, timestamp, message), which is the layout the timed
		// getDecodeCheck expects.
		String str = "ZENTEREL" + sp + code + sp + CipherUtils.getTime("yyyy-MM-dd HH:mm:ss") + sp + msg;

		return getEncrypt(str);
	}

	protected String getEncrypt(String str) throws Exception {
		Key key = new SecretKeySpec(CipherUtils.toBytes(this.key1, 16), "AES");

		byte[] iv = CipherUtils.toBytes(this.key2, 16);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);

		byte[] plain = str.getBytes("UTF-8");
		byte[] encrypt = cipher.doFinal(plain);

		return CipherUtils.toHexString(encrypt);
	}

	public String[] getDecode(String str) throws Exception {
		String decrypt = getDecrypt(str);

		// split reads sp as a regex whose characters are all literal, so a message that contains
		// sp adds extra fields.
		return decrypt.split(this.sp);
	}

	protected String getDecrypt(String str) throws Exception {
		Key key = new SecretKeySpec(CipherUtils.toBytes(this.key1, 16), "AES");

		byte[] iv = CipherUtils.toBytes(this.key2, 16);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);

		byte[] encrypt = CipherUtils.toBytesFromHexString(str);
		cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

		byte[] decrypt = cipher.doFinal(encrypt);

		return CipherUtils.byteToString(decrypt);
	}

	public boolean getDecodeCheck(String str) throws Exception {
		String[] decodes = getDecode(str);

		if ((decodes) != null && ("ZENTEREL".equals(decodes[0]))) {
			return true;
		}

		return false;
	}

	public boolean getDecodeCheck(String str, int sec) throws Exception {
		try {
			String[] decodes = getDecode(str);

			if ((decodes != null) && (decodes.length == 4) && ("ZENTEREL".equals(decodes[0]))) {
				long now_time = System.currentTimeMillis();

				String old_time = decodes[2];

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

				try {
					cal.setTime(sdf.parse(old_time));
				} catch (ParseException e) {
					throw new Exception("Invalid date format: " + old_time);
				}

				long tempDate = cal.getTimeInMillis();
				sec *= 1000;

				// With sec 30 and a stamp of 12:00:00, now must fall between 11:59:30 and
				// 12:00:30; the stamp is parsed in the default time zone.
				if ((tempDate - sec > now_time) || (now_time > tempDate + sec)) {
					return false;
				}

				return true;
			}
			return false;
		} catch (Exception e) {
		}
		// Bad hex, wrong keys or an unparseable date all end here as false, while the one-argument
		// check lets them propagate.
		return false;
	}
}
