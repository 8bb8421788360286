/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushManager), which no registry
 * serves. startWork binds at once: it broadcasts a bind result (error 0, an app id, and a user id
 * and channel id kept for this install) to the app's receiver, as the push service would.
 * A pushed message reaches the app as the MESSAGE broadcast that FrontiaPushMessageReceiver reads.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	/**
	 * loginType is ignored in this stub and every call reports a successful bind with error 0,
	 * while the SDK uses loginType and can report bind failures.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("push_service", Context.MODE_PRIVATE);
		String userId = sp.getString("user_id", null);
		if (userId == null) {
			userId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("user_id", userId)
					.putString("channel_id", String.valueOf(Math.abs(userId.hashCode())))
					.commit();
		}
		sp.edit().putBoolean("enabled", true).commit();
		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("error_msg", 0);
		intent.putExtra("app_id", apiKey);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", sp.getString("channel_id", ""));
		intent.putExtra("request_id", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	public static boolean isPushEnabled(Context context) {
		return context.getSharedPreferences("push_service", Context.MODE_PRIVATE).getBoolean("enabled", false);
	}

	public static void resumeWork(Context context) {
		context.getSharedPreferences("push_service", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
	}
}
