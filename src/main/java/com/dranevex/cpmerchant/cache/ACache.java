/*
 * Maps each key to a file named by the key's MD5, so any key string gives a valid file name. put
 * writes the expiry and the value in one write. getAsString splits at the first newline, so values
 * may contain newlines, and any unreadable or malformed file counts as missing.
 */
package com.dranevex.cpmerchant.cache;

import android.content.Context;

import com.dranevex.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 持久的键值缓存。每条数据一个文件，第一行是过期时间（毫秒），其后是内容；
 * 过期的数据读取时删除并返回null。
 */
public class ACache {

	private final File dir;

	public ACache(Context context) {
		dir = new File(context.getCacheDir(), "ACache");
		dir.mkdirs();
	}

	/**
	 * @param saveTime 保存的秒数
	 */
	public void put(String key, String value, int saveTime) {
		// Expiry uses long arithmetic: saveTime 60 at time 1,000,000 gives 1,060,000. Multiplying
		// by 1000L keeps large second counts from overflowing int.
		String text = (System.currentTimeMillis() + saveTime * 1000L) + "\n" + value;
		try {
			Files.write(file(key).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, JSONObject value, int saveTime) {
		put(key, value.toString(), saveTime);
	}

	public String getAsString(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			int newline = text.indexOf('\n');
			// A file with no newline makes substring throw; that is caught below and returned as
			// null.
			if (System.currentTimeMillis() > Long.parseLong(text.substring(0, newline))) {
				file.delete();
				return null;
			}
			return text.substring(newline + 1);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONObject getAsJSONObject(String key) {
		String text = getAsString(key);
		try {
			// Both a missing or expired entry and text that is not a JSON object give null.
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	private File file(String key) {
		return new File(dir, Md5Util.encrypt(key));
	}
}
