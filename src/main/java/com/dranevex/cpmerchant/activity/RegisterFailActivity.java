/*
 * Shows the registration-failure screen, whose hint ends with the service phone number in colour.
 * Tapping the hint places a call, and the back button clears temporary data and returns to
 * InputPhoneActivity. It extends Activity directly rather than BaseActivity.
 */
package com.dranevex.cpmerchant.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;

public class RegisterFailActivity extends Activity implements View.OnClickListener {

	private Button bt_register_fail_back;

	private TextView tv_register_fail_hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_fail);

		bt_register_fail_back = (Button) findViewById(R.id.bt_register_fail_back);
		bt_register_fail_back.setOnClickListener(this);
		tv_register_fail_hint = (TextView) findViewById(R.id.tv_register_fail_hint);
		tv_register_fail_hint.setOnClickListener(this);
		
		// The hint is built as HTML: the description, a space, then dail_phone wrapped in a font
		// tag, which Html.fromHtml renders in colour.
		StringBuffer hint = new StringBuffer(getResources().getString(R.string.register_fail_desc));
		hint.append(" ");
		hint.append("<font color=#157efb>");
		hint.append(getResources().getString(R.string.dail_phone));
		hint.append("</font>");
		
		tv_register_fail_hint.setText(Html.fromHtml(hint.toString()));
		((TextView) findViewById(R.id.tv_version)).setText("V1.4.1");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_register_fail_hint: 
			callMerchantService();
			break;
		case R.id.bt_register_fail_back:
			Intent intent = new Intent(RegisterFailActivity.this, InputPhoneActivity.class);
			// With CLEAR_TOP, an InputPhoneActivity already in the task is reused and every
			// activity above it is closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SharedPrefsUtil.deleteTemp(this);
			startActivity(intent);
			break;
		}
	}

	private void callMerchantService() {
		// ACTION_CALL dials at once without the dialer screen, which needs the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "400-000-0000"));
		startActivity(intent);
	}

}
