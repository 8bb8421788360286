/*
 * Reads the id from the device preferences and stores a new random UUID only when none is there,
 * so later calls return the same string until the app's data is cleared.
 */
package com.dranevex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 本次安装的设备标识：首次生成后保存，之后一直不变。
 */
public class UniqueDeviceIDFactory {

	public static String getUniqueDeviceID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String id = sp.getString("device_guid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("device_guid", id).commit();
		}
		return id;
	}
}
