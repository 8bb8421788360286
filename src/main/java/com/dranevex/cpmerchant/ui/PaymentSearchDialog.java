/*
 * Shows a top-anchored search dialog where the merchant types four digits, then opens
 * PaymentSearchResultActivity with them. The search text starts dark and turns blue and enabled
 * only while the field passes verify_four_num, as judged by a GroupEditTextClickableWatcher that
 * calls back setClickable. init builds the dialog and must run before show, dismiss or any click.
 */
package com.dranevex.cpmerchant.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.activity.PaymentSearchResultActivity;

public class PaymentSearchDialog implements Clickable, View.OnClickListener {

	private Activity activity;
	private Dialog dialog;
	private PaymentSearchTitleBar paymentSearchTitleBar;
	private TextView tv_payment_search;
	private EditText et_phone_last_four;
	/**
	 * Last state applied to the search text, so setClickable only touches the views when it flips;
	 * it starts false to match the dark colour set in init.
	 */
	boolean isClickable = false;

	public PaymentSearchDialog(Activity activity) {
		this.activity = activity;
	}

	public void init() {
		dialog = new Dialog(activity);
		dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		// requestWindowFeature has to come before setContentView, which is why the content is set
		// last.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.dialog_search_payment);

		paymentSearchTitleBar = new PaymentSearchTitleBar(dialog);
		paymentSearchTitleBar.setPaymentSearchVisible(true);
		paymentSearchTitleBar.setTitleBarLeftMainPageVisible(true);
		// Both the title-bar buttons and their surrounding layouts take clicks, so a tap on either
		// one reaches the same case in onClick.
		paymentSearchTitleBar.ib_payment_search_slidingmenu
				.setOnClickListener(this);
		paymentSearchTitleBar.ib_payment_search_go.setOnClickListener(this);
		paymentSearchTitleBar.rl_ib_payment_search_go.setOnClickListener(this);
		paymentSearchTitleBar.rl_ib_payment_search_slidingmenu.setOnClickListener(this);

		tv_payment_search = (TextView) dialog.findViewById(R.id.tv_payment_search);
		tv_payment_search.setOnClickListener(this);
		
		et_phone_last_four = (EditText) dialog
				.findViewById(R.id.et_phone_last_four);

		// One field and one rule, kept as parallel arrays for the watcher.
		EditText[] editTexts = { et_phone_last_four };
		String[] rules = { "verify_four_num" };
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(
				this, editTexts, rules, tv_payment_search);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}

		tv_payment_search.setTextColor(activity.getResources().getColor(R.color.dark));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Menu button: closes the dialog and goes to PaymentActivity, clearing anything above an
		// existing instance of it.
		case R.id.ib_payment_search_slidingmenu:
		case R.id.rl_ib_payment_search_slidingmenu:
			dialog.dismiss();
			Intent intent = new Intent(activity, PaymentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			break;
		// The go button in the search bar only closes the dialog.
		case R.id.ib_payment_search_go:
		case R.id.rl_ib_payment_search_go:
			dialog.dismiss();
			break;
		case R.id.tv_payment_search:
			dialog.dismiss();
			intent = new Intent(activity, PaymentSearchResultActivity.class);
			// The digits are copied into the extra before the field is cleared below. Clearing
			// also re-runs the watcher, so the search text follows the empty field.
			intent.putExtra("last_4_cellphone", et_phone_last_four.getText().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// 清空输入框
			et_phone_last_four.setText("");
			activity.startActivity(intent);
			break;
		}
	}

	@Override
	public void setClickable(boolean clickable, View tv) {
		// The tv argument is not used; only tv_payment_search is changed.
		if(isClickable!=clickable){
			tv_payment_search.setEnabled(clickable);
			tv_payment_search.setTextColor(clickable ? activity.getResources().getColor(R.color.font_blue)
					: activity.getResources().getColor(R.color.dark));
			isClickable = clickable;
		}
	}

	public void show() {
		// 设置弹出窗口参数
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Starts from the window's current attributes and overrides only the size: full width but
		// only as tall as the content, replacing the full-height layout set in init.
		lp.copyFrom(dialogWindow.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.TOP);

		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		
		// Focus goes to the field and the keyboard is forced visible so typing can start at once.
		et_phone_last_four.requestFocus();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}
	
	public void dismiss(){
		this.dialog.dismiss();
	}
}
