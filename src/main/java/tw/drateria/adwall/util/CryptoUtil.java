package tw.drateria.adwall.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with this project's own keys, as upper-case hex. The one-argument forms use a fixed key, the
 * two-argument forms a key hashed from the given text. Text that cannot be decrypted gives "".
 */
public class CryptoUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String FIXED_KEY = "meteor-offerwall-request-key";

	public static String encrypt(String text) {
		return encrypt(text, FIXED_KEY);
	}

	public static String decrypt(String hex) {
		return decrypt(hex, FIXED_KEY);
	}

	public static String encrypt(String text, String key) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String decrypt(String hex, String key) {
		try {
			byte[] in = new byte[hex.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), UTF8);
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
		return c;
	}
}
