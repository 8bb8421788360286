/*
 * Entry screen where a merchant types a phone number, but on creation it first routes away based
 * on saved state. On first run it goes to the splash screen. If logged in, it goes to the payment
 * screen. Otherwise a pending SMS-login or activation flow stored in the "cp_merchant" preferences
 * is resumed. The Next button is enabled by a group watcher once the text passes "verify_phone"; a
 * click strips spaces, validates, and on a worker thread asks the server whether the number is
 * activated, which, compared with the saved merchant cellphone, selects password login, SMS-code
 * login or registration. A global-layout listener scrolls the root so the soft keyboard does not
 * cover the button.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.GroupEditTextClickableWatcher;
import com.dranevex.cpmerchant.ui.PhoneTextWatcher;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InputPhoneActivity extends BaseActivity implements View.OnClickListener, Clickable {

	private static final String TAG = "cp";

	private EditText et_login_phone;
	private Button bt_login_next;
	private PhoneTextWatcher phoneTextWatcher;
	/**
	 * Cellphone from the stored merchant record, written on the worker thread in
	 * backgroundIsActivated and compared there with the entered number.
	 */
	private String originalPhone;
	private RelativeLayout rl_root_input_phone;
	/**
	 * Bottom edge of the visible window frame, recomputed on every layout pass.
	 */
	private int root_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_input_phone);
		initView();
		isClickable = false;

		// 判断是否是第一次启动
		String is_first_boot = SharedPrefsUtil.loadValue(getApplicationContext(), "is_first_boot");
		// A missing, "true" or blank flag all count as a first boot; the null test comes first so
		// equals and trim never run on null.
		if (is_first_boot == null || is_first_boot.equals("true") || is_first_boot.trim().length() == 0) {
			// 第一次启动，保存标识位
			SharedPrefsUtil.save(getApplicationContext(), "is_first_boot", "false");
			// 第一次启动，进入splash页
			Intent intent = new Intent(InputPhoneActivity.this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// NO_HISTORY keeps the splash out of the back stack once it is left.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		} else {
			if (Util.isLogin(this)) {
				Log.d(TAG, "已登录用户，直接进入结账通知页面");
				Intent intent = new Intent(InputPhoneActivity.this, PaymentActivity.class);
				startActivity(intent);
			} else {
				// 判断是否正在验证登录短信验证码
				SharedPreferences sp = getSharedPreferences("cp_merchant", MODE_PRIVATE);
				String hang_login_sms = sp.getString("hang_login_sms", "");
				if ("hang_login_sms".equals(hang_login_sms)) {
					// 进入验证登录验证码页面
					Intent intent = new Intent(InputPhoneActivity.this, LoginSmsCodeActivity.class);
					startActivity(intent);
				} else {
					// 判断是否正在注册
					String hang_activate = sp.getString("hang_activate", "");
					if ("hang_activate".equals(hang_activate)) {
						// 进入手机号注册页面
						Intent intent = new Intent(InputPhoneActivity.this, RegisterPhoneActivity.class);
						startActivity(intent);
					}
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initView() {
		rl_root_input_phone = (RelativeLayout) this.findViewById(R.id.rl_root_input_phone);
		// The listener fires on every layout change, including keyboard show and hide, which is
		// what drives the scrolling below.
		rl_root_input_phone.getViewTreeObserver().addOnGlobalLayoutListener(new MyOnGlobalLayoutListener());
		et_login_phone = (EditText) findViewById(R.id.et_login_phone);

		phoneTextWatcher = new PhoneTextWatcher(et_login_phone);
		et_login_phone.addTextChangedListener(phoneTextWatcher);

		bt_login_next = (Button) findViewById(R.id.bt_login_next);
		bt_login_next.setOnClickListener(this);
		bt_login_next.setClickable(false);

		// The arrays pair by index: rules[i] is the check applied to editTexts[i].
		EditText[] editTexts = new EditText[] { et_login_phone };
		String[] rules = new String[] { "verify_phone" };
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(this, editTexts, rules,
				bt_login_next);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}

		// The button starts grey, disabled and unclickable; only the group watcher turns it on.
		bt_login_next.setBackgroundColor(getResources().getColor(R.color.bt_disable));
		bt_login_next.setEnabled(false);
		bt_login_next.setClickable(false);

		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		tv_version.setText("V1.4.1");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The field text can contain spaces, so format removes them before verifyPhone sees the
		// number.
		String phone = String.valueOf(et_login_phone.getText());
		phone = format(phone);
		Log.d(TAG, "input phone: " + phone);
		// An invalid number shows a toast and sends no request.
		if (!Util.verifyPhone(phone)) {
			showToast("手机号输入错误", Toast.LENGTH_SHORT);
		} else {
			isActivated(phone);
		}
	}

	/**
	 * Uses metrics, input_top and handler inherited from BaseActivity.
	 */
	class MyOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			Log.d(TAG, "onGlobalLayout");
			// 对比root高度
			Rect rect = new Rect();
			rl_root_input_phone.getWindowVisibleDisplayFrame(rect);
			Log.d(TAG, "可见的rect " + rect.flattenToString());

			root_height = rect.bottom;

			// A gap over 200 px between screen height and visible bottom is taken as the keyboard
			// being shown. For example, 1920 and 1100 give 820, so the keyboard branch runs; 1920
			// and 1900 give 20, so the hidden branch runs.
			if (metrics.heightPixels - rect.bottom > 200) {
				Log.d(TAG, "输入法弹出");
				// 显示输入法,需要移动
				int[] xy = new int[2];
				bt_login_next.getLocationOnScreen(xy);
				final int bt_bottom = xy[1] + bt_login_next.getHeight();
				Log.d(TAG, "底部高度" + bt_bottom);
				Log.d(TAG, "可见高度" + root_height);
				Log.d(TAG, "相差距离" + (root_height - input_top - bt_bottom));
				// How far the button bottom sits below the visible bottom, offset by input_top.
				// For example, bt_bottom 1250, root_height 1100 and input_top 0 give 150, so the
				// root scrolls up 150 px. Scrolls are posted so they run after the current layout
				// pass.
				final int dist = bt_bottom - root_height + input_top;
				if (dist > 0) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							Log.d(TAG, "滑动距离" + dist);
							rl_root_input_phone.scrollBy(0, dist);
						}
					});

				}
				
				// With a negative dist, a visible bottom within 30 px of screen height is only
				// logged; otherwise scrollBy with the negative value moves the content back down.
				if(dist <0){
					Log.d(TAG, "root height " + root_height);
					Log.d(TAG, "window height " + metrics.heightPixels);
					if(Math.abs(root_height - metrics.heightPixels) < 30){
						Log.d(TAG, "输入法没有弹出");
					}else{
						handler.post(new Runnable(){
	
							@Override
							public void run() {
								Log.d(TAG, "反向　滑动距离" + (-dist));
								rl_root_input_phone.scrollBy(0, dist);
							}
							
						});
					}
				}
			} else {
				Log.d(TAG, "输入法隐藏");
				// 滑动到起始位置
				handler.post(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "恢复原位");
						rl_root_input_phone.scrollTo(0, 0);
					}
				});
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A reused instance receiving "logout" = true clears the phone field; any other intent
		// leaves the typed text in place.
		boolean isLogout = intent.getBooleanExtra("logout", false);
		if (isLogout) {
			et_login_phone.setText("");
		}
	}

	/**
	 * 判断手机是否已经被激活
	 */
	private void isActivated(final String phone) {
		// The dialog is hidden by a runnable posted after backgroundIsActivated returns, whatever
		// the outcome. Because posts on one handler run in order, it is hidden after any
		// navigation posted inside that call.
		showLoadingDialog();

		new Thread(new Runnable() {

			@Override
			public void run() {
				backgroundIsActivated(phone);

				handler.post(new Runnable() {

					@Override
					public void run() {
						hideLoadingDialog();
					}
				});
			}
		}).start();

	}

	private void backgroundIsActivated(final String phone) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("cellphone", phone);
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("auth", "true");
		map.put("merchant_secret", "YOUR_MERCHANT_SECRET");

		JSONObject json = HttpUtil.getJson(Config.http_is_activated, map);
		// An invalid response shows the network error toast and leaves the user on this screen.
		if (!isValidJson(json)) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showNetworkErrorToast();
				}
			});
		} else {
			// A missing "data" value reads as false, which sends the user to registration.
			boolean isActivated = json.optBoolean("data", false);
			Log.d(TAG, "isActivated: " + isActivated);

			// A record without a cellphone yields an empty string from optString, so the
			// comparison below falls through to the SMS path.
			originalPhone = SharedPrefsUtil.loadMerchant(this).optString("cellphone");
			if (isActivated) {
				if (originalPhone.equals(phone)) {
					Log.d(TAG, "旧手机登录界面");
					// 进入登录页面
					handler.post(new Runnable() {

						@Override
						public void run() {
							gotoLoginActivity(phone);
						}
					});
				} else {
					Log.d(TAG, "新手机登录界面");
					// The login code is requested synchronously on this worker thread, so the code
					// screen opens only after that request returns.
					backgroundRequestVerifyCode(phone, "login");
					// 进入验证码登录页面
					handler.post(new Runnable() {

						@Override
						public void run() {
							gotoLoginSmsCodeActivity(phone);
						}
					});

				}

			} else {
				// 进入激活页面
				requestVerifyCode(phone, "activate");
				handler.post(new Runnable() {

					@Override
					public void run() {
						gotoRegisterActivity(phone);
					}
				});
			}
		}
	}

	private void gotoLoginActivity(String phone) {
		Intent intent = new Intent(InputPhoneActivity.this, LoginActivity.class);
		// NO_HISTORY drops the password screen from the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("cellphone", phone);
		// Any toast still showing is dismissed so it does not linger over the next screen.
		hideToast();

		startActivity(intent);
	}

	private void gotoLoginSmsCodeActivity(String phone) {
		Intent intent = new Intent(InputPhoneActivity.this, LoginSmsCodeActivity.class);
		intent.putExtra("cellphone", phone);
		hideToast();

		startActivity(intent);
	}

	private void gotoRegisterActivity(String phone) {
		Intent intent = new Intent(this, RegisterPhoneActivity.class);
		intent.putExtra("cellphone", phone);
		hideToast();

		startActivity(intent);
	}

	/**
	 * Null or blank input comes back unchanged; otherwise every ASCII space is removed, e.g. "138
	 * 1234 5678" becomes "13812345678".
	 */
	private String format(String phone) {
		if (phone == null || phone.trim().length() == 0) {
			return phone;
		} else {
			phone = phone.replaceAll(" ", "");
		}
		return phone;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean result;
		switch (keyCode) {
		// Back sends the user to the home screen instead of finishing this activity; returning
		// true consumes the event.
		case KeyEvent.KEYCODE_BACK: {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			result = true;
			break;
		}
		default: {
			result = super.onKeyDown(keyCode, e);
			break;
		}
		}
		return result;
	}

}
