/*
 * Tests the settings area and the network helpers against the server: each settings row, changing
 * the login password, feedback, the about screen, and the in-app web page with its session cookie.
 * They also cover forced-update prompts across pause and resume, logout and expired tokens, how
 * HttpUtil and the async client turn failures into NETWORK_ERROR or null, and version comparison.
 * Most tests first call signIn, drive screens with clicks, and wait with waitFor or waitForStart.
 * Checks made right after a click, with no wait, show that the work happens on the main thread
 * without a request.
 */
package com.dranevex.cpmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.dranevex.cpmerchant.activity.AboutUsActivity;
import com.dranevex.cpmerchant.activity.InputPhoneActivity;
import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.activity.ProvideSuggestionsActivity;
import com.dranevex.cpmerchant.activity.SettingsActivity;
import com.dranevex.cpmerchant.activity.WebActivity;
import com.dranevex.cpmerchant.activity.resetpw.ChangePasswordActivity;
import com.dranevex.cpmerchant.activity.resetpw.InputPasswordActivity;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.MyAsyncHttpClient;
import com.dranevex.cpmerchant.util.MyAsyncHttpResponseHandler;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * This takes the next started intent, so it throws if the click started nothing.
	 */
	private static String started(android.app.Activity activity) {
		return nextStarted(activity).getComponent().getClassName();
	}

	@Test
	public void settingsRowsOpenTheirScreensAndCheckForUpdates() {
		signIn();
		SettingsActivity settings = open(SettingsActivity.class, null);
		// Each click starts its screen at once, and started takes that intent, so each assertion
		// sees only the intent its own click produced.
		click(settings, R.id.rl_change_password);
		assertEquals(ChangePasswordActivity.class.getName(), started(settings));
		click(settings, R.id.rl_settlement_password);
		assertEquals(InputPasswordActivity.class.getName(), started(settings));
		click(settings, R.id.rl_provide_suggestions);
		assertEquals(ProvideSuggestionsActivity.class.getName(), started(settings));
		click(settings, R.id.rl_about_us);
		assertEquals(AboutUsActivity.class.getName(), started(settings));
		click(settings, R.id.rl_merchant_site);
		assertEquals(WebActivity.class.getName(), started(settings));
		click(settings, R.id.rl_check_update);
		// The update check is an asynchronous request, so the test waits for the up-to-date toast.
		waitForToast("已是最新版");
	}

	@Test
	public void changeLoginPasswordChecksItsHintsThenOnlyTheNewOneSignsIn() {
		signIn();
		ChangePasswordActivity activity = open(ChangePasswordActivity.class, null);
		((EditText) activity.findViewById(R.id.et_old_password)).setText(PASSWORD);
		((EditText) activity.findViewById(R.id.et_new_password1)).setText(PASSWORD);
		((EditText) activity.findViewById(R.id.et_new_password2)).setText(PASSWORD);
		click(activity, R.id.bt_change_password);
		// This is read right after the click, so the same-as-old check runs locally before any
		// request.
		assertEquals(app().getString(R.string.password_samewith_old_hint), toast());

		((EditText) activity.findViewById(R.id.et_new_password1)).setText("newpass1");
		((EditText) activity.findViewById(R.id.et_new_password2)).setText("newpass2");
		click(activity, R.id.bt_change_password);
		// New passwords that do not match are also refused locally, with their own fixed message.
		assertEquals("\u4e24\u6b21\u8f93\u5165\u7684\u65b0\u5bc6\u7801\u4e0d\u4e00\u81f4", toast());

		((EditText) activity.findViewById(R.id.et_new_password1)).setText("newpass1");
		((EditText) activity.findViewById(R.id.et_new_password2)).setText("newpass1");
		click(activity, R.id.bt_change_password);
		waitForToast(app().getString(R.string.password_changed_hint));
		// After a change, the screen moves back to settings.
		assertEquals(SettingsActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
		// The server now refuses the old password with PASSWORD_INCORRECT and accepts only the new
		// one.
		assertEquals("PASSWORD_INCORRECT", login(PASSWORD).optString("status"));
		assertEquals("SUCCESS", login("newpass1").optString("status"));
	}

	@Test
	public void feedbackIsSentOnlyWithText() {
		signIn();
		ProvideSuggestionsActivity activity = open(ProvideSuggestionsActivity.class, null);
		// Submit stays disabled while the text is empty, and setText enables it at once, with no
		// looper pass.
		assertFalse(activity.findViewById(R.id.bt_submit_suggestions).isEnabled());
		((EditText) activity.findViewById(R.id.et_suggestions_content)).setText("希望支持按月导出账单");
		assertTrue(activity.findViewById(R.id.bt_submit_suggestions).isEnabled());
		click(activity, R.id.bt_submit_suggestions);
		// server.feedback records the feedback texts the server has received.
		waitFor(() -> server.feedback.contains("希望支持按月导出账单"));
		waitFor(() -> toast() != null);
		Intent back = waitForStart(activity);
		assertEquals(SettingsActivity.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void aboutUsShowsTheVersionAndDialsTheService() {
		AboutUsActivity activity = open(AboutUsActivity.class, null);
		assertEquals("V1.4.1", text(activity, R.id.tv_version));
		click(activity, R.id.rl_about_us_call_service_phone);
		Intent dial = nextStarted(activity);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// A dial intent opens the dialer with the number filled in and places no call.
		assertEquals("tel:400-000-0000", dial.getDataString());
	}

	@Test
	public void merchantWebPageCarriesTheSessionAndClosesWithItsAction() {
		signIn();
		String token = SharedPrefsUtil.loadMerchant(app()).optString("merchant_token");
		// A cookie set beforehand, to check that adding the session keeps it.
		CookieManager.getInstance().setCookie("https://e.merchant-pay.example/", "theme=dark");
		WebActivity activity = open(WebActivity.class,
				new Intent(app(), WebActivity.class).putExtra("url", "https://e.merchant-pay.example/shop#top"));
		WebView web = (WebView) activity.findViewById(R.id.web);
		// The session goes in as a SESS query parameter before the fragment, so a page ending in
		// /shop#top loads as /shop?SESS=token#top.
		assertEquals("https://e.merchant-pay.example/shop?SESS=" + token + "#top", shadowOf(web).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie("https://e.merchant-pay.example/");
		assertTrue(cookies.contains("SESS=" + token));
		assertTrue(cookies.contains("theme=dark"));

		WebActivity other = open(WebActivity.class,
				new Intent(app(), WebActivity.class).putExtra("url", "https://other.example/"));
		// A page on another host is loaded without the session parameter.
		assertFalse(shadowOf((WebView) other.findViewById(R.id.web)).getLastLoadedUrl().contains("SESS"));
		click(other, R.id.tv_action);
		// The action view closes the page.
		assertTrue(other.isFinishing());

		// Signed out, the session is emptied once; later pages leave all cookies alone.
		Util.logoutMerchant(app());
		String shop = "https://e.merchant-pay.example/shop";
		CookieManager.getInstance().setCookie(shop, "SESS=" + token);
		open(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("url", shop));
		// Set after the first signed-out page, so it shows whether later pages still clear
		// cookies.
		CookieManager.getInstance().setCookie("https://other.example/", "lang=zh");
		open(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("url", shop));
		assertTrue(CookieManager.getInstance().getCookie("https://other.example/").contains("lang=zh"));
	}

	@Test
	public void aForcedUpdateComesBackOnEveryResume() throws Exception {
		signIn();
		// A zero timestamp makes the next screen check the server for updates again.
		SharedPrefsUtil.setMerchantLastCheckUpdateTimestamp(app(), 0);
		// Publishes a newer version through the admin path, marked as a forced update.
		call("POST", "/admin/app_version", "version", "1.5.0", "force_update", "true", "app_url",
				"https://merchant-pay.example/app-1.5.0.apk", "description", "修复问题");
		// A controller is kept so that the test can pause and resume the same activity.
		ActivityController<SettingsActivity> controller = org.robolectric.Robolectric
				.buildActivity(SettingsActivity.class).setup();
		Dialog forced = dialogWith(R.id.tv_update_immediately);
		assertEquals("修复问题", ((android.widget.TextView) forced.findViewById(R.id.tv_update_immediately_description))
				.getText().toString());
		// The forced flag is stored as the string true for other screens to read.
		assertEquals("true", SharedPrefsUtil.loadValue(app(), "is_force_update"));
		controller.pause();
		// Pausing dismisses the forced dialog, and resuming must show it again.
		assertFalse(forced.isShowing());
		controller.resume();
		waitFor(forced::isShowing);

		// Another screen shows the stored notice before any check of its own; it opens the download.
		controller.pause();
		PaymentActivity payments = openPayments();
		// Tapping update now starts an intent whose data is the published app_url.
		dialogWith(R.id.tv_update_immediately).findViewById(R.id.tv_update_immediately).performClick();
		assertEquals("https://merchant-pay.example/app-1.5.0.apk", nextStarted(payments).getDataString());
		controller.resume();

		// The same version, now not forced.
		call("POST", "/admin/app_version", "version", "1.5.0", "force_update", "false", "app_url", "u",
				"description", "");
		click(controller.get(), R.id.rl_check_update);
		// A manual check now shows the ordinary update dialog and stores the flag as false.
		dialogWith(R.id.tv_update_now);
		assertEquals("false", SharedPrefsUtil.loadValue(app(), "is_force_update"));
	}

	@Test
	public void logoutEndsTheTokenAndTwoInvalidTokenAnswersLogOut() throws Exception {
		signIn();
		String token = SharedPrefsUtil.loadMerchant(app()).optString("merchant_token");
		SettingsActivity settings = open(SettingsActivity.class, null);
		click(settings, R.id.bt_logout);
		Intent back = waitForStart(settings);
		assertEquals(InputPhoneActivity.class.getName(), back.getComponent().getClassName());
		// The sign-in screen gets the logout extra, and the local session is cleared.
		assertTrue(back.getBooleanExtra("logout", false));
		assertFalse(Util.isLogin(app()));
		Map<String, String> check = new HashMap<String, String>();
		check.put("merchant_token", token);
		check.put("auth", "true");
		// The old token is now refused by the server, so logout ended it there too.
		assertEquals("INVALID_TOKEN", HttpUtil.getJson(Config.http_check_valid_login, check).optString("status"));

		signIn();
		// An expired token and a zero check time make the payment screen check the token as it
		// opens.
		SharedPrefsUtil.save(app(), "merchant_token", "expired");
		SharedPrefsUtil.setMerchantCheckedTokenTimestamp(app(), 0);
		PaymentActivity payment = open(PaymentActivity.class, null);
		waitFor(() -> !Util.isLogin(app()));
		Intent out = waitForStart(payment);
		// The screen may start other activities first, so intents are taken until the sign-in
		// screen turns up.
		while (!InputPhoneActivity.class.getName().equals(out.getComponent().getClassName())) {
			out = waitForStart(payment);
		}
	}

	@Test
	public void httpUtilGivesNetworkErrorForOtherCodesAndNullWhenTheServerIsDown() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("merchant_id", "99999");
		params.put("width", "10");
		params.put("height", "10");
		params.put("auth", "false");
		// With auth off, merchant 99999 gets a non-200 answer, which HttpUtil reports as a
		// NETWORK_ERROR status.
		assertEquals("NETWORK_ERROR", HttpUtil.getJson(Config.http_get_two_dimention_code, params).optString("status"));
		server.stop();
		// With the server stopped, a POST gives null rather than an error status.
		assertNull(HttpUtil.postJson(Config.http_is_activated, new HashMap<String, String>()));
	}

	@Test
	public void asyncClientGetsAndPostsEncryptedParams() {
		signIn();
		String token = SharedPrefsUtil.loadMerchant(app()).optString("merchant_token");
		// One slot per request; each handler writes its reply into its own index.
		JSONObject[] answers = new JSONObject[4];
		MyAsyncHttpClient client = new MyAsyncHttpClient();
		Map<String, String> get = new HashMap<String, String>();
		get.put("auth", "true");
		get.put("merchant_token", token);
		get.put("page_no", "1");
		get.put("page_size", "15");
		get.put("start_date", Util.getFormatCurrentTime());
		// Replies come back through a Handler on the main looper, so waitFor's looper passes are
		// what deliver them.
		client.get(Config.http_merchant_today_list, get, handler(answers, 0));
		// One request at a time: the library's client shares one context between the requests it runs.
		waitFor(() -> answers[0] != null);
		Map<String, String> post = new HashMap<String, String>();
		post.put("auth", "true");
		post.put("merchant_token", token);
		post.put("feedback", "async");
		client.post(Config.http_feed_back, post, handler(answers, 1));
		waitFor(() -> answers[1] != null);
		Map<String, String> missing = new HashMap<String, String>();
		missing.put("auth", "false");
		missing.put("merchant_id", "99999");
		missing.put("width", "10");
		missing.put("height", "10");
		// An unknown merchant gives a non-200 answer, which the client also turns into
		// NETWORK_ERROR.
		client.get(Config.http_get_two_dimention_code, missing, handler(answers, 2));
		waitFor(() -> answers[2] != null);
		// A 200 answer that is no JSON, the pay code image, ends as a network error.
		Map<String, String> image = new HashMap<String, String>(missing);
		image.put("merchant_id", "10001");
		client.get(Config.http_get_two_dimention_code, image, handler(answers, 3));
		waitFor(() -> answers[3] != null);
		// The default of -1 tells a missing total_count apart from 0; no payments were made in
		// this test.
		assertEquals(0, answers[0].optJSONObject("data").optInt("total_count", -1));
		assertEquals("SUCCESS", answers[1].optString("status"));
		assertTrue(server.feedback.contains("async"));
		assertEquals("NETWORK_ERROR", answers[2].optString("status"));
		assertEquals("NETWORK_ERROR", answers[3].optString("status"));
	}

	private static MyAsyncHttpResponseHandler handler(JSONObject[] answers, int index) {
		// Replies are posted through a Handler on the main looper, which is why waitFor must idle
		// it.
		return new MyAsyncHttpResponseHandler(Config.merchant_secret_key, new Handler(Looper.getMainLooper())) {
			@Override
			public void onComplete(JSONObject json) {
				answers[index] = json;
			}
		};
	}

	@Test
	public void versionsCompareByNumberPerPart() {
		// Parts compare as numbers, so 10 ranks above 9 even though the string "10" sorts before
		// "9".
		assertTrue(Util.compareVersions("1.4.10", "1.4.9") > 0);
		// With equal leading parts, the version with the extra part is the greater one.
		assertTrue(Util.compareVersions("1.4", "1.4.1") < 0);
		assertEquals(0, Util.compareVersions("1.4.1", "1.4.1"));
		assertNotNull(Config.http_login);
	}
}
