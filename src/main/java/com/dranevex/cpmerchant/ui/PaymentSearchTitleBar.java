/*
 * Holds the title-bar views of the search dialog, looked up in the dialog's content, with setters
 * for the title and for showing its two buttons.
 */
package com.dranevex.cpmerchant.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;

public class PaymentSearchTitleBar {

	public Button ib_payment_search_slidingmenu;
	public RelativeLayout rl_ib_payment_search_slidingmenu;
	public TextView tv_payment_search_title;
	public Button ib_payment_search_go;
	public RelativeLayout rl_ib_payment_search_go;

	/**
	 * The dialog's content must already be set, or these lookups find nothing.
	 */
	public PaymentSearchTitleBar(Dialog dialog) {
		ib_payment_search_slidingmenu = (Button) dialog
				.findViewById(R.id.ib_payment_search_slidingmenu);
		rl_ib_payment_search_slidingmenu = (RelativeLayout) dialog.findViewById(R.id.rl_ib_payment_search_slidingmenu);
		tv_payment_search_title = (TextView) dialog
				.findViewById(R.id.tv_payment_search_title);
		ib_payment_search_go = (Button) dialog
				.findViewById(R.id.ib_payment_search_go);
		rl_ib_payment_search_go = (RelativeLayout) dialog.findViewById(R.id.rl_ib_payment_search_go);
	}

	public void setTitle(String title) {
		tv_payment_search_title.setText(title);
	}

	/**
	 * Only the Button changes visibility, not its surrounding RelativeLayout, which still takes
	 * clicks while the button is hidden. INVISIBLE keeps the button's space in the layout.
	 */
	public void setTitleBarLeftMainPageVisible(boolean visible) {
		ib_payment_search_slidingmenu.setVisibility(visible ? View.VISIBLE
				: View.INVISIBLE);
	}

	public void setPaymentSearchVisible(boolean visible) {
		ib_payment_search_go.setVisibility(visible ? View.VISIBLE
				: View.INVISIBLE);
	}
}
