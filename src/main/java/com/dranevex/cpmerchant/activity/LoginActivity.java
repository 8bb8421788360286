/*
 * Password login screen for the phone number passed in the "cellphone" extra. The login button is
 * enabled by a group watcher under "rule_string_password". A click reads the password, shows a
 * loading dialog and posts a request with the hashed password and fixed flags through
 * HttpUtil.postJson on a worker thread. On "SUCCESS" the response is saved as the merchant record
 * and the payment screen opens. Any other status goes to processCommonError and resets the
 * password field and button; the title-bar back control finishes the screen.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.GroupEditTextClickableWatcher;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.util.Md5Util;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Clickable {

	private static final String TAG = "cp";

	private EditText et_login_password;
	private Button bt_login_login;
	private TextView tv_find_password;
	private CommonTitleBar commonTitleBar;

	/**
	 * Read from the intent after initView; it is null if the extra is missing, and is only used
	 * when a login request is built.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initView();
		phone = getIntent().getStringExtra("cellphone"); // 获取手机号
	}

	private void initView() {
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		bt_login_login = (Button) findViewById(R.id.bt_login_login);
		bt_login_login.setOnClickListener(this);

		initTitleBar();

		EditText[] editTexts = new EditText[] { et_login_password };
		String[] rules = new String[] { "rule_string_password" };
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(this, editTexts, rules,
				bt_login_login);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}

		bt_login_login.setBackgroundColor(getResources().getColor(R.color.bt_disable));
		bt_login_login.setEnabled(false);
		bt_login_login.setClickable(false);

		tv_find_password = (TextView) findViewById(R.id.tv_find_password);
		tv_find_password.setOnClickListener(this);
	}

	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("登录");

		// The back image is routed to onClick, where its id finishes the screen.
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_find_password:
			showFindPasswordDialog();
			break;
		case R.id.bt_login_login:
			login();
			break;
		case R.id.ib_title_bar_back:
		case R.id.rl_ib_title_bar_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 在后台登录
	 */
	private void login() {
		Log.d(TAG, "开始登录");

		// The password is read on the UI thread before the worker starts, so the worker never
		// touches the view.
		final String password = et_login_password.getText().toString();

		showLoadingDialog();

		new Thread(new Runnable() {

			@Override
			public void run() {
				backgroundLogin(password);
			}
		}).start();

	}

	private void backgroundLogin(String password) {
		Log.d(TAG, "后台请求登录操作");
		HashMap<String, String> map = new HashMap<String, String>();
		// Each attempt copies the stored merchant_secret, or a default when absent, into the
		// static Config.merchant_secret_key before posting.
		JSONObject user = SharedPrefsUtil.loadMerchant(this);
		map.put("cellphone", phone);
		// The password is salted and hashed through Md5Util; only the hash goes into the request
		// map.
		map.put("password", Md5Util.encrypt(password, "PASSWORD_SALT_PLACEHOLDER"));
		map.put("auth", "true");
		Config.merchant_secret_key = user.optString("merchant_secret", "YOUR_MERCHANT_SECRET");
		map.put("validate_option", "id");
		map.put("sms_auth_type", "login");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));

		JSONObject json = HttpUtil.postJson(Config.http_login, map);

		// The dialog is dismissed as soon as the response returns, before any branch, so every
		// outcome clears it.
		handler.post(new Runnable() {

			@Override
			public void run() {
				hideLoadingDialog();
			}
		});

		if (!isValidJson(json)) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showNetworkErrorToast();
				}
			});
		} else {
			// A missing status becomes an empty string and takes the failure branch.
			String status = json.optString("status", "");
			if ("SUCCESS".equals(status)) {
				// The whole response object is passed to saveMerchant, becoming the record that
				// loadMerchant returns later.
				SharedPrefsUtil.saveMerchant(this, json);
				Log.d(TAG, "登录成功，进入用户主界面");
				// 进入用户主界面
				handler.post(new Runnable() {

					@Override
					public void run() {
						gotoPaymentActivity();
					}
				});

			} else {
				// processCommonError runs on this worker thread. The posted reset then clears the
				// password, refocuses it and disables the button until the watcher sees a valid
				// password again.
				processCommonError(status, json);
				handler.post(new Runnable() {

					@Override
					public void run() {
						et_login_password.setText("");
						et_login_password.requestFocus();
						bt_login_login.setBackgroundColor(getResources().getColor(R.color.bt_disable));
						bt_login_login.setEnabled(false);
						bt_login_login.setClickable(false);
					}
				});

				Log.d(TAG, "登录失败，开始重试");
			}
		}

	}

	private void gotoPaymentActivity() {
		// The payment screen is started without finishing this one.
		Intent intent = new Intent(LoginActivity.this, PaymentActivity.class);
		hideToast();

		startActivity(intent);
	}

}
