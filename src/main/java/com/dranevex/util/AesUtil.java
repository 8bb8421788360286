/*
 * Builds a fresh Cipher on every call from the key string. SHA-256 of its UTF-8 bytes gives 32
 * bytes: the first 16 are the AES-128 key and the last 16 the IV. encrypt wraps any failure in
 * IllegalStateException, while decrypt reports any failure as null.
 */
package com.dranevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding加解密，密文为Base64文本。密钥和IV取自key的SHA-256摘要的前后两半。
 * 请求参数data、非明文的响应与推送内容都用它。
 */
public class AesUtil {

	public static String encrypt(String text, String key) {
		try {
			return Base64.getEncoder().encodeToString(
					cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 解密失败时返回null
	 */
	public static String decrypt(String text, String key) {
		try {
			// The MIME decoder skips line breaks inside the Base64 text. Bad Base64, a wrong key
			// and bad padding all end in null.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 推送内容带版本号（"A1"），各版本目前用同一种加密方式。
	 */
	public static String decrypt(String text, String key, String version) {
		// version is not used, so every value decrypts the same way.
		return decrypt(text, key);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
		return cipher;
	}
}
