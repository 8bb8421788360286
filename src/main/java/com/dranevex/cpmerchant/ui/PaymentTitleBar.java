/*
 * Holds the payment screen's title-bar views, looked up in the activity's current layout, with
 * setters for the title, the visibility of both buttons and a listener for taps on the title.
 */
package com.dranevex.cpmerchant.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;

public class PaymentTitleBar {

	public Button ib_payment_slidingmenu;
	public TextView tv_payment_title;
	public Button ib_payment_search;

	/**
	 * Must be built after the activity's setContentView so the lookups find the views.
	 */
	public PaymentTitleBar(Activity activity) {
		ib_payment_slidingmenu = (Button) activity
				.findViewById(R.id.ib_payment_slidingmenu);
		tv_payment_title = (TextView) activity
				.findViewById(R.id.tv_payment_title);
		ib_payment_search = (Button) activity
				.findViewById(R.id.ib_payment_search);
	}

	public void setTitle(String title) {
		tv_payment_title.setText(title);
	}

	public void setTitleBarLeftMainPageVisible(boolean visible) {
		ib_payment_slidingmenu.setVisibility(visible ? View.VISIBLE
				: View.INVISIBLE);
	}

	public void setPaymentSearchVisible(boolean visible) {
		ib_payment_search.setVisibility(visible ? View.VISIBLE
				: View.INVISIBLE);
	}
	
	/**
	 * The listener is attached to the title text, so tapping the title runs it.
	 */
	public void  setOnRefreshListener(View.OnClickListener clickListener){
		tv_payment_title.setOnClickListener(clickListener);
	}
}
