/*
 * Shared base for the app's Robolectric tests: each test gets a fresh server on the host's port,
 * and any exception thrown on any thread fails the test afterwards. waitFor is the one way to let
 * work finish: it advances the main looper and then sleeps in real time so that worker threads and
 * HTTP calls can progress. Helpers then act as other parties against the server (call, pay,
 * smsCode), inject system state (inFront, push), and sign the merchant in by saving a real login
 * reply into preferences. signIn needs the server started by startServer, because it makes a real
 * request.
 */
package com.dranevex.cpmerchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.stubserver.MerchantServer;
import com.dranevex.util.Md5Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: starts the stand-in server on the port that merchant.host names, and
 * waits for the screens' worker threads by idling the main looper.
 */
public abstract class ServerTest {

	/**
	 * PHONE and PASSWORD are the merchant account that login and signIn use, and SHORT_CODE is the
	 * merchant that pay charges by default.
	 */
	protected static final String PHONE = "13800138000";
	protected static final String PASSWORD = "abc123";
	protected static final String SHORT_CODE = "880001";
	protected static final String NEW_PHONE = "13900139000";

	/**
	 * A new server is made before each test and stopped after it, so data from one test never
	 * reaches the next.
	 */
	protected MerchantServer server;

	/** What the app's worker threads threw; on a device each would end the app. */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	/** Sets the host's clock, which the framework reads, to the real time, as a device's would be. */
	@Before
	public void setClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@Before
	public void startServer() throws IOException {
		// The host is read as name:port and only the part after the first colon is parsed, so a
		// host without a colon throws here before any test runs.
		server = new MerchantServer(Integer.parseInt(GlobalApplication.host.split(":")[1]));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Before
	public void catchWorkerCrashes() {
		crashes.clear();
		// Replacing the default handler keeps a failing worker thread from killing the run
		// silently; the error is recorded and reported by noWorkerCrashed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void noWorkerCrashed() {
		// Comparing against an empty list, rather than checking isEmpty, puts the recorded
		// exceptions into the failure message.
		org.junit.Assert.assertEquals(Collections.emptyList(), crashes);
	}

	/** Runs the main looper until the condition holds, for up to 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each round advances the main looper's clock by 50 ms and runs whatever was due, such
			// as posted callbacks and delayed runnables.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The real 20 ms sleep gives worker threads and the server time to work between
				// looper passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The deadline is wall-clock time, so a slow machine gets fewer rounds within the same 10
		// s.
		throw new AssertionError("condition not met in time");
	}

	/** Waits for a shown dialog that holds the view, and returns the latest such. */
	protected static Dialog dialogWith(int id) {
		// A one-element array, because the lambda can only capture effectively final locals.
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			// The loop does not stop at the first match, so the last matching dialog in the shown
			// list is the one returned.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.findViewById(id) != null) {
					found[0] = dialog;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static String toast() {
		// This gives null when no toast has been shown yet.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(String text) {
		// text.equals(null) is false, so the wait goes on until a toast appears.
		waitFor(() -> text.equals(toast()));
	}

	protected static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so repeated calls step through the started
		// activities in order and give null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits until the activity starts another one, and returns that intent. */
	protected static Intent waitForStart(Activity activity) {
		Intent[] started = new Intent[1];
		// The assignment inside the condition keeps the intent, which cannot be read again once it
		// is taken.
		waitFor(() -> (started[0] = nextStarted(activity)) != null);
		return started[0];
	}

	protected static <T extends Activity> T open(Class<T> clazz, Intent intent) {
		// setup drives the activity through create, start, resume and visible, so the views are
		// attached before the activity is returned.
		ActivityController<T> controller = Robolectric.buildActivity(clazz, intent).setup();
		return controller.get();
	}

	/** Opens today's payments with the voice hint already seen. */
	protected static PaymentActivity openPayments() {
		// Saving the flag first keeps the one-time voice hint out of the way of the list under
		// test.
		SharedPrefsUtil.saveBoolean(RuntimeEnvironment.getApplication(), "has_shown_voice_hint", true);
		return open(PaymentActivity.class, null);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}

	/** A call to the stand-in server as another party (customer, phone, admin). */
	protected JSONObject call(String method, String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// pairs alternate name and value; an odd count throws at pairs[i + 1]. Only the values are
		// URL-encoded.
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		// GET sends the form as a query string, even when it is empty, which gives a bare "?". Any
		// other method sends no query.
		String query = "GET".equals(method) ? "?" + form : "";
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + GlobalApplication.host + path + query)
				.openConnection();
		conn.setRequestMethod(method);
		if ("POST".equals(method)) {
			// Output has to be enabled before getOutputStream, or the connection refuses to give a
			// body stream.
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// A non-2xx status makes getInputStream throw an IOException, and a non-JSON body throws
		// from the JSONObject constructor; neither is caught here.
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The latest code the server "sent" to the phone. */
	protected String smsCode(String phone) throws Exception {
		// getString throws when the reply has no data field.
		return call("GET", "/sms/latest", "cellphone", phone).getString("data");
	}

	/** Waits until the app's request has made the server send a code to the phone. */
	protected void waitForSmsCode(String phone) {
		waitFor(() -> {
			try {
				// A six-character data value is taken as a sent code; a missing value or an error
				// from the call counts as not sent yet.
				return call("GET", "/sms/latest", "cellphone", phone).optString("data").length() == 6;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Puts the activity in front as the system's task list would show it. */
	protected static void inFront(Class<?> clazz) {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, clazz);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// This replaces the whole task list with the one task.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	protected static void push(String message) {
		Context app = RuntimeEnvironment.getApplication();
		// Setting the package limits the broadcast to this app's receivers. The message travels in
		// the message_string extra.
		app.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(app.getPackageName())
				.putExtra("message_string", message));
	}

	/** A customer pays the seeded merchant; returns the push message the platform sends. */
	protected String pay(String customerPhone, String amount, long payTime) throws Exception {
		return pay(SHORT_CODE, customerPhone, amount, payTime);
	}

	protected String pay(String shortCode, String customerPhone, String amount, long payTime) throws Exception {
		// The pay time goes as epoch milliseconds, and the whole JSON reply is returned as text.
		return call("POST", "/customer/pay", "short_code", shortCode, "cellphone", customerPhone, "original_amount",
				amount, "pay_time", String.valueOf(payTime)).toString();
	}

	/** The password sign-in request that LoginActivity makes. */
	protected static JSONObject login(String password) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("cellphone", PHONE);
		// The password is hashed the same way the app's own sign-in does it before sending, so the
		// server sees the same value.
		map.put("password", Md5Util.encrypt(password, "PASSWORD_SALT_PLACEHOLDER"));
		map.put("auth", "true");
		map.put("validate_option", "id");
		// This is a synchronous request on the test thread, so the server must already be running.
		return HttpUtil.postJson(Config.http_login, map);
	}

	/** Signs the seeded merchant in as LoginActivity does, past the first boot. */
	protected static void signIn() {
		Context app = RuntimeEnvironment.getApplication();
		// Marks the first boot and this version as already passed.
		SharedPrefsUtil.save(app, "last_version", "1.4.1");
		SharedPrefsUtil.save(app, "is_first_boot", "false");
		// The login reply is stored as the merchant, and later code reads merchant_token from it.
		SharedPrefsUtil.saveMerchant(app, login(PASSWORD));
		SharedPrefsUtil.savePhone(app, PHONE);
		// Records an update check as just done; the forced-update test sets this back to 0 to make
		// a screen check again.
		SharedPrefsUtil.setMerchantLastCheckUpdateTimestamp(app, System.currentTimeMillis());
	}
}
