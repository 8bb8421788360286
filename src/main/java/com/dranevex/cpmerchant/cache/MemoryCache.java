/*
 * Keeps a process-wide map from merchant id to JSONObject. The map is static, so every MemoryCache
 * instance shares the same entries, and clear on any instance empties them all.
 */
package com.dranevex.cpmerchant.cache;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 内存缓存
 */
public class MemoryCache {
	private static final String TAG = "MemoryCache";

	/**
	 * 使用HashMap作为缓存容器
	 */
	private static HashMap<String, JSONObject> cache = new HashMap<String, JSONObject>();

	/**
	 * 从内存缓存中获取数据
	 * 
	 * @param merchantId
	 */
	public JSONObject get(String merchantId) {
		// A null key returns null without a map lookup.
		if (merchantId != null) {
			return cache.get(merchantId);
		}
		return null;
	}

	/**
	 * 将数据保存到内存中
	 * 
	 * @param merchantId
	 * @param jsonObj
	 */
	public void put(String merchantId, JSONObject jsonObj) {
		// Null or empty keys and null values are ignored, so the map never holds a null value.
		if (merchantId != null && !"".equals(merchantId)) {
			if (jsonObj != null) {
				cache.put(merchantId, jsonObj);
				Log.d(TAG, "size of memory cache: " + cache.size());
			}
		}
	}
	/**
	 * 清空所有缓存
	 */
	public void clear(){
		cache.clear();
	}
}
