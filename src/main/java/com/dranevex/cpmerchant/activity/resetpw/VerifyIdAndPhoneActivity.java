/*
 * Second step of the withdrawal-password reset: the merchant types an ID number and the six-digit
 * SMS code sent for the stored phone, whose masked form is shown as a hint. The resend countdown
 * starts at once, since the previous screen already requested a code, and tapping the get-code
 * label requests a new code and restarts it. Next checks the code's format locally, then a worker
 * thread posts it with the ID number, the nonce received from InputPasswordActivity and the stored
 * merchant credentials. On SUCCESS, ChangeSettlementPasswordActivity opens with the server's new
 * nonce and the typed ID number, and this screen closes. Other statuses go to processCommonError,
 * and an unusable response shows a network error toast.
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
import com.dranevex.cpmerchant.util.DialogUtil;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.RuleUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.TimeCount;
import com.dranevex.cpmerchant.util.Util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VerifyIdAndPhoneActivity extends BaseActivity implements View.OnClickListener, Clickable {
	private CommonTitleBar commonTitleBar;
	private TextView tv_cannot_rcv_sms;
	private TextView tv_get_sms_code, tv_sms_hint;
	private Button bt_next;
	/**
	 * This is taken from the starting intent and sent with this screen's request.
	 */
	private String nonce;

	private EditText et_id, et_sms_code;

	/**
	 * matches() needs the whole string to fit: "123456" passes, while "12345", "1234567" and
	 * "12a456" fail.
	 */
	private Pattern num_password = Pattern.compile("[0-9]{6}");
	private TimeCount timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_id_and_phone);
		initView();
		isClickable = false;
		// getExtras() must return a bundle here; InputPasswordActivity always puts "nonce" on the
		// intent it starts.
		nonce = getIntent().getExtras().getString("nonce");

	}

	private void initView() {
		et_id = (EditText) findViewById(R.id.et_id);
		et_sms_code = (EditText) findViewById(R.id.et_sms_code);
		tv_get_sms_code = (TextView) findViewById(R.id.tv_get_sms_code);
		tv_get_sms_code.setOnClickListener(this);

		bt_next = (Button) findViewById(R.id.bt_next);
		bt_next.setOnClickListener(this);

		// 头部标题栏
		initTitleBar();

		// 身份证号和验证码输入框
		EditText[] editTexts = { et_id, et_sms_code };
		// The ID field only has to be non-empty, while the code field must be six digits.
		String[] rules = { "verify_not_null_string", "verify_six_num" };
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(this, editTexts,
				rules, bt_next);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}

		// 倒计时
		timeCount = new TimeCount(tv_get_sms_code, 60000L, 1000L, getResources().getColor(R.color.font_blue),
				getResources().getColor(R.color.font_light_gray));
		// 60000 ms in 1000 ms steps gives 60 one-second ticks on the get-code label, passing the
		// two colours.
		timeCount.start();

		// 下一步按钮恢复默认状态，不可点击
		bt_next.setBackgroundColor(getResources().getColor(R.color.bt_disable));
		bt_next.setClickable(false);
		// Next stays disabled until the watcher accepts both fields.
		bt_next.setEnabled(false);

		// 收不到验证码
		tv_cannot_rcv_sms = (TextView) findViewById(R.id.tv_cannot_rcv_sms);
		tv_cannot_rcv_sms.setOnClickListener(this);

		// 验证码提示
		tv_sms_hint = (TextView) findViewById(R.id.tv_sms_hint);
		// The stored phone number is shown only in masked form, inside the sms_hint text.
		tv_sms_hint.setText(getResources().getString(R.string.sms_hint, Util.getMaskedPhoneNum(SharedPrefsUtil.loadPhone(getApplicationContext()))));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown is cancelled when the screen is destroyed so it no longer runs against
		// tv_get_sms_code.
		timeCount.cancel();
	}

	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("设置提现密码");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			finish();
			break;
		case R.id.bt_next:
			backgroundVerifyIDAndPhonePrepare();
			break;

		case R.id.tv_cannot_rcv_sms:
			DialogUtil.showNotReceiveSMSDialog(this);
			break;

		case R.id.tv_get_sms_code:
			// Each tap sends a new code for the same usage tag and restarts the 60-second
			// countdown.
			requestVerifyCode(SharedPrefsUtil.loadPhone(this), "reset_settle_pwd");
			timeCount.start();
			break;

		}
	}

	/**
	 * 验证身份信息
	 */
	private void backgroundVerifyIDAndPhonePrepare() {
		Log.d("cp", "登录账户");
		final String id = et_id.getText().toString();
		final String dynCode = et_sms_code.getText().toString();

		// 验证码
		if (!verifyDynCode(dynCode)) {
			return;
		}

		showLoadingDialog();

		// The request runs on a worker thread, and the loading dialog is hidden afterwards through
		// handler, whatever the result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundVerifyIDAndPhone(id, dynCode);
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideLoadingDialog();
					}
				});
			}
		}).start();

	}

	/**
	 * 请求服务器做校验
	 * 
	 * @param id
	 * @param dynCode
	 */
	private void backgroundVerifyIDAndPhone(String id, String dynCode) {
		Log.d("cp", "后台请求登录操作");
		HashMap<String, String> params = new HashMap<String, String>();
		JSONObject merchantObj = SharedPrefsUtil.loadMerchant(this);

		params.put("auth", "true");
		params.put("merchant_id", merchantObj.optString("merchant_id"));
		// The nonce from the password step goes back to the server alongside the SMS code and ID
		// number.
		params.put("nonce", nonce);
		params.put("merchant_token", merchantObj.optString("merchant_token"));
		params.put("sms_code", dynCode);
		params.put("identity_id", id);
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));

		JSONObject response = HttpUtil.postJson(Config.http_reset_settle_password_nonce, params);
		if (isValidJson(response)) {
			final String status = response.optString("status", "");
			if ("SUCCESS".equals(status)) {

				final JSONObject data = response.optJSONObject("data");
				handler.post(new Runnable() {
					public void run() {
						hideToast();
						// The response's fresh nonce, not the one this screen received, is passed
						// on to the next step.
						gotoChangeSettlementPasswordActivity(data.optString("nonce"));
					}
				});

			} else {
				// Non-SUCCESS statuses are passed on with the full response, and the user stays on
				// this screen to try again.
				processCommonError(status, response);
				Log.d("cp", "登录失败，开始重试");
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

	private void gotoChangeSettlementPasswordActivity(String nonce) {
		// 跳转到设置提现密码界面
		Intent intent = new Intent(this, ChangeSettlementPasswordActivity.class);
		intent.putExtra("nonce", nonce);
		// This runs on the UI thread through handler, so the ID number is read from the field at
		// the moment the screen changes.
		intent.putExtra("identity_id", et_id.getText().toString());
		startActivity(intent);
		// Finishing removes this step from the back stack once the password screen opens.
		finish();
	}

	/**
	 * 验证短信验证码
	 * 
	 * @param dynCode
	 */
	private boolean verifyDynCode(String dynCode) {
		// Whitespace-only input is treated as empty, and focus moves to the code field.
		if (dynCode == null || dynCode.trim().length() == 0) {
			showToast("请输入验证码", Toast.LENGTH_SHORT);
			et_sms_code.requestFocus();
			return false;
		} else {
			Matcher matcher = num_password.matcher(dynCode);
			if (!matcher.matches()) {
				showToast("请输入6位数字验证码", Toast.LENGTH_SHORT);
				return false;
			}

			return true;
		}
	}

	/**
	 * 验证身份证号
	 * 
	 * @param id
	 */
	private boolean verifyID(String id) {
		if (id == null || id.trim().length() == 0) {
			showToast("请输入身份证号", Toast.LENGTH_SHORT);
			et_id.requestFocus();
			return false;
		} else {
			if (!RuleUtil.verifyIDCardNo(id)) {
				showToast("身份证号输入有误", Toast.LENGTH_SHORT);
				return false;
			}

			return true;
		}
	}
}
