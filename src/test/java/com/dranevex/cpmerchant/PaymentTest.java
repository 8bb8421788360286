/*
 * Robolectric tests of the payments screen and the screens around it, run against the server that
 * ServerTest provides. Each test creates payments, signs in, opens a screen and waits for the
 * asynchronous loads before asserting. Row 0 of the payment adapter is the day's summary and
 * payments follow newest first, so n payments give n + 1 rows. Tests that stop the server start it
 * again, because later tests need it running.
 */
package com.dranevex.cpmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.activity.PaymentSearchResultActivity;
import com.dranevex.cpmerchant.activity.SettingsActivity;
import com.dranevex.cpmerchant.activity.SettlementActivity;
import com.dranevex.cpmerchant.activity.TwoDimentionCodeActivity;
import com.dranevex.cpmerchant.adapter.PaymentAdapter;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.iflytek.cloud.SpeechSynthesizer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends ServerTest {

	/**
	 * One hour in milliseconds, 3,600,000, used to backdate payments.
	 */
	private static final long HOUR = 3600 * 1000L;

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static PaymentAdapter adapter(PaymentActivity activity) {
		// The list wraps its adapter in a HeaderViewListAdapter because it has header and footer
		// views, so the PaymentAdapter is unwrapped here.
		ListView list = (ListView) activity.findViewById(R.id.lv_payment_list);
		return (PaymentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String rowText(PaymentAdapter adapter, int position, int id) {
		// Builds a fresh row view for the position and reads one text from it, whatever is on
		// screen.
		return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
	}

	/**
	 * Payments of 20.00 and 12.50 give 3 rows. Row 0 is the summary with 32.50 and 2 payments, and
	 * the later payment is row 1. Only that newest row's amount is drawn in red, and the signed-in
	 * merchant number appears on the screen.
	 */
	@Test
	public void todaysPaymentsNewestFirstWithTheDayTotal() throws Exception {
		long now = System.currentTimeMillis();
		pay("13511112222", "20.00", now - 2 * HOUR);
		pay("13633334444", "12.50", now - HOUR);
		signIn();
		PaymentActivity activity = openPayments();
		PaymentAdapter adapter = adapter(activity);
		waitFor(() -> adapter.getCount() == 3);

		assertTrue(rowText(adapter, 0, R.id.tv_total_payment).endsWith("今日收入:"));
		assertEquals("32.50", rowText(adapter, 0, R.id.tv_total_payment_amount));
		assertEquals("总共2笔", rowText(adapter, 0, R.id.tv_total_payment_number));
		assertEquals("13633334444", rowText(adapter, 1, R.id.tv_payment_item_phone));
		assertEquals("￥12.50", rowText(adapter, 1, R.id.tv_payment_item_price));
		int red = app().getResources().getColor(R.color.turn_red);
		assertEquals(red, ((TextView) adapter.getView(1, null, null).findViewById(R.id.tv_payment_item_price))
				.getCurrentTextColor());
		assertFalse(red == ((TextView) adapter.getView(2, null, null).findViewById(R.id.tv_payment_item_price))
				.getCurrentTextColor());
		assertEquals("商户号880001", text(activity, R.id.tv_pay_no));
	}

	@Test
	public void pullingTheListDownRefreshes() throws Exception {
		pay("13511112222", "20.00", System.currentTimeMillis() - HOUR);
		signIn();
		PaymentActivity activity = openPayments();
		PaymentAdapter adapter = adapter(activity);
		waitFor(() -> adapter.getCount() == 2);
		// Added after the first load, so it can only appear through the refresh.
		pay("13633334444", "5.00", System.currentTimeMillis());
		View list = activity.findViewById(R.id.lv_payment_list);
		long t = android.os.SystemClock.uptimeMillis();
		// The touch moves from y 10 to 300, a 290 px pull past XListView's 120 px threshold, which
		// triggers onRefresh; the new payment then becomes row 1.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
		waitFor(() -> adapter.getCount() == 3);
		assertEquals("13633334444", rowText(adapter, 1, R.id.tv_payment_item_phone));
	}

	@Test
	public void loadMoreInPagesOfFifteenAndTheCachedFirstPage() throws Exception {
		long now = System.currentTimeMillis();
		// 30 payments one second apart, with i = 0 the oldest; each phone number ends in the
		// two-digit index.
		for (int i = 0; i < 30; i++) {
			pay(String.format("135000000%02d", i), "1.00", now - HOUR + i * 1000);
		}
		signIn();
		PaymentActivity activity = openPayments();
		PaymentAdapter adapter = adapter(activity);
		// The first page holds 15 payments plus the summary row, 16 in all.
		waitFor(() -> adapter.getCount() == 16);
		activity.onLoadMore();
		// A second page of 15 gives 31 rows, and the oldest payment, index 0, comes last at
		// position 30.
		waitFor(() -> adapter.getCount() == 31);
		assertEquals("13500000000", rowText(adapter, 30, R.id.tv_payment_item_phone));
		// The second page was full, so one more page is asked for; it is empty and the rows stay.
		ListView list = (ListView) activity.findViewById(R.id.lv_payment_list);
		// The last item of the wrapping adapter is the list footer, the load-more row.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.VISIBLE, more.getVisibility());
		activity.onLoadMore();
		waitFor(() -> more.getVisibility() == View.GONE);
		assertEquals(31, adapter.getCount());

		// With the server down, a newly opened screen still shows the first page of 16 rows and no
		// reload view, so that page comes from the cache.
		server.stop();
		PaymentActivity offline = openPayments();
		waitFor(() -> adapter(offline).getCount() == 16);
		assertEquals(View.GONE, offline.findViewById(R.id.ll_payments_reload).getVisibility());
		// Restarted so later tests find the server running.
		startServer();
	}

	/**
	 * With the server down the reload view appears. After restart and sign-in, a tap on it
	 * reloads, and with no payments the empty view shows instead. A tap on the title then reloads
	 * again and picks up the new payment, 2 rows.
	 */
	@Test
	public void reloadViewRetriesOnATapThenTheEmptyViewThenTheTitleRefreshes() throws Exception {
		server.stop();
		PaymentActivity activity = openPayments();
		waitFor(() -> activity.findViewById(R.id.ll_payments_reload).getVisibility() == View.VISIBLE);
		startServer();
		signIn();
		click(activity, R.id.ll_payments_reload);
		waitFor(() -> activity.findViewById(R.id.rl_payment_list_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.ll_payments_reload).getVisibility());

		pay("13511112222", "8.00", System.currentTimeMillis());
		click(activity, R.id.tv_payment_title);
		waitFor(() -> adapter(activity).getCount() == 2);
	}

	/**
	 * Wi-Fi is reported as connected, and the voice hint is marked as shown so no dialog covers
	 * the screen. A payment made after the first load appears with no user action, and the total
	 * goes from 20.00 to 25.00. After a pause, a resume and two refreshes, exactly one thread
	 * running keepRefreshList must remain.
	 */
	@Test
	public void onWifiTheDailyStatePollReloadsWhenTheTotalsChange() throws Exception {
		pay("13511112222", "20.00", System.currentTimeMillis() - HOUR);
		signIn();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		SharedPrefsUtil.saveBoolean(app(), "has_shown_voice_hint", true);
		ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class).setup();
		PaymentAdapter adapter = adapter(controller.get());
		waitFor(() -> adapter.getCount() == 2);
		pay("13633334444", "5.00", System.currentTimeMillis());
		waitFor(() -> adapter.getCount() == 3);
		assertEquals("25.00", rowText(adapter, 0, R.id.tv_total_payment_amount));

		// A quick pause and resume, then two pulls: one poller keeps running, the others end.
		controller.pause().resume();
		controller.get().onRefresh();
		controller.get().onRefresh();
		Thread.sleep(1000); // lets the refreshes start their pollers
		waitFor(() -> pollers() == 1);
		// Paused at the end so the screen is no longer in the resumed state when the test
		// finishes.
		controller.pause();
	}

	/**
	 * Counts live threads that have a keepRefreshList frame anywhere on their stack.
	 */
	private static long pollers() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(frame -> frame.getMethodName().equals("keepRefreshList"))).count();
	}

	/**
	 * Voice is on, with a 12.5 payment now and a 3 payment two hours earlier. Only the newest is
	 * announced, and only once; pushed payments are announced too; the summary row's voice button
	 * turns voice_on off.
	 */
	@Test
	public void voiceAnnouncesANewPaymentOnceAndTheToggleKeepsItsState() throws Exception {
		SharedPrefsUtil.saveBoolean(app(), "voice_on", true);
		pay("13512345678", "12.5", System.currentTimeMillis());
		pay("13587654321", "3", System.currentTimeMillis() - 2 * HOUR);
		signIn();
		// spokenTexts records each announcement; it is cleared so only this test's announcements
		// are counted.
		SpeechSynthesizer.spokenTexts.clear();
		PaymentActivity activity = open(PaymentActivity.class, null);
		// The first-run voice hint is the shown dialog that has an iv_ok button. Confirming it
		// closes the dialog and stores has_shown_voice_hint.
		Dialog hint = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.iv_ok) != null)
				.findFirst().get();
		hint.findViewById(R.id.iv_ok).performClick();
		assertFalse(hint.isShowing());
		assertTrue(SharedPrefsUtil.getBoolean(app(), "has_shown_voice_hint"));

		PaymentAdapter adapter = adapter(activity);
		waitFor(() -> adapter.getCount() == 3);
		// Binding a view and redrawing gives one announcement, for 13512345678 paying 12.5, with
		// the last four digits spoken one by one.
		adapter.getView(0, null, null);
		adapter.notifyDataSetChanged();
		waitFor(() -> SpeechSynthesizer.spokenTexts.size() == 1);
		assertEquals("手机尾号为5 6 7 8 的客人，付款12.5元成功", SpeechSynthesizer.spokenTexts.get(0));
		// A second redraw must not announce anything more.
		adapter.notifyDataSetChanged();
		waitFor(() -> true);
		assertEquals(1, SpeechSynthesizer.spokenTexts.size());

		// Each pushed payment is announced, one without a phone too.
		inFront(PaymentActivity.class);
		push(pay("13511110001", "1", System.currentTimeMillis()));
		waitFor(() -> SpeechSynthesizer.spokenTexts.size() == 2);
		// A payment with an empty phone is still announced, with no digits, and an amount of 2 is
		// spoken as 2.0.
		push(pay("", "2", System.currentTimeMillis()));
		waitFor(() -> SpeechSynthesizer.spokenTexts.size() == 3);
		assertEquals("手机尾号为的客人，付款2.0元成功", SpeechSynthesizer.spokenTexts.get(2));

		adapter.getView(0, null, null).findViewById(R.id.iv_voice).performClick();
		assertFalse(SharedPrefsUtil.getBoolean(app(), "voice_on"));
	}

	/**
	 * Opening payments after sign-in registers the push binding under 10001 and sets the bind
	 * flag. A pushed payment of 66.00 adds one row and shows a notice with its amount and phone.
	 * Pushing the same message again, and pushing a payment for merchant 880002, changes nothing:
	 * there are still 2 rows and one payment in the summary.
	 */
	@Test
	public void pushBindsAndAPushedPaymentShowsOncePerOrderForThisMerchantOnly() throws Exception {
		signIn();
		PaymentActivity activity = openPayments();
		PaymentAdapter adapter = adapter(activity);
		waitFor(() -> server.pushBindings.containsKey("10001"));
		assertTrue(Util.hasBind(app()));
		waitFor(() -> activity.findViewById(R.id.rl_payment_list_empty).getVisibility() == View.VISIBLE);

		inFront(PaymentActivity.class);
		String message = pay("13599998888", "66.00", System.currentTimeMillis());
		push(message);
		waitFor(() -> adapter.getCount() == 2);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("66.00", ((TextView) notice.findViewById(R.id.tv_pushed_payment_amount)).getText().toString());
		assertEquals("13599998888", ((TextView) notice.findViewById(R.id.tv_pushed_payment_phone)).getText().toString());
		assertEquals("66.00", rowText(adapter, 0, R.id.tv_total_payment_amount));

		push(message);
		push(pay("880002", "13512340000", "5.00", System.currentTimeMillis()));
		waitFor(() -> true);
		// Moves the main looper on two seconds so delayed work from the last pushes has run before
		// counting.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(2, adapter.getCount());
		assertEquals("总共1笔", rowText(adapter, 0, R.id.tv_total_payment_number));
	}

	/**
	 * The merchant-number row shows 880001 in a dialog. The scan row opens the QR screen, which
	 * loads an image 588 px wide and sets the saved-code flag. With the server stopped, a new QR
	 * screen still shows an image.
	 */
	@Test
	public void merchantCodeDialogAndPayQrCodeSavedPerMerchant() throws Exception {
		signIn();
		PaymentActivity activity = openPayments();
		click(activity, R.id.rl_pay_no);
		Dialog code = ShadowDialog.getLatestDialog();
		assertEquals("880001", ((TextView) code.findViewById(R.id.message)).getText().toString());

		click(activity, R.id.rl_pay_scan);
		assertEquals(TwoDimentionCodeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		TwoDimentionCodeActivity qr = open(TwoDimentionCodeActivity.class, null);
		ImageView image = (ImageView) qr.findViewById(R.id.iv_two_dimention);
		waitFor(() -> Util.hasTwoDimentionCode(app()));
		assertEquals(588, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals("好味小厨", text(qr, R.id.tv_two_dimention_merchant_name));

		server.stop();
		TwoDimentionCodeActivity again = open(TwoDimentionCodeActivity.class, null);
		waitFor(() -> ((ImageView) again.findViewById(R.id.iv_two_dimention)).getDrawable() != null);
		startServer();
	}

	/**
	 * A payment is pushed while the QR screen is in front. The screen is paused before the looper
	 * moves on one second, and afterwards no pushed-payment notice may be showing.
	 */
	@Test
	public void aNoticeDueAfterTheQrScreenPausesStaysHidden() throws Exception {
		signIn();
		ActivityController<TwoDimentionCodeActivity> qr = Robolectric.buildActivity(TwoDimentionCodeActivity.class).setup();
		inFront(TwoDimentionCodeActivity.class);
		push(pay("13599998888", "66.00", System.currentTimeMillis()));
		// Runs only the work already due, leaving delayed posts pending until after the pause.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		qr.pause();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(ShadowDialog.getShownDialogs().stream()
				.noneMatch(dialog -> dialog.findViewById(R.id.tv_pushed_payment_amount) != null));
	}

	/**
	 * Two of the three payments end in 5678. The search button stays disabled for three digits and
	 * is enabled for four. The result screen shows a header and the 2 matches, 3 rows, and a
	 * number with no match shows the empty view.
	 */
	@Test
	public void searchByTheLastFourDigits() throws Exception {
		long now = System.currentTimeMillis();
		pay("13511115678", "10.00", now - HOUR);
		pay("13622225678", "20.00", now - HOUR / 2);
		pay("13733331111", "30.00", now - HOUR / 4);
		signIn();
		PaymentActivity activity = openPayments();
		click(activity, R.id.ib_payment_search);
		Dialog search = ShadowDialog.getLatestDialog();
		TextView go = (TextView) search.findViewById(R.id.tv_payment_search);
		((EditText) search.findViewById(R.id.et_phone_last_four)).setText("567");
		assertFalse(go.isEnabled());
		((EditText) search.findViewById(R.id.et_phone_last_four)).setText("5678");
		assertTrue(go.isEnabled());
		go.performClick();
		Intent intent = nextStarted(activity);
		assertEquals("5678", intent.getStringExtra("last_4_cellphone"));

		PaymentSearchResultActivity result = open(PaymentSearchResultActivity.class, intent);
		ListView list = (ListView) result.findViewById(R.id.lv_payment_search_result);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("总共2笔", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.tv_payment_search_result_number)).getText().toString());

		PaymentSearchResultActivity none = open(PaymentSearchResultActivity.class,
				new Intent(app(), PaymentSearchResultActivity.class).putExtra("last_4_cellphone", "0000"));
		waitFor(() -> none.findViewById(R.id.tv_payments_search_empty).getVisibility() == View.VISIBLE);
	}

	/**
	 * After a second matching payment, a pause and resume reload the results to 3 rows. There is
	 * still a single header counting 2 payments, and position 1 has view type 1, a payment row.
	 */
	@Test
	public void searchResultsReloadOnResumeUnderOneHeader() throws Exception {
		pay("13511115678", "10.00", System.currentTimeMillis() - HOUR);
		signIn();
		ActivityController<PaymentSearchResultActivity> controller = Robolectric.buildActivity(
				PaymentSearchResultActivity.class,
				new Intent(app(), PaymentSearchResultActivity.class).putExtra("last_4_cellphone", "5678")).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.lv_payment_search_result);
		waitFor(() -> list.getAdapter().getCount() == 2);
		pay("13622225678", "20.00", System.currentTimeMillis());
		controller.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("总共2笔", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.tv_payment_search_result_number)).getText().toString());
		assertEquals(1, list.getAdapter().getItemViewType(1));
	}

	/**
	 * The menu row stays hidden until the menu button is tapped. The menu then shows the merchant
	 * name and, once the logo flag is set, a logo. Its rows start the settlement and settings
	 * screens, and my payments closes the menu.
	 */
	@Test
	public void slidingMenuShowsTheMerchantAndGoesToItsScreens() {
		signIn();
		PaymentActivity activity = openPayments();
		View menuRow = activity.findViewById(R.id.rl_my_payment);
		assertFalse(menuRow.isShown());
		click(activity, R.id.ib_payment_slidingmenu);
		assertTrue(menuRow.isShown());
		assertEquals("好味小厨", text(activity, R.id.tv_merchant_name));
		waitFor(() -> Util.hasMerchantLogo(app()));
		waitFor(() -> ((ImageView) activity.findViewById(R.id.iv_merchant_logo)).getDrawable() != null);

		click(activity, R.id.rl_my_settlement_records);
		assertEquals(SettlementActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		click(activity, R.id.rl_my_settings);
		assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		click(activity, R.id.rl_my_payment);
		assertFalse(menuRow.isShown());
	}

	/**
	 * The first back press only shows the exit toast. The second finishes the activity and starts
	 * another one.
	 */
	@Test
	public void backTwiceLeavesTheApp() {
		signIn();
		PaymentActivity activity = openPayments();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app().getString(R.string.exit_app_str), toast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertNotNull(nextStarted(activity));
	}
}
