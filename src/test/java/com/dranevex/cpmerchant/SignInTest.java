/*
 * Walks the sign-in flows against the local merchant server: the launcher's routing by saved
 * state, and the phone check that picks SMS sign-in, password sign-in or activation. It also runs
 * password and SMS sign-in, activation or its failure screen, and the input validators. State is
 * shared through SharedPrefsUtil preferences, so each test first sets what the route depends on.
 * notFirstBoot marks the first boot as already seen so the launcher does not divert to the splash.
 */
package com.dranevex.cpmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dranevex.cpmerchant.activity.AgreementActivity;
import com.dranevex.cpmerchant.activity.InputPhoneActivity;
import com.dranevex.cpmerchant.activity.LoginActivity;
import com.dranevex.cpmerchant.activity.LoginSmsCodeActivity;
import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.activity.RegisterFailActivity;
import com.dranevex.cpmerchant.activity.RegisterPhoneActivity;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Without these two values InputPhoneActivity opens the splash first, as the first test shows.
	 */
	private static void notFirstBoot() {
		SharedPrefsUtil.save(app(), "last_version", "1.4.1");
		SharedPrefsUtil.save(app(), "is_first_boot", "false");
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void launcherRoutesFirstBootSignedInAndPendingStates() {
		// With fresh preferences the first open goes to the splash. A second open starts nothing,
		// because the first already recorded the boot.
		assertEquals("com.dranevex.cpmerchant.activity.SplashActivity",
				target(nextStarted(open(InputPhoneActivity.class, null))));
		assertNull("the splash opens once", nextStarted(open(InputPhoneActivity.class, null)));

		// Each saved flag changes the route. A pending activation goes to RegisterPhoneActivity,
		// and a pending SMS sign-in wins over it and goes to LoginSmsCodeActivity. A saved token
		// with current check timestamps wins over both and goes to PaymentActivity.
		SharedPrefsUtil.save(app(), "hang_activate", "hang_activate");
		assertEquals(RegisterPhoneActivity.class.getName(), target(nextStarted(open(InputPhoneActivity.class, null))));
		SharedPrefsUtil.save(app(), "hang_login_sms", "hang_login_sms");
		assertEquals(LoginSmsCodeActivity.class.getName(), target(nextStarted(open(InputPhoneActivity.class, null))));
		SharedPrefsUtil.save(app(), "merchant_token", "t");
		SharedPrefsUtil.setMerchantCheckedTokenTimestamp(app(), System.currentTimeMillis());
		SharedPrefsUtil.setMerchantLastCheckUpdateTimestamp(app(), System.currentTimeMillis());
		assertEquals(PaymentActivity.class.getName(), target(nextStarted(open(InputPhoneActivity.class, null))));
	}

	@Test
	public void phoneCheckRoutesByActivationAndLastPhone() throws Exception {
		notFirstBoot();
		InputPhoneActivity activity = open(InputPhoneActivity.class, null);
		// Ten digits keep Next disabled. Eleven digits enable it, and the field shows them grouped
		// 3-4-4.
		type(activity, R.id.et_login_phone, "1380013800");
		assertFalse(activity.findViewById(R.id.bt_login_next).isEnabled());
		type(activity, R.id.et_login_phone, PHONE);
		assertEquals("138 0013 8000", text(activity, R.id.et_login_phone));
		assertTrue(activity.findViewById(R.id.bt_login_next).isEnabled());

		// An activated phone that is not yet saved as the last phone goes to SMS sign-in with the
		// number in the cellphone extra, and the server sends it a six-digit code.
		click(activity, R.id.bt_login_next);
		Intent sms = waitForStart(activity);
		assertEquals(LoginSmsCodeActivity.class.getName(), target(sms));
		assertEquals(PHONE, sms.getStringExtra("cellphone"));
		assertEquals(6, smsCode(PHONE).length());

		// Once the phone is saved as the last one, the same phone goes to password sign-in
		// instead.
		SharedPrefsUtil.savePhone(app(), PHONE);
		click(activity, R.id.bt_login_next);
		assertEquals(LoginActivity.class.getName(), target(waitForStart(activity)));

		// A phone not yet activated goes to activation, and a code is sent to it.
		type(activity, R.id.et_login_phone, NEW_PHONE);
		click(activity, R.id.bt_login_next);
		assertEquals(RegisterPhoneActivity.class.getName(), target(waitForStart(activity)));
		waitForSmsCode(NEW_PHONE);

		// With the server down the check ends in a network toast. The server is then started again
		// so it is running for what follows.
		server.stop();
		click(activity, R.id.bt_login_next);
		waitForToast("网络不给力");
		startServer();
	}

	@Test
	public void passwordSignInSavesTheMerchantOrClearsAWrongPassword() {
		notFirstBoot();
		LoginActivity activity = open(LoginActivity.class,
				new Intent(app(), LoginActivity.class).putExtra("cellphone", PHONE));
		// A wrong password shows the error toast and clears the field.
		type(activity, R.id.et_login_password, "wrong1");
		click(activity, R.id.bt_login_login);
		waitForToast("密码错误");
		assertEquals("", text(activity, R.id.et_login_password));

		type(activity, R.id.et_login_password, PASSWORD);
		click(activity, R.id.bt_login_login);
		assertEquals(PaymentActivity.class.getName(), target(waitForStart(activity)));
		// A correct password signs in and saves the merchant, including its short code and short
		// name.
		assertTrue(Util.isLogin(app()));
		assertEquals("880001", SharedPrefsUtil.loadMerchant(app()).optString("merchant_short_code"));
		assertEquals("好味小厨", SharedPrefsUtil.getMerchantShortName(app()));
		// No log line under the tag cp may contain the merchant secret.
		String secret = SharedPrefsUtil.loadMerchant(app()).optString("merchant_secret");
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("cp").stream()
				.noneMatch(log -> log.msg.contains(secret)));

		click(activity, R.id.tv_find_password);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void smsSignInWithTheCodeThePhoneGot() throws Exception {
		notFirstBoot();
		ActivityController<LoginSmsCodeActivity> controller = Robolectric.buildActivity(LoginSmsCodeActivity.class,
				new Intent(app(), LoginSmsCodeActivity.class).putExtra("cellphone", PHONE)).setup();
		LoginSmsCodeActivity activity = controller.get();
		// The countdown text is compared by length only, so it passes whichever second it shows,
		// such as 60 or 59.
		click(activity, R.id.tv_login_get_sms_code);
		assertEquals("60秒重新获取".length(), text(activity, R.id.tv_login_get_sms_code).length());
		waitForSmsCode(PHONE);

		// Chooses a code that surely differs from the one sent: 111111 if the real code is 000000,
		// otherwise 000000.
		type(activity, R.id.et_login_sms_code, "000000".equals(smsCode(PHONE)) ? "111111" : "000000");
		type(activity, R.id.et_login_sms_code_password, PASSWORD);
		click(activity, R.id.bt_login_sms_login);
		waitForToast("验证码错误,请重新输入");
		assertEquals("", text(activity, R.id.et_login_sms_code));

		type(activity, R.id.et_login_sms_code, smsCode(PHONE));
		// Pausing with a code typed saves the pending SMS sign-in flag, which routes the launcher
		// back here, and saves the typed code under temp_sms.
		controller.pause();
		assertEquals("hang_login_sms", SharedPrefsUtil.loadValue(app(), "hang_login_sms"));
		assertEquals(smsCode(PHONE), SharedPrefsUtil.loadValue(app(), "temp_sms"));
		controller.resume();

		click(activity, R.id.bt_login_sms_login);
		assertEquals(PaymentActivity.class.getName(), target(waitForStart(activity)));
		assertTrue(Util.isLogin(app()));
		// A successful sign-in clears the pending flag.
		assertEquals("", SharedPrefsUtil.loadValue(app(), "hang_login_sms"));

		ActivityController<LoginSmsCodeActivity> again = Robolectric.buildActivity(LoginSmsCodeActivity.class,
				new Intent(app(), LoginSmsCodeActivity.class).putExtra("cellphone", PHONE)).setup();
		// A plain pause sets the flag again. Pressing Back before pausing leaves it cleared, so
		// leaving on purpose does not reopen this screen at the next launch.
		again.pause().resume();
		assertEquals("hang_login_sms", SharedPrefsUtil.loadValue(app(), "hang_login_sms"));
		again.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		again.pause();
		assertEquals("", SharedPrefsUtil.loadValue(app(), "hang_login_sms"));
	}

	@Test
	public void activationSignsInOrOpensRegisterFail() throws Exception {
		notFirstBoot();
		RegisterPhoneActivity activity = open(RegisterPhoneActivity.class,
				new Intent(app(), RegisterPhoneActivity.class).putExtra("cellphone", NEW_PHONE));
		click(activity, R.id.tv_agreement);
		assertEquals(AgreementActivity.class.getName(), target(nextStarted(activity)));
		click(activity, R.id.tv_get_sms_code);
		waitForSmsCode(NEW_PHONE);
		type(activity, R.id.et_sms_code, smsCode(NEW_PHONE));
		type(activity, R.id.et_new_password1, "flower88");
		type(activity, R.id.et_new_password2, "flower88");
		assertTrue(activity.findViewById(R.id.bt_next).isEnabled());
		// With the sent code and two matching passwords Next is enabled. Activation then signs in,
		// saves the shop name, and leaves the phone reported as activated by the server.
		click(activity, R.id.bt_next);
		assertEquals(PaymentActivity.class.getName(), target(waitForStart(activity)));
		assertEquals("街角花店", SharedPrefsUtil.getMerchantShortName(app()));
		assertTrue(call("GET", "/api/is_activated", "cellphone", NEW_PHONE).getBoolean("data"));

		RegisterPhoneActivity unknown = open(RegisterPhoneActivity.class,
				new Intent(app(), RegisterPhoneActivity.class).putExtra("cellphone", "13700137000"));
		type(unknown, R.id.et_sms_code, "123456");
		type(unknown, R.id.et_new_password1, "flower88");
		type(unknown, R.id.et_new_password2, "flower88");
		click(unknown, R.id.bt_next);
		Intent fail = waitForStart(unknown);
		assertEquals(RegisterFailActivity.class.getName(), target(fail));
		RegisterFailActivity failScreen = open(RegisterFailActivity.class, fail);
		click(failScreen, R.id.bt_register_fail_back);
		assertEquals(InputPhoneActivity.class.getName(), target(nextStarted(failScreen)));
	}

	@Test
	public void inputRules() {
		// Phone numbers: eleven digits starting 13 pass, a second digit 2 fails, ten digits fail
		// and null gives false. verifySixNum needs exactly six digits. Passwords: six characters
		// pass, five fail, and a space fails. The ID number passes with check character X and
		// fails with 1 on the same seventeen digits.
		assertTrue(Util.verifyPhone(PHONE));
		assertFalse(Util.verifyPhone("12800138000"));
		assertFalse(Util.verifyPhone("1380013800"));
		assertFalse(Util.verifyPhone(null));
		assertTrue(Util.verifySixNum("012345"));
		assertFalse(Util.verifySixNum("01234a"));
		assertTrue(Util.verifyPassword("abc123"));
		assertFalse(Util.verifyPassword("abc12"));
		assertFalse(Util.verifyPassword("abc 123"));
		assertTrue(com.dranevex.cpmerchant.util.RuleUtil.verifyIDCardNo("11010519491231002X"));
		assertFalse(com.dranevex.cpmerchant.util.RuleUtil.verifyIDCardNo("110105194912310021"));
	}
}
