/*
 * Runs the second step of an SMS-verified merchant login. It collects a password and a six-digit
 * SMS code for the phone number from the "cellphone" extra, then posts them to the login endpoint
 * off the main thread. A 60-second TimeCount paces requests for a new code. When the user leaves
 * any way other than by back (is_back false), onPause saves the phone and typed code in the
 * "cp_merchant" preferences under a "hang_login_sms" marker, and onResume restores them;
 * deleteTemp clears that saved state on back or after a successful login. Network results reach
 * the views only through handler.post.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginSmsCodeActivity extends BaseActivity implements View.OnClickListener, Clickable {

	private EditText et_login_sms_code_password;
	private EditText et_login_sms_code;
	private Button bt_login_sms_login;
	private TextView tv_login_get_sms_code;
	private CommonTitleBar commonTitleBar;
	String phone;
	private TimeCount timeCount;
	private TextView tv_find_password;
	private boolean is_back = false;
	/**
	 * A code passes only if the whole string is exactly six ASCII digits: matches() needs a full
	 * match, so "12345" and "1234567" both fail.
	 */
	private Pattern num_password = Pattern.compile("[0-9]{6}");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_sms_code);
		initView();
		isClickable = false;
		// This is the first value of phone; onResume may replace it with the saved phone or a
		// valid extra.
		phone = getIntent().getStringExtra("cellphone");
	}

	private void initView() {

		et_login_sms_code_password = (EditText) findViewById(R.id.et_login_sms_code_password);
		et_login_sms_code = (EditText) findViewById(R.id.et_login_sms_code);
		tv_login_get_sms_code = (TextView) findViewById(R.id.tv_login_get_sms_code);
		tv_login_get_sms_code.setOnClickListener(this);
		bt_login_sms_login = (Button) findViewById(R.id.bt_login_sms_login);
		bt_login_sms_login.setOnClickListener(this);

		initTitleBar();
		// The two arrays pair by index: the password field is checked with "rule_string_password"
		// and the code field with "verify_six_num". The watcher sees every change in either field
		// and sets the login button's state.
		EditText[] editTexts = { et_login_sms_code_password, et_login_sms_code };
		String[] rules = { "rule_string_password", "verify_six_num" };
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(
				this, editTexts, rules, bt_login_sms_login);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}
		
		// 60000 ms counted in 1000 ms steps gives sixty ticks on the resend label, which switches
		// between the blue and light-gray colours. It starts at once, so the label is counting
		// down as soon as the screen opens.
		timeCount = new TimeCount(tv_login_get_sms_code, 60000L, 1000L, getResources().getColor(R.color.font_blue),getResources().getColor(R.color.font_light_gray));
		timeCount.start();
		// The button starts greyed out and unclickable until the watcher finds valid input in both
		// fields.
		bt_login_sms_login.setBackgroundColor(getResources().getColor(R.color.bt_disable));
		bt_login_sms_login.setClickable(false);
		bt_login_sms_login.setClickable(false);
		
		tv_find_password = (TextView) findViewById(R.id.tv_find_password);
		tv_find_password.setOnClickListener(this);

	
	}
	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("登录");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 保存临时信息
		if(!is_back){ // 按键状态，保存信息
			
			Log.d("cp", "可能是按下home键，需要保存状态");
			String sms_code = et_login_sms_code.getText().toString();
			SharedPreferences sp = getSharedPreferences("cp_merchant", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("temp_phone", phone);
			editor.remove("temp_pass");
			editor.putString("temp_sms", sms_code);
			// onResume checks for this marker value to tell that saved login state exists.
			editor.putString("hang_login_sms", "hang_login_sms");
			editor.commit();
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its ticks no longer reach the label once the activity is gone.
		timeCount.cancel();
	}
	private void deleteTemp() {
		Log.d("cp", "删除临时保存的数据");
		 SharedPreferences sp = getSharedPreferences("cp_merchant", MODE_PRIVATE);
		 SharedPreferences.Editor editor = sp.edit();
		 editor.remove("temp_phone");
		 editor.remove("temp_pass");
		 editor.remove("temp_sms");
		 editor.remove("hang_login_sms");
		 editor.commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){ // 按返回键
			// Set before super.onKeyDown so that the onPause caused by finishing skips saving and
			// does not rewrite the data just deleted.
			is_back = true;
			deleteTemp();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared so that a later pause, such as home, saves state again.
		is_back = false;
		SharedPreferences sp = getSharedPreferences("cp_merchant", MODE_PRIVATE);
		String hang_login_sms = sp.getString("hang_login_sms", "");
		if("hang_login_sms".equals(hang_login_sms)){ // 临时保存为悬挂
			phone = sp.getString("temp_phone", "");
			et_login_sms_code.setText(sp.getString("temp_sms", ""));
		}
		
		// A valid cellphone extra wins over the restored phone because it is assigned afterward;
		// Util.verifyPhone decides what counts as valid.
		String cellphone = getIntent().getStringExtra("cellphone");
		if(Util.verifyPhone(cellphone)){
			phone = cellphone;
		}
		Log.d("cp","传递过来的phone" + cellphone);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_find_password:
			showFindPasswordDialog();
			break;
		case R.id.tv_login_get_sms_code: // 获取验证码
			// Asks for a fresh code of type "activate" for the current phone and restarts the
			// sixty-second countdown.
			requestVerifyCode(phone, "activate"); 
			timeCount.start();
			break;
		case R.id.bt_login_sms_login: // 登录
			login();
			break;
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back: // 点击返回
			// Set before finish() for the same reason as in onKeyDown: the pause that follows must
			// not save state.
			is_back = true;
			deleteTemp();
			finish();
			break;
		}
	}

	private void login() {
		Log.d("cp", "登录账户");
		final String password = et_login_sms_code_password.getText().toString();
		final String dynCode = et_login_sms_code.getText().toString();

		// Only the SMS code is checked here. If it fails, a toast explains why and no request
		// starts.
		if (verifyDynCode(dynCode)) {
			showLoadingDialog();
			// The HTTP call runs on a worker thread. The loading dialog is hidden through the
			// handler after backgroundLogin returns, whatever the result.
			new Thread(new Runnable() {

				@Override
				public void run() {
					backgroundLogin(password,dynCode);
					handler.post(new Runnable() {
						public void run() {
							hideLoadingDialog();
						}
					});
				}
			}).start();

		}

	}

	private void backgroundLogin(String password,String dynCode) {
		Log.d("cp", "后台请求登录操作");
		HashMap<String, String> map = new HashMap<String, String>();
		// 跟保存的手机号做判断，如果不一样，密钥改回初始状态
		JSONObject user = SharedPrefsUtil.loadMerchant(this);
		map.put("cellphone", phone);
		// The password is sent only as an Md5Util digest with a salt.
		map.put("password", Md5Util.encrypt(password, "PASSWORD_SALT_PLACEHOLDER"));
		map.put("auth", "true");
		map.put("sms_auth_type", "login");
		map.put("sms_code", dynCode); // 密码和短信验证码
		// Config.merchant_secret_key is shared static state. It is reset to the default when the
		// stored merchant's phone differs from the one logging in (or none is stored). Otherwise
		// it takes the stored merchant_secret, falling back to the default if that is absent.
		String saved_phone = user
				.optString("cellphone", "");
		if (!saved_phone.equals(phone)) { // 请求的商户手机号，跟保存的参数不一样的
			Config.merchant_secret_key = "DEFAULT_MERCHANT_SECRET_PLACEHOLDER";
		} else { // 一样就是使用保存的密钥
			Config.merchant_secret_key = user.optString(
					"merchant_secret",
					"DEFAULT_MERCHANT_SECRET_PLACEHOLDER");
		}
		map.put("validate_option", "sms");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		JSONObject json = HttpUtil.postJson(Config.http_login, map);
		// A missing or invalid response only shows the network-error toast on the UI thread; no
		// field is cleared.
		if (!isValidJson(json)) {
			handler.post(new Runnable() {
				public void run() {
					showNetworkErrorToast();
				}
			});

		} else { 
			String status = json.optString("status", "");
			if ("SUCCESS".equals(status)) {// 登录成功
				// The response is stored as the current merchant. Then is_back and deleteTemp
				// clear the saved state, so the pause caused by moving to PaymentActivity does not
				// save it again.
				SharedPrefsUtil.saveMerchant(this, json);
				is_back = true;
				deleteTemp();
				Log.d("cp", "登录成功，进入用户主界面");
				handler.post(new Runnable() {
					public void run() {
						hideToast();
						gotoPaymentActivity();
					}
				});
			} else { // 失败
				// processCommonError handles the status first; after that, two statuses also clear
				// and focus the field they blame.
				processCommonError(status, json);
				if ("PASSWORD_INCORRECT".equals(status)) {
					handler.post(new Runnable() {
						public void run() {
							et_login_sms_code_password.setText("");
							et_login_sms_code_password.requestFocus();
						}
					});

				}
				if ("SMS_CODE_INVALID".equals(status)) {
					handler.post(new Runnable() {
						public void run() {
							et_login_sms_code.setText("");
							et_login_sms_code.requestFocus();
						}
					});
					
				}
				Log.d("cp", "登录失败，开始重试");
			}
		}
	}
	private void gotoInputPhoneActivity() {
		gotoActivity(InputPhoneActivity.class);
		
	}
	private void gotoPaymentActivity() {
		Intent intent = new Intent(this, PaymentActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing PaymentActivity in the task is reused and any
		// activities above it are removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	private boolean verifyDynCode(String dynCode) {
		boolean flag = false;
		// Null, empty or whitespace-only input gets a prompt and moves focus to the code field.
		// Malformed input gets a different toast but keeps the current focus.
		if (dynCode == null || dynCode.trim().length() == 0) {
			showToast("请输入验证码", Toast.LENGTH_SHORT);
			et_login_sms_code.requestFocus();
		} else {
			Matcher num_password_matcher = num_password.matcher(dynCode);
			if (!num_password_matcher.matches()) {
				showToast("请输入6位数字验证码", Toast.LENGTH_SHORT);
			} else {
				flag = true;
			}
		}

		return flag;
	}

	private boolean verifyPassword(String password) {
		boolean flag = false;
		// A whitespace-only password counts as empty here, the same way as in verifyDynCode.
		if (password == null || password.trim().length() == 0) {
			showToast("请输入支付密码", Toast.LENGTH_SHORT);
			et_login_sms_code_password.requestFocus();
		} else {
			flag = true;
		}
		return flag;
	}

	

}
