/*
 * Static helpers. The login state and the push-bind, logo and QR-code flags are read from the
 * cp_merchant preferences, with empty or false as defaults. The input checks return false for null
 * instead of throwing. Dates are formatted in the device's default time zone.
 */
package com.dranevex.cpmerchant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具：登录与本地标志位、网络状态、Toast、版本比较、时间格式和输入校验。
 * 标志位与商户信息同在cp_merchant中。
 */
public class Util {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("cp_merchant", Context.MODE_PRIVATE);
	}

	/**
	 * commit writes to disk before returning, so a later read sees the new flag even after a
	 * restart.
	 */
	private static void putFlag(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * 保存了商户token即为已登录
	 */
	public static boolean isLogin(Context context) {
		// A missing key and an empty token both count as logged out.
		return !TextUtils.isEmpty(prefs(context).getString("merchant_token", ""));
	}

	public static void logoutMerchant(Context context) {
		// Delegates the clearing to SharedPrefsUtil.
		SharedPrefsUtil.logoutMerchant(context);
	}

	public static boolean hasBind(Context context) {
		return prefs(context).getBoolean("push_bind", false);
	}

	public static void setBind(Context context, boolean bind) {
		putFlag(context, "push_bind", bind);
	}

	public static boolean hasMerchantLogo(Context context) {
		return prefs(context).getBoolean("merchant_logo", false);
	}

	public static void setMerchantLogoFlag(Context context, boolean flag) {
		putFlag(context, "merchant_logo", flag);
	}

	public static boolean hasTwoDimentionCode(Context context) {
		return prefs(context).getBoolean("two_dimention_code", false);
	}

	public static void setTwoDimentionCodeFlag(Context context, boolean flag) {
		putFlag(context, "two_dimention_code", flag);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo can return null when there is no Wi-Fi network, and that counts as not
		// connected.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static Toast createToast(Context context, String text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static void showToast(Context context, String text, int duration) {
		createToast(context, text, duration).show();
	}

	/**
	 * 按点分的数字逐段比较，v1新于v2时大于0，相同为0，旧于v2时小于0。缺少的段按0算。
	 */
	public static int compareVersions(String v1, String v2) {
		// Example: 1.10 against 1.9 compares 10 with 9 and returns 1; 1.2 against 1.2.0 pads the
		// missing part with 0 and returns 0. Neither argument may be null.
		String[] a = v1.trim().split("\\.");
		String[] b = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseInt(a[i]) : 0;
			int y = i < b.length ? parseInt(b[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * Parts that are not numbers count as 0, so 1.2b against 1.0 returns 0.
	 */
	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String format(String pattern, long time) {
		// Makes a new formatter on every call, because a SimpleDateFormat instance keeps internal
		// state and must not be shared across threads.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/**
	 * 今天的日期，yyyy-MM-dd
	 */
	public static String getFormatCurrentTime() {
		return getFormatTimeYMD(System.currentTimeMillis());
	}

	public static String getFormatTimeHMS(long time) {
		return format("HH:mm:ss", time);
	}

	public static String getFormatTimeMD(long time) {
		return format("MM-dd", time);
	}

	public static String getFormatTimeYMD(long time) {
		return format("yyyy-MM-dd", time);
	}

	/**
	 * 138****8000
	 */
	public static String getMaskedPhoneNum(String phone) {
		// null, or text shorter than 11 characters, comes back unchanged.
		if (phone == null || phone.length() < 11) {
			return phone;
		}
		// Replaces the characters at indexes 3 to 6; longer input keeps its whole tail, so a
		// 12-character string leaves 5 characters visible at the end.
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	public static void setUserAgent(WebView webView) {
		String ua = webView.getSettings().getUserAgentString();
		// Each call appends the suffix again, so call it once per WebView. Config.version_name
		// should be set first, or the suffix ends in null.
		webView.getSettings().setUserAgentString(ua + " cpmerchant/" + Config.version_name);
	}

	/**
	 * 11位手机号，1开头，第二位3-9
	 */
	public static boolean verifyPhone(String phone) {
		return phone != null && phone.matches("1[3-9][0-9]{9}");
	}

	public static boolean verifySixNum(String text) {
		return text != null && text.matches("[0-9]{6}");
	}

	public static boolean verifyFourNum(String text) {
		return text != null && text.matches("[0-9]{4}");
	}

	public static boolean verifyNotNullString(String text) {
		// Text made only of whitespace counts as empty.
		return text != null && text.trim().length() > 0;
	}

	/**
	 * 登录密码：6到20位，不含空白
	 */
	public static boolean verifyPassword(String password) {
		// \S rules out spaces, tabs and newlines anywhere, so a six-character password containing
		// a space fails.
		return password != null && password.matches("\\S{6,20}");
	}
}
