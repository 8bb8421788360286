/*
 * Lets the merchant re-enter the current withdrawal password as the first step of resetting it;
 * the next button starts disabled and the text watcher is given it together with the password
 * field. Tapping next posts the password, hashed with MD5 and a salt, plus the stored merchant id
 * and token, from a worker thread. On a SUCCESS status the UI thread asks for an SMS code for the
 * stored phone, then opens VerifyIdAndPhoneActivity with the nonce the server returned and closes
 * this screen. Other statuses go to processCommonError, an unusable response shows a network error
 * toast, and the loading dialog is hidden in every case.
 */
package com.dranevex.cpmerchant.activity.resetpw;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.BaseActivity;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.GroupEditTextClickableWatcher;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.util.Md5Util;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class InputPasswordActivity extends BaseActivity implements View.OnClickListener, Clickable {
	private CommonTitleBar commonTitleBar;

	private Button bt_login_login;
	private TextView tv_find_password;
	private EditText et_login_password;

	private Pattern num_password = Pattern.compile("[0-9]{6}");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView() {
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		bt_login_login = (Button) findViewById(R.id.bt_login_login);
		// The login layout is reused here, so its login button is relabelled as the next-step
		// button.
		bt_login_login.setText("下一步");
		bt_login_login.setOnClickListener(this);

		// 头部标题栏
		initTitleBar();

		// 密码输入框
		EditText[] editTexts = { et_login_password };
		String[] rules = { "rule_string_password" };
		// There is one rule name per field, given in the same order as editTexts.
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(this, editTexts,
				rules, bt_login_login);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}

		// 登录按钮恢复默认状态，不可点击
		bt_login_login.setBackgroundColor(getResources().getColor(R.color.bt_disable));
		// The button starts disabled, and the watcher is handed the button along with the fields
		// so it can change that as the input changes.
		bt_login_login.setEnabled(false);
		bt_login_login.setClickable(false);

		// 找回提现密码标签
		tv_find_password = (TextView) findViewById(R.id.tv_find_password);
		tv_find_password.setOnClickListener(this);
	}

	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("设置提现密码");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's click handling runs first. The back button and its surrounding container
		// both close the screen.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_find_password:
			showFindPasswordDialog();
			break;
		case R.id.bt_login_login:
			verifyPassword();
			break;
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			finish();
			break;
		}
	}

	/**
	 * 验证密码
	 */
	private void verifyPassword() {
		Log.d("cp", "开始登录");
		final String password = et_login_password.getText().toString();

		// Whitespace-only input counts as empty: "   " trims to length 0, so a toast is shown, the
		// field is refocused and no request is sent.
		if (password == null || password.trim().length() == 0) {
			showToast("请输入密码", Toast.LENGTH_SHORT);
			et_login_password.requestFocus();
			return;
		} else {

			showLoadingDialog();

			// The request blocks, so it runs off the main thread, and every UI change is posted
			// back through handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					backgroundVerifyPassword(password);
					// 取消登录动画
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * 请求服务器做校验
	 * 
	 * @param password
	 */
	private void backgroundVerifyPassword(String password) {
		Log.d("cp", "backgroundVerifyPassword");
		HashMap<String, String> params = new HashMap<String, String>();
		// optString returns "" for a key that is missing, so an absent id or token is sent as an
		// empty value.
		JSONObject merchantObj = SharedPrefsUtil.loadMerchant(this);

		// The password never leaves the device as typed; only its salted MD5 hash is sent.
		params.put("password", Md5Util.encrypt(password, "PASSWORD_SALT_PLACEHOLDER"));
		params.put("auth", "true");
		params.put("merchant_id", merchantObj.optString("merchant_id"));
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		// The same usage tag is passed to requestVerifyCode on success, so the SMS code belongs to
		// this reset flow.
		params.put("usage", "reset_settle_pwd");
		params.put("merchant_token", merchantObj.optString("merchant_token"));

		JSONObject response = HttpUtil.postJson(Config.http_verify_password, params);
		if (isValidJson(response)) {
			final String status = response.optString("status", "");
			if ("SUCCESS".equals(status)) {
				final JSONObject data = response.optJSONObject("data");

				handler.post(new Runnable() {
					public void run() {
						gotoChangeSettlementPasswordActivity(data.optString("nonce"));
					}
				});

			} else {
				// Any status other than SUCCESS, including "" when the field is missing, is passed
				// on with the whole response.
				processCommonError(status, response);
			}

		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorToast();
				}
			});
		}

	}

	/**
	 * 进行上一层身份验证
	 * 
	 * @param nonce
	 */
	private void gotoChangeSettlementPasswordActivity(String nonce) {
		// The SMS code is requested before the next screen opens, because that screen starts its
		// resend countdown as soon as it is created.
		requestVerifyCode(SharedPrefsUtil.loadPhone(this), "reset_settle_pwd");

		// 跳转到身份验证界面
		Intent intent = new Intent(this, VerifyIdAndPhoneActivity.class);
		intent.putExtra("nonce", nonce);

		hideToast();

		startActivity(intent);
		// Finishing means that pressing back on the verification screen does not return to the
		// password step.
		finish();
	}

}
