/*
 * Hashes UTF-8 text with MD5. The two-argument form hashes the password followed by the salt, so
 * swapping the arguments gives a different digest.
 */
package com.dranevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为32位小写十六进制。
 */
public class Md5Util {

	public static String encrypt(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02x prints each signed byte as two unsigned hex digits, giving 32 characters in
				// total.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 密码加盐后的摘要
	 */
	public static String encrypt(String password, String salt) {
		return encrypt(password + salt);
	}
}
