package com.dranevex.cpmerchant.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.bean.Merchant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 把当前商户的merchant_token写入WebView cookie中的SESS，使H5页面带上登录状态<br>
 * <p>
 * 每次加载H5页面前判断本地merchant的merchant_token是否与cookie中的SESS一致，一致就不设置，不一致就重新设置
 */
public class CookieUtil {

	/**
	 * 已登录且SESS与merchant_token不一致，或未登录但cookie中仍有SESS时，清除所有cookie并重新写入SESS及其他cookie
	 * 
	 * @param url
	 *            页面地址
	 * @param context
	 */
	public static void setCookie(String url, Context context) {
		// createInstance must run before the getInstance().sync() call at the end of this method.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// 本身的cookie
		StringBuilder curCookie = new StringBuilder();
		String originCookie = cookieManager.getCookie(url);
		// Keep the full cookie string, because originCookie is replaced below by the SESS value
		// alone and the other cookies are rebuilt from this copy.
		String preCookie = originCookie;
		Log.d("cp", "pre cookie " + getOtherCookies(originCookie));
		originCookie = getSESSCookie(originCookie);
		Log.d("cp", "pre sess " + (originCookie != null));
		if (Util.isLogin(context)) {
			Merchant merchant = SharedPrefsUtil.getCurrentMerchant(context);
			// SESS与当前商户的merchant_token一致则无需设置
			if (merchant.merchant_token.equals(originCookie)) {
				return;
			}
			// 删除之前的COOKIE
			cookieManager.removeAllCookie();
			// 设置新的COOKIE
			curCookie.append(getCookieValue(context));
			cookieManager.setCookie(url, curCookie.toString());
			// removeAllCookie wiped every cookie, so the non-SESS pairs read earlier are written
			// back, each as its own cookie; after SESS in one string they would be its attributes.
			setOtherCookies(url, preCookie);
			Log.d("cp", "set cookie " + getOtherCookies(preCookie));
		} else {
			// If the user is logged out and no SESS, or only an empty one, is left, there is
			// nothing to clear.
			if(TextUtils.isEmpty(originCookie)){
				return;
			}
			
			// 删除之前的COOKIE
			cookieManager.removeAllCookie();
			// 设置新的COOKIE，未登录时SESS为空
			curCookie.append(getCookieValue(context));
			cookieManager.setCookie(url, curCookie.toString());
			setOtherCookies(url, preCookie);
			Log.d("cp", "set cookie " + getOtherCookies(preCookie));
		}

		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Writes back each non-SESS pair of str as its own cookie for url.
	 */
	private static void setOtherCookies(String url, String str) {
		String others = getOtherCookies(str);
		if (others != null) {
			for (String cookie : others.split(";")) {
				if (cookie.length() > 0) {
					CookieManager.getInstance().setCookie(url, cookie);
				}
			}
		}
	}

	/**
	 * Returns the value of the first SESS pair, e.g. "a=1; SESS=xyz" gives "xyz". Returns null for
	 * empty input or when there is no SESS.
	 */
	private static String getSESSCookie(String str) {
		if (!TextUtils.isEmpty(str)) {
			String[] cookies = str.split(";");
			for (String cookie : cookies) {
				cookie = cookie.trim();
				if (cookie.startsWith("SESS=")) {
					return cookie.substring("SESS=".length());
				}
			}
		}
		return null;
	}

	/**
	 * Keeps every pair except SESS, each trimmed and ending in ";", e.g. "a=1; SESS=x; b=2" gives
	 * "a=1;b=2;". Returns null for empty input.
	 */
	private static String getOtherCookies(String str) {
		if (TextUtils.isEmpty(str)) {
			return null;
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			String[] cookies = str.split(";");
			for (String cookie : cookies) {
				cookie = cookie.trim();
				if (!cookie.startsWith("SESS=")) {
					stringBuilder.append(cookie).append(";");
				}
			}
			return stringBuilder.toString();
		}
	}

	private static String getCookieValue(Context context) {
		// 用户登录令牌
		String merchant_token = "";
		if (Util.isLogin(context)) {
			Merchant merchant = SharedPrefsUtil.getCurrentMerchant(context);
			merchant_token = merchant.merchant_token;
		}
		// 域名
		String host = GlobalApplication.host;
		// 路径
		String path = "/";
		// 过期时间
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
		// The cookie Expires date needs GMT and English day and month names, which is why
		// Locale.US is used.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// 当前时间之后的一天
		String expires = sdf.format((new Date()).getTime() + 24 * 60 * 60 * 1000);
		expires += " GMT";

		StringBuilder cookieBuilder = new StringBuilder();
		cookieBuilder.append("SESS").append("=").append(merchant_token)
				.append(";").append("Path").append("=").append(path)
				.append(";").append("Domain").append("=").append(host)
				.append(";").append("Expires").append("=").append(expires);
		return cookieBuilder.toString();
	}
}
