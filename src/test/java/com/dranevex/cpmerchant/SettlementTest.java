/*
 * Drives the settlement screens against the local merchant server. Each test records payments on
 * chosen days and signs in, then opens the settlement list and checks the pending row, the settled
 * rows, paging, the offline reload view, the details screens and the withdrawal dialog; the last
 * test resets the settlement password. Settling goes through settle, which posts the same form the
 * withdrawal dialog sends, so a test can make settled rows without the UI. Rows are read by asking
 * the adapter to build each view, and every check waits until the adapter count reaches an
 * expected size, since the list fills in only after its request returns.
 */
package com.dranevex.cpmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.cpmerchant.activity.SettlementActivity;
import com.dranevex.cpmerchant.activity.SettlementDetailsActivity;
import com.dranevex.cpmerchant.activity.resetpw.ChangeSettlementPasswordActivity;
import com.dranevex.cpmerchant.activity.resetpw.InputPasswordActivity;
import com.dranevex.cpmerchant.activity.resetpw.VerifyIdAndPhoneActivity;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.stubserver.MerchantServer;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettlementTest extends ServerTest {

	/**
	 * One day in milliseconds, 86,400,000. Tests place a payment one hour into the day n days back
	 * with today() - n * DAY + 3600000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static long today() {
		// Start of the current day as the stub server computes it, so day offsets here line up
		// with the server's own day boundaries.
		return MerchantServer.startOfDay(System.currentTimeMillis());
	}

	/** Settles the pending amount as the withdrawal dialog does. */
	private static JSONObject settle(String password) {
		// Reads the merchant saved at sign-in, so signIn must have run first. A missing key gives
		// optString's empty string rather than an exception.
		JSONObject merchant = SharedPrefsUtil.loadMerchant(app());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("merchant_token", merchant.optString("merchant_token"));
		map.put("auth", "true");
		map.put("merchant_id", merchant.optString("merchant_id"));
		map.put("settle_password", password);
		// The returned JSON carries a status such as SUCCESS or SETTLE_PASSWORD_INCORRECT, which
		// is what the tests assert on.
		return HttpUtil.postJson(Config.http_settle_by_merchant, map);
	}

	private static ListView list(SettlementActivity activity) {
		return (ListView) activity.findViewById(R.id.lv_settlement_list);
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter bind a row from its current data on every call, so
		// the result always reflects the latest load.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static SettlementActivity openRecords(int rows) {
		SettlementActivity activity = open(SettlementActivity.class, null);
		// The count is rows plus two, where rows counts the pending row together with the settled
		// rows of the first page. In the first test the lone pending row gives 3, and one
		// settlement makes it 4. Tests always read position 1 as the pending row and settled rows
		// from position 2.
		waitFor(() -> list(activity).getAdapter().getCount() == rows + 2);
		return activity;
	}

	@Test
	public void recordsShowThePendingRowAndRefreshMergesTheNewestSettledRow() throws Exception {
		// Only the 100.00 three days back and the 50.00 yesterday are pending; the 20.00 paid just
		// now is not. The next assertion shows 150.00 paid yields 149.10 pending.
		pay("13511112222", "100.00", today() - 3 * DAY + 3600000);
		pay("13633334444", "50.00", today() - DAY + 3600000);
		pay("13633335555", "20.00", System.currentTimeMillis());
		signIn();

		SettlementActivity activity = openRecords(1);
		ListView list = list(activity);
		assertEquals("149.10", rowText(list, 1, R.id.tv_total_to_settle_amount));
		// The pending range spans the first to the last day with payments, here three days back to
		// yesterday.
		String range = Util.getFormatTimeMD(today() - 3 * DAY) + "~" + Util.getFormatTimeMD(today() - DAY);
		assertEquals(app().getString(R.string.to_settle_date_range, range), rowText(list, 1, R.id.tv_to_settle_date_range));
		assertEquals(app().getString(R.string.next_settle_date, Util.getFormatTimeYMD(today() + DAY)),
				rowText(list, 1, R.id.tv_next_settle_date));
		assertTrue(row(list, 1).findViewById(R.id.bt_self_settlement).isEnabled());

		// Settles on the server directly. onRefresh then reloads, the count goes from 3 to 4, and
		// the new settled row appears at position 2.
		assertEquals("SUCCESS", settle("pay888").getString("status"));
		activity.onRefresh();
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("￥149.10", rowText(list, 2, R.id.tv_daily_settlement_amount));
		assertEquals("结算范围:" + range, rowText(list, 2, R.id.tv_daily_settlement_range));
		assertEquals(Util.getFormatTimeMD(System.currentTimeMillis()), rowText(list, 2, R.id.tv_daily_settlement_date));
		// After today's settlement the pending row shows a note that today's withdrawal is done in
		// place of its date range, while its amount still reads 149.10.
		assertEquals("今日（" + Util.getFormatTimeMD(System.currentTimeMillis()) + "）已提现",
				rowText(list, 1, R.id.tv_to_settle_date_range));
		assertEquals("149.10", rowText(list, 1, R.id.tv_total_to_settle_amount));
	}

	@Test
	public void loadMoreAsksForTheNextPageOfSettledRows() throws Exception {
		signIn();
		// Counts down so the oldest payment, 16.00 sixteen days back, is settled first. Each pass
		// pays on one day and settles it, leaving 16 settled rows.
		for (int i = 16; i >= 1; i--) {
			pay("13511112222", String.valueOf(i), today() - i * DAY + 3600000);
			settle("pay888");
		}
		// The first page holds 15 settled rows: 15 plus the pending row is 16, and 16 plus two is
		// 18. onLoadMore fetches the last one, giving 19, and the oldest row lands at position 17,
		// where 16.00 paid shows as 15.90.
		SettlementActivity activity = openRecords(16);
		activity.onLoadMore();
		waitFor(() -> list(activity).getAdapter().getCount() == 19);
		assertEquals("￥15.90", rowText(list(activity), 17, R.id.tv_daily_settlement_amount));
	}

	@Test
	public void theReloadViewWhenNothingIsCached() {
		signIn();
		// With the server stopped before the first open and nothing cached yet, no data arrives
		// and the reload layout is shown instead.
		server.stop();
		SettlementActivity activity = open(SettlementActivity.class, null);
		waitFor(() -> activity.findViewById(R.id.ll_settlements_reload).getVisibility() == View.VISIBLE);
	}

	@Test
	public void detailsOfTheLonePendingRowThenOfASettledPeriodFromTheCacheOnceLoaded() throws Exception {
		// Two payments on the same day two days back, the second an hour after the first, make one
		// pending period of 110.00.
		pay("13511112222", "100.00", today() - 2 * DAY + 3600000);
		pay("13511113333", "10.00", today() - 2 * DAY + 7200000);
		signIn();
		SettlementActivity records = openRecords(1);
		ListView list = list(records);
		list.performItemClick(row(list, 1), 1, 1);
		Intent pending = nextStarted(records);
		assertEquals("待结算", pending.getStringExtra("title"));
		ListView pendingList = (ListView) open(SettlementDetailsActivity.class, pending)
				.findViewById(R.id.lv_settlement_details_list);
		// Both the pending details and the settled details for these two payments fill five list
		// items.
		waitFor(() -> pendingList.getAdapter().getCount() == 5);
		assertEquals("应收金额110.00元", ((TextView) pendingList.getAdapter().getView(1, null, pendingList)
				.findViewById(R.id.tv_settlements_details_amount_origin)).getText().toString());

		// After settling and refreshing, the period moves to a settled row at position 2, whose
		// click opens the details under the settled title.
		settle("pay888");
		records.onRefresh();
		waitFor(() -> list.getAdapter().getCount() == 4);
		list.performItemClick(row(list, 2), 2, 2);
		Intent intent = nextStarted(records);
		assertEquals(SettlementDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("已结算", intent.getStringExtra("title"));

		SettlementDetailsActivity details = open(SettlementDetailsActivity.class, intent);
		ListView detailList = (ListView) details.findViewById(R.id.lv_settlement_details_list);
		waitFor(() -> detailList.getAdapter().getCount() == 5);
		ListAdapter adapter = detailList.getAdapter();
		// Position 2 holds the payment made later, by 13511113333.
		View newest = adapter.getView(2, null, detailList);
		assertEquals("13511113333", ((TextView) newest.findViewById(R.id.tv_settlements_details_content_phone)).getText().toString());

		// With the server stopped, the same intent still fills five items, so the settled period's
		// details now come from the cache written by the load above.
		server.stop();
		SettlementDetailsActivity cached = open(SettlementDetailsActivity.class, intent);
		ListView cachedList = (ListView) cached.findViewById(R.id.lv_settlement_details_list);
		waitFor(() -> cachedList.getAdapter().getCount() == 5);

		// The pending row still opens its own details after a settled row has been viewed.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("待结算", nextStarted(records).getStringExtra("title"));
	}

	@Test
	public void withdrawalAsksForAPasswordThenSettles() throws Exception {
		pay("13511112222", "100.00", today() - DAY + 3600000);
		signIn();
		// With no settle password on record, the withdrawal button first shows a dialog whose
		// positive button opens InputPasswordActivity to set one.
		SharedPrefsUtil.setHasSettlePassword(app(), false);
		SettlementActivity activity = openRecords(1);
		ListView list = list(activity);
		row(list, 1).findViewById(R.id.bt_self_settlement).performClick();
		Dialog alert = dialogWith(R.id.positive);
		alert.findViewById(R.id.positive).performClick();
		assertEquals(InputPasswordActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		SharedPrefsUtil.setHasSettlePassword(app(), true);
		row(list, 1).findViewById(R.id.bt_self_settlement).performClick();
		// With a password on record, the withdrawal dialog shows the masked card and the amount:
		// 100.00 paid yesterday gives 99.40.
		Dialog settle = dialogWith(R.id.tv_bank_card);
		assertEquals("****6789(招商银行)", ((TextView) settle.findViewById(R.id.tv_bank_card)).getText().toString());
		assertEquals(app().getString(R.string.settle_amount, "99.40"),
				((TextView) settle.findViewById(R.id.tv_settle_amount)).getText().toString());
		Button go = (Button) settle.findViewById(R.id.bt_settle);
		// An empty password is refused with a toast before any request is sent.
		go.performClick();
		assertEquals("请输入提现密码", toast());
		((EditText) settle.findViewById(R.id.et_settlement_password)).setText("wrong1");
		go.performClick();
		// The button stays disabled while the wrong password is checked, and is enabled again
		// after the error toast so the user can retry.
		assertFalse(go.isEnabled());
		waitForToast("提现密码错误");
		waitFor(go::isEnabled);
		((EditText) settle.findViewById(R.id.et_settlement_password)).setText("pay888");
		// The cached first page has expired by the time the withdrawal succeeds.
		for (File cached : new File(app().getCacheDir(), "ACache").listFiles()) {
			cached.delete();
		}
		go.performClick();
		// Success closes the dialog, shows a success message and reloads the list, which now has
		// the new settled row at position 2.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertFalse(settle.isShowing());
		assertTrue(((TextView) dialogWith(R.id.message).findViewById(R.id.message)).getText().toString()
				.startsWith("提现成功"));
		assertEquals("今日（" + Util.getFormatTimeMD(System.currentTimeMillis()) + "）已提现",
				rowText(list, 1, R.id.tv_to_settle_date_range));
		assertEquals("￥99.40", rowText(list, 2, R.id.tv_daily_settlement_amount));
	}

	@Test
	public void settlementPasswordIsResetThroughLoginPasswordIdAndSms() throws Exception {
		signIn();
		// The reset starts by confirming the login password, which leads on to the ID and SMS
		// check.
		InputPasswordActivity input = open(InputPasswordActivity.class, null);
		((EditText) input.findViewById(R.id.et_login_password)).setText(PASSWORD);
		click(input, R.id.bt_login_login);
		Intent verifyIntent = waitForStart(input);
		assertEquals(VerifyIdAndPhoneActivity.class.getName(), verifyIntent.getComponent().getClassName());

		VerifyIdAndPhoneActivity verify = open(VerifyIdAndPhoneActivity.class, verifyIntent);
		// The SMS hint shows the phone with only its first three and last four digits.
		assertEquals(app().getString(R.string.sms_hint, "138****8000"), text(verify, R.id.tv_sms_hint));
		// The code must already have been sent before the test can read it back and type it.
		waitForSmsCode(PHONE);
		((EditText) verify.findViewById(R.id.et_id)).setText("11010519491231002X");
		((EditText) verify.findViewById(R.id.et_sms_code)).setText(smsCode(PHONE));
		click(verify, R.id.bt_next);
		Intent changeIntent = waitForStart(verify);
		assertEquals(ChangeSettlementPasswordActivity.class.getName(), changeIntent.getComponent().getClassName());

		ChangeSettlementPasswordActivity change = open(ChangeSettlementPasswordActivity.class, changeIntent);
		((EditText) change.findViewById(R.id.et_new_password1)).setText("cash2024");
		((EditText) change.findViewById(R.id.et_new_password2)).setText("cash2024");
		click(change, R.id.bt_change_password);
		assertTrue(((TextView) dialogWith(R.id.message).findViewById(R.id.message)).getText().toString()
				.startsWith("\u63d0\u73b0\u5bc6\u7801\u8bbe\u7f6e\u6210\u529f"));
		// Setting the password also records locally that one now exists.
		assertTrue(SharedPrefsUtil.hasSettlePassword(app()));

		// A past-day payment gives something to settle. The old password is now refused, and only
		// the new one settles.
		pay("13511112222", "10.00", today() - DAY + 3600000);
		assertEquals("SETTLE_PASSWORD_INCORRECT", settle("pay888").getString("status"));
		assertEquals("SUCCESS", settle("cash2024").getString("status"));
	}
}
