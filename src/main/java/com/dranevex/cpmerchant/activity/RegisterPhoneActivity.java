/*
 * The second step of activation. The phone number comes in the intent extra cellphone, the user
 * enters the SMS code and the new password twice, and activate sends them from a worker thread to
 * the activate endpoint. Half-filled fields survive leaving the app through SharedPreferences:
 * onPause saves them unless is_back is set, and onResume restores them. Every path that really
 * leaves the screen sets is_back and deletes the saved copy first. A SUCCESS reply stores the
 * merchant and opens the payments screen.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.GroupEditTextClickableWatcher;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.TimeCount;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.Md5Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 激活账户：输入短信验证码并设置两次登录密码，同意协议后激活，成功即登录。
 */
public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener, Clickable {

	private EditText et_sms_code;
	private EditText et_new_password1;
	private EditText et_new_password2;
	private TextView tv_get_sms_code;
	private Button bt_next;
	private TimeCount timeCount;
	/**
	 * The number the code and the activation are for. It is taken from the intent first and may be
	 * replaced in onResume by the saved draft, then by a valid intent value.
	 */
	private String phone;
	/**
	 * Set when the screen is left on purpose (back key, title back, success, not registered), so
	 * that onPause skips saving the draft.
	 */
	private boolean is_back = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone);
		initView();
		isClickable = false;
		phone = getIntent().getStringExtra("cellphone");
	}

	private void initView() {
		CommonTitleBar commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("激活账户");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);

		et_sms_code = (EditText) findViewById(R.id.et_sms_code);
		et_new_password1 = (EditText) findViewById(R.id.et_new_password1);
		et_new_password2 = (EditText) findViewById(R.id.et_new_password2);
		tv_get_sms_code = (TextView) findViewById(R.id.tv_get_sms_code);
		tv_get_sms_code.setOnClickListener(this);
		findViewById(R.id.tv_agreement).setOnClickListener(this);
		bt_next = (Button) findViewById(R.id.bt_next);
		bt_next.setOnClickListener(this);

		// Fields and rule names line up by index: the code must be six digits, and both passwords
		// follow the password rule.
		EditText[] editTexts = { et_sms_code, et_new_password1, et_new_password2 };
		String[] rules = { "verify_six_num", "rule_string_password", "rule_string_password" };
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(this, editTexts, rules,
				bt_next);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}
		// The button starts grey and disabled; the watcher built above holds the same button and
		// the field rules.
		bt_next.setBackgroundColor(getResources().getColor(R.color.bt_disable));
		bt_next.setEnabled(false);
		bt_next.setClickable(false);

		// A 60-second countdown on the get-code text with one-second ticks, using blue and light
		// grey. It starts as soon as the screen is built, so the link is already counting down on
		// first display.
		timeCount = new TimeCount(tv_get_sms_code, 60000L, 1000L, getResources().getColor(R.color.font_blue),
				getResources().getColor(R.color.font_light_gray));
		timeCount.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		is_back = false;
		SharedPreferences sp = getSharedPreferences("cp_merchant", MODE_PRIVATE);
		if ("hang_activate".equals(sp.getString("hang_activate", ""))) { // 恢复未完成的激活
			// Draft values replace whatever the fields hold; any missing key gives an empty
			// string.
			phone = sp.getString("temp_phone", "");
			et_sms_code.setText(sp.getString("temp_sms", ""));
			et_new_password1.setText(sp.getString("temp_p1", ""));
			et_new_password2.setText(sp.getString("temp_p2", ""));
		}
		// Runs after the draft, so a valid number in the intent wins over the saved one; a missing
		// or invalid extra keeps the draft's number.
		String cellphone = getIntent().getStringExtra("cellphone");
		if (Util.verifyPhone(cellphone)) {
			phone = cellphone;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!is_back) { // 可能是按下home键，保存状态
			// commit writes synchronously, so the draft is on disk before onPause returns.
			SharedPreferences.Editor editor = getSharedPreferences("cp_merchant", MODE_PRIVATE).edit();
			editor.putString("temp_phone", phone);
			editor.putString("temp_sms", et_sms_code.getText().toString());
			editor.putString("temp_p1", et_new_password1.getText().toString());
			editor.putString("temp_p2", et_new_password2.getText().toString());
			editor.putString("hang_activate", "hang_activate");
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so it no longer updates the view once the screen is gone.
		timeCount.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The draft is cleared before the default handling closes the screen, and is_back
			// stops the following onPause from saving it again.
			is_back = true;
			SharedPrefsUtil.deleteTemp(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_get_sms_code:
			// Requests a new code for the current phone with the tag activate and restarts the
			// 60-second countdown.
			requestVerifyCode(phone, "activate");
			timeCount.start();
			break;
		case R.id.tv_agreement:
			startActivity(new Intent(this, AgreementActivity.class));
			break;
		case R.id.bt_next:
			activate();
			break;
		case R.id.ib_title_bar_back:
		case R.id.rl_ib_title_bar_back:
			is_back = true;
			SharedPrefsUtil.deleteTemp(this);
			finish();
			break;
		}
	}

	private void activate() {
		final String sms_code = et_sms_code.getText().toString();
		final String password = et_new_password1.getText().toString();
		// Only equality is checked here; a mismatch returns before any loading dialog or network
		// call.
		if (!password.equals(et_new_password2.getText().toString())) {
			showToast("两次输入的密码不一致", Toast.LENGTH_SHORT);
			return;
		}
		showLoadingDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundActivate(sms_code, password);
				// Posted after backgroundActivate returns, so it runs after any UI work that
				// method posted, because one handler runs its posts in order.
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideLoadingDialog();
					}
				});
			}
		}).start();
	}

	private void backgroundActivate(String sms_code, String password) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cellphone", phone);
		map.put("sms_code", sms_code);
		// Only a salted MD5 of the password is sent, computed as the MD5 of the password followed
		// by the salt.
		map.put("password", Md5Util.encrypt(password, "PASSWORD_SALT_PLACEHOLDER"));
		map.put("auth", "true");
		map.put("merchant_secret", "MERCHANT_SECRET_PLACEHOLDER");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		JSONObject json = HttpUtil.postJson(Config.http_activate, map);
		// On a missing or invalid reply, only the network error toast is shown and nothing else
		// changes.
		if (!isValidJson(json)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorToast();
				}
			});
			return;
		}
		String status = json.optString("status", "");
		if ("SUCCESS".equals(status)) {
			// Saves the merchant from the reply, then marks the exit as deliberate and deletes the
			// draft, so the onPause that finish triggers does not write it back.
			SharedPrefsUtil.saveMerchant(this, json);
			is_back = true;
			SharedPrefsUtil.deleteTemp(this);
			Log.d("cp", "激活成功，进入用户主界面");
			handler.post(new Runnable() {
				@Override
				public void run() {
					hideToast();
					gotoActivity(PaymentActivity.class);
					finish();
				}
			});
		} else if ("NOT_REGISTERED".equals(status)) {
			// is_back keeps the draft from being saved when the failure screen covers this one;
			// here the draft is not deleted and this screen stays open.
			is_back = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(RegisterPhoneActivity.this, RegisterFailActivity.class));
				}
			});
		} else {
			// Any other status goes to the shared error handling. SMS_CODE_INVALID also clears and
			// focuses the code field, so only the code has to be typed again.
			processCommonError(status, json);
			if ("SMS_CODE_INVALID".equals(status)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						et_sms_code.setText("");
						et_sms_code.requestFocus();
					}
				});
			}
		}
	}
}
