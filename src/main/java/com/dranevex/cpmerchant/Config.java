/*
 * Holds process-wide settings as static fields: device and version info filled in at runtime, the
 * current merchant's AES key, cache key names and the server endpoint URLs. Every URL is built
 * once, when the class is first loaded, from base, which reads GlobalApplication.host at that
 * moment. So host must hold its final value before any code touches Config, and changing host
 * afterwards leaves the URLs as they were.
 */
package com.dranevex.cpmerchant;

import java.text.DecimalFormat;

/**
 * 全局配置：设备与版本信息、商户密钥、缓存键名和服务器接口地址。
 * 接口地址都由GlobalApplication.host拼成，host是指向服务器的唯一设置。
 */
public class Config {

	/**
	 * Filled in by GlobalApplication.onCreate from UniqueDeviceIDFactory and null until then.
	 */
	public static String device_guid;
	public static String version_name;
	public static int version_code;
	/**
	 * 当前商户的AES密钥，未登录时为null，请求时改用默认密钥。
	 */
	public static String merchant_secret_key;

	/**
	 * 金额保留两位小数
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");

	/**
	 * 两次检测token之间的间隔（毫秒）
	 */
	public static long check_token_slot = 1000 * 60 * 30;

	/**
	 * Key names for the times of the last update check and the last token check. Changing a name
	 * makes values already stored under the old name unreachable.
	 */
	public static final String key_last_check_update_timestamp = "last_check_update_timestamp";
	public static final String key_last_token_timestamp = "last_token_timestamp";

	/**
	 * Built from the plain http scheme, the host and the api prefix with a trailing slash, so each
	 * endpoint below only appends its own name.
	 */
	private static final String base = "http://" + GlobalApplication.host + "/api/";

	/**
	 * All endpoints share base, so only host decides which server they reach.
	 */
	public static final String http_is_activated = base + "is_activated";
	public static final String http_send_dyn_code_auth = base + "send_dyn_code_auth";
	public static final String http_login = base + "login";
	public static final String http_activate = base + "activate";
	public static final String http_check_valid_login = base + "check_valid_login";
	public static final String http_logout = base + "logout";
	public static final String http_check_update = base + "check_update";
	public static final String http_merchant_today_list = base + "merchant_today_list";
	public static final String http_merchant_daily_state = base + "merchant_daily_state";
	public static final String http_merchant_search_payments = base + "merchant_search_payments";
	public static final String http_push_message = base + "push_message";
	public static final String http_get_two_dimention_code = base + "get_two_dimention_code";
	public static final String http_settle_list = base + "settle_list";
	public static final String http_merchant_payments = base + "merchant_payments";
	public static final String http_unsettle_record = base + "unsettle_record";
	public static final String http_settle_by_merchant = base + "settle_by_merchant";
	public static final String http_verify_password = base + "verify_password";
	public static final String http_reset_settle_password_nonce = base + "reset_settle_password_nonce";
	public static final String http_reset_settle_password = base + "reset_settle_password";
	public static final String http_change_password = base + "change_password";
	public static final String http_feed_back = base + "feed_back";
}
