/*
 * Checks that the signed-in merchant's payment list, pushed-payment notice and settlement list all
 * lay out with a real size on a small phone. The test makes payments through the server first,
 * then opens each screen and waits for its worker threads via waitFor before measuring. The push
 * step needs inFront so that the payment screen is the top task when the broadcast arrives.
 */
package com.dranevex.cpmerchant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.activity.SettlementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lays the signed-in merchant's screens out on a 480×800 phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenLayoutTest extends ServerTest {

	/** Fails unless each view under root is shown at a width and height above 0. */
	private static void assertShown(View root, int... ids) {
		// Each id is checked in turn, and the failure message names the resource entry, so the
		// first view that is missing, hidden or zero-sized stops the test.
		for (int id : ids) {
			View view = root.findViewById(id);
			assertTrue(root.getResources().getResourceEntryName(id) + " shown",
					view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		}
	}

	@Test
	public void theViewsThatThePaymentAndSettlementScreensFillOrListenToAreShown() throws Exception {
		// 24 * 3600 * 1000L is 86,400,000 ms, so this payment is dated one day back and the next
		// one now; the long suffix keeps the product out of int overflow.
		pay("13511112222", "20.00", System.currentTimeMillis() - 24 * 3600 * 1000L);
		pay("13633334444", "12.50", System.currentTimeMillis());
		signIn();
		PaymentActivity payments = openPayments();
		// The list loads on a worker thread, so its row views exist only after the main looper has
		// run the result.
		waitFor(() -> payments.findViewById(R.id.tv_payment_item_phone) != null);
		assertShown(payments.getWindow().getDecorView(), R.id.tv_payment_item_price, R.id.tv_payment_item_phone,
				R.id.tv_payment_item_time, R.id.iv_voice, R.id.tv_total_payment_yuan, R.id.rl_pay_scan);

		// Any code that asks the activity manager for the top task while handling the push sees
		// the payment screen.
		inFront(PaymentActivity.class);
		// The server's reply to the payment is itself the push message that gets broadcast.
		push(pay("13599998888", "66.00", System.currentTimeMillis()));
		Dialog notice = dialogWith(R.id.ib_pushed_payment_close);
		// waitFor idles the main looper once before checking, so this lets the dialog's layout
		// pass run and give it a size.
		waitFor(() -> true);
		assertShown(notice.getWindow().getDecorView(), R.id.ib_pushed_payment_close);
		notice.findViewById(R.id.ib_pushed_payment_close).performClick();
		// The close click dismisses the dialog at once, without a looper pass.
		assertFalse(notice.isShowing());

		SettlementActivity settlements = open(SettlementActivity.class, null);
		ListView records = (ListView) settlements.findViewById(R.id.lv_settlement_list);
		waitFor(() -> records.getAdapter().getCount() == 3);
		assertShown(settlements.getWindow().getDecorView(), R.id.lv_settlement_list, R.id.bt_self_settlement);
	}
}
