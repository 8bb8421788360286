/*
 * Stores one JSON object per tag in the settlement_details cache directory, with each file named
 * by the tag's MD5. Reading and writing go through JsonObjectHelper, and entries have no expiry.
 */
package com.dranevex.cpmerchant.cache;

import android.content.Context;

import com.dranevex.util.Md5Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 文件缓存：每个tag一个文件，存放在应用的缓存目录下。
 */
public class FileCache {

	private final File dir;

	public FileCache(Context context) {
		dir = new File(context.getCacheDir(), "settlement_details");
		dir.mkdirs();
	}

	private File file(String tag) {
		return new File(dir, Md5Util.encrypt(tag));
	}

	/**
	 * 没有该tag的文件时返回null
	 */
	public JSONObject get(String tag) {
		File file = file(tag);
		return file.exists() ? JsonObjectHelper.loadJSONObject(file) : null;
	}

	public void put(String tag, JSONObject jsonObj) {
		JsonObjectHelper.saveJSONObject(file(tag), jsonObj);
	}
}
