/*
 * Keeps the IP of GlobalApplication.host resolvable without a new lookup by reading and writing
 * the internal InetAddress.addressCache through reflection. setDNSCache first takes an address
 * string stored in GlobalApplication.aCache; otherwise it takes what the in-memory cache already
 * holds and stores that first address. It then puts the array back into addressCache and moves
 * that entry's expiryNanos one hour ahead. isDNSCache and getHostInetAddress only read the
 * in-memory cache. Reflective failures are caught and logged, so callers get false or null instead
 * of an exception.
 */
package com.dranevex.cpmerchant.util;

import android.text.TextUtils;
import android.util.Log;

import com.dranevex.cpmerchant.GlobalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * 设置ip缓存到内存里
 *
 */
public class DNSCache {
	/**
	 * Key under which the dotted IP string is kept in aCache.
	 */
	private static final String DNS_KEY = "host_ip_address";

	/**
	 * True only when the in-memory cache returns an address array for the host; a missing entry, a
	 * String entry or an exception gives false.
	 */
	public static boolean isDNSCache() {
		boolean isDNSCache = false;
		try {
			InetAddress[] inetAddresses = getHostInetAddress();
			if (inetAddresses != null) {
				isDNSCache = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CPNET", "" + e.getMessage());
		}
		return isDNSCache;
	}

	private static String bytes2string(byte[] b) {
		StringBuilder stringBuilder = new StringBuilder();
		int byteValue = 0;
		for (int i = 0; i < b.length; i++) {
			byteValue = (b[i] >= 0 ? b[i] : b[i] + 256);
			stringBuilder.append(byteValue).append(".");
		}
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.toString();
	}

	/**
	 * Reverses bytes2string by parsing each dot-separated part and folding it into a signed byte,
	 * e.g. "200" becomes -56. A non-numeric part throws NumberFormatException, which setDNSCache
	 * catches.
	 */
	private static byte[] string2bytes(String ip) {
		String[] all = ip.split("\\.");
		byte[] bytes = new byte[all.length];
		Integer integer = null;
		for (int i = 0; i < all.length; i++) {
			integer = Integer.valueOf(all[i]);
			bytes[i] = (byte) (integer > 128 ? integer - 256 : integer);
		}
		return bytes;
	}

	public static boolean setDNSCache() {
		boolean isSuccess = false;
		try {

			InetAddress[] inetAddresses = null;

			// A stored address wins over the in-memory one, so a new process can skip the lookup.
			String dnsAddress = GlobalApplication.aCache.getAsString(DNS_KEY);
			if (!TextUtils.isEmpty(dnsAddress)) {
				// 从缓存中取
				InetAddress inetAddress = InetAddress.getByAddress(
						GlobalApplication.host, string2bytes(dnsAddress));
				inetAddresses = new InetAddress[] { inetAddress };
				Log.d("CPNET", "init address from share cache");
			}

			// Runs only when aCache had nothing, and only the first address is saved.
			if (inetAddresses == null) {
				/* 从内存缓存中取 */
				inetAddresses = getHostInetAddress();
				if (inetAddresses != null && inetAddresses.length > 0) {
					// 保存到aCache中
					GlobalApplication.aCache.put(DNS_KEY,
							bytes2string(inetAddresses[0].getAddress()),
							86400000);
					Log.d("CPNET", "save ip address to share cache");
				}
			}

			if (inetAddresses != null) {
				// 通过反射把地址写入InetAddress.addressCache
				Field cacheField = InetAddress.class
						.getDeclaredField("addressCache");
				cacheField.setAccessible(true);
				Object addressCache = cacheField.get(null);
				// The put method is looked up with the array's own class, so the array can be
				// passed as is.
				Method putMethod = addressCache.getClass().getDeclaredMethod(
						"put", String.class, inetAddresses.getClass());
				putMethod.setAccessible(true);
				putMethod.invoke(addressCache, GlobalApplication.host,
						inetAddresses);

				// The entry just put is reached through the wrapper's inner cache, and each
				// declared method named get is tried with the host as argument.
				cacheField = addressCache.getClass().getDeclaredField("cache");
				cacheField.setAccessible(true);
				Object cache = cacheField.get(addressCache);
				Method[] methods = cache.getClass().getDeclaredMethods();
				for (Method method : methods) {
					if (method.getName().equals("get")) {
						method.setAccessible(true);
						Object cacheEntry = method.invoke(cache,
								GlobalApplication.host);
						if (cacheEntry != null) {
							// 更新expiryNanos时间，延长一小时
							Log.d("CPNET", cacheEntry.getClass() + " ");
							cacheField = cacheEntry.getClass()
									.getDeclaredField("expiryNanos");
							cacheField.setAccessible(true);
							// The new expiry is now plus 3600000000000 ns, which is one hour.
							cacheField.setLong(
									cacheEntry,
									System.nanoTime()
											+ 3600000000000L);
							Log.d("CPNET", "update expiryNanos");
						}
					}
				}
				Log.d("CPNET", "set dns cache");
				// Success means an array was written, even if no entry was found whose expiry
				// could be updated.
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CPNET", "" + e.getMessage());
		}
		return isSuccess;
	}

	/**
	 * 获取GlobalApplication.host的IP地址
	 */
	public static InetAddress[] getHostInetAddress() {
		InetAddress[] inetAddresses = null;
		try {
			Log.d("CPNET", "try to get host inet address");
			// 反射获取addressCache属性
			Field addressCacheField = InetAddress.class
					.getDeclaredField("addressCache");
			addressCacheField.setAccessible(true);

			// 获得get()方法并执行，cache中的key为主机名
			Object addressCache = addressCacheField.get(null);
			// An InetAddress[] result is a resolved entry; a String result is logged as an error
			// and gives null.
			Method method = addressCache.getClass().getDeclaredMethod("get",
					String.class);
			method.setAccessible(true);
			Object obj = method.invoke(addressCache, GlobalApplication.host);

			if (obj != null) {
				if (obj instanceof String) {
					Log.d("CPNET", "error dns address yet!!!");
				} else {
					Log.d("CPNET", "find the host ip address");
					inetAddresses = (InetAddress[]) obj;
				}
			} else {
				Log.d("CPNET", "no dns address yet!!!");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CPNET", "" + e.getMessage());
		}
		return inetAddresses;
	}

}
