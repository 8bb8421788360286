/*
 * Two-level cache for settlement lists keyed by a tag: reads try MemoryCache first and fall back
 * to FileCache, copying a file hit into memory, while saves write to both. Both caches are static
 * and each constructor replaces them, so all instances use the caches of the most recently built
 * one.
 */
package com.dranevex.cpmerchant.cache;

import android.content.Context;

import org.json.JSONObject;

/**
 * 对结算清单进行缓存
 */
public class SettlementDetailsCache {
	private static MemoryCache memoryCache;
	private static FileCache fileCache;

	public SettlementDetailsCache(Context context) {
		memoryCache = new MemoryCache();
		fileCache = new FileCache(context);
	}

	/**
	 * 优先从内存缓存中获取，没有命中则尝试从文件缓存中获取
	 * 
	 * @param tag
	 */
	public JSONObject getFromCache(String tag) {
		// 优先从内存缓存中获取
		JSONObject jsonObj = memoryCache.get(tag);
		// On a memory miss, a file hit is copied into memory so the next lookup for that tag skips
		// the file read.
		if (jsonObj == null) {
			// 内存缓存中没有则尝试从文件缓存中获取
			jsonObj = fileCache.get(tag);
			if (jsonObj != null) {
				// 将文件缓存保存到内存缓存
				memoryCache.put(tag, jsonObj);
			}
		}
		return jsonObj;
	}

	/**
	 * 将数据保存到内存和文件
	 * 
	 * @param tag
	 * @param jsonObj
	 */
	public void saveToCache(String tag, JSONObject jsonObj) {
		memoryCache.put(tag, jsonObj);
		fileCache.put(tag, jsonObj);
	}

	/**
	 * 清空内存缓存
	 */
	public void clearMemoryCache() {
		// Only the memory level is emptied; file entries remain, and getFromCache reloads them on
		// demand.
		memoryCache.clear();
	}
}
