/*
 * Lets a signed-in merchant change the login password. The three password fields feed one shared
 * watcher together with the submit button. A click runs local checks, then a background thread
 * posts the old and new passwords, hashed through Md5Util, along with merchant credentials loaded
 * from shared preferences. Results reach the UI through the inherited handler: a network error
 * toast, a success toast followed by a return to settings, or cleared fields after a failure. Two
 * view-tree listeners cooperate on the soft keyboard: one records the visible bottom in
 * root_height, and the other reads it to scroll the root so the widget below the focused field
 * stays visible.
 */
package com.dranevex.cpmerchant.activity.resetpw;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.BaseActivity;
import com.dranevex.cpmerchant.activity.SettingsActivity;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.GroupEditTextClickableWatcher;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.util.Md5Util;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener, Clickable {
	private CommonTitleBar commonTitleBar;
	private EditText et_old_password;
	private EditText et_new_password1;
	private EditText et_new_password2;
	private Button bt_change_password;
	private TextView tv_find_password;

	String old_password;
	String new_password1;
	String new_password2;
	/**
	 * Root layout that both view-tree listeners are attached to and that gets scrolled when a
	 * field takes focus.
	 */
	private RelativeLayout rl_root_change_password;
	/**
	 * 可见区域底部的坐标
	 */
	private int root_height;
	/**
	 * 获得焦点的控件id
	 */
	private int focus_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		initView();
		isClickable = false;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		// Registered on the root's ViewTreeObserver, so they fire for layout and focus changes
		// anywhere in the window, not just in this layout.
		rl_root_change_password = (RelativeLayout) this
				.findViewById(R.id.rl_root_change_password);
		// 监听软键盘出现的事件
		rl_root_change_password.getViewTreeObserver()
				.addOnGlobalLayoutListener(new MyOnGlobalLayoutListener());
		// 监听获得焦点的控件
		rl_root_change_password
				.getViewTreeObserver()
				.addOnGlobalFocusChangeListener(
						new MyOnGlobalFocusChangeListener());

		et_old_password = (EditText) this.findViewById(R.id.et_old_password);
		et_new_password1 = (EditText) this.findViewById(R.id.et_new_password1);
		et_new_password2 = (EditText) this.findViewById(R.id.et_new_password2);

		bt_change_password = (Button) this.findViewById(R.id.bt_change_password);
		bt_change_password.setOnClickListener(this);

		initTitleBar();

		// The two arrays are paired by index, so each field gets the rule at the same position;
		// they must stay the same length and order.
		EditText[] editTexts = { et_old_password, et_new_password1,
				et_new_password2 };
		String[] rules = { "rule_string_password", "rule_string_password",
				"rule_string_password" };// 验证规则
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(
				this, editTexts, rules, bt_change_password);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}

		// The button starts grey and disabled; after this only the watcher and the mismatch branch
		// in changePassword change its state.
		bt_change_password.setBackgroundColor(getResources().getColor(
				R.color.bt_disable));
		bt_change_password.setEnabled(false);
		bt_change_password.setClickable(false);

		tv_find_password = (TextView) this.findViewById(R.id.tv_find_password);
		tv_find_password.setOnClickListener(this);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);

		commonTitleBar.setTitle("\u4fee\u6539\u767b\u5f55\u5bc6\u7801");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click first, then the ids below are matched.
		super.onClick(v);
		switch (v.getId()) {
		// 修改密码
		case R.id.bt_change_password:
			changePassword();
			break;
		// 找回登录密码
		case R.id.tv_find_password:
			showFindPasswordDialog();
			break;
		// Both back ids open SettingsActivity through gotoActivity instead of simply finishing.
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			gotoActivity(SettingsActivity.class);
			break;
		}
	}

	/**
	 * 修改登录密码
	 */
	private void changePassword() {
		String tempPassword = et_old_password.getText().toString();
		String tempPassword1 = et_new_password1.getText().toString();
		String tempPassword2 = et_new_password2.getText().toString();

		// Rejects input when either new entry repeats the old one, even if the two new entries
		// differ: old "abc123", new "abc123" and "xyz789" ends here, not at the mismatch check.
		if (tempPassword.equals(tempPassword1)
				|| tempPassword.equals(tempPassword2)) {
			showToast(getString(R.string.password_samewith_old_hint),
					Toast.LENGTH_SHORT);
			// The 1000 ms delay lets the toast show before both new fields are cleared; the old
			// password is kept so only the new ones need retyping.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideToast();
					et_new_password1.setText("");
					et_new_password2.setText("");
					et_new_password1.requestFocus();
				}
			}, 1000);
			return;
		}

		Log.d("cp", "\u4fee\u6539\u5bc6\u7801");
		// 保存用户新键入的旧密码、新密码
		old_password = et_old_password.getText().toString();
		new_password1 = et_new_password1.getText().toString();
		new_password2 = et_new_password2.getText().toString();

		// 两次输入密码不一致
		if (!new_password1.equals(new_password2)) {
			showToast("\u4e24\u6b21\u8f93\u5165\u7684\u65b0\u5bc6\u7801\u4e0d\u4e00\u81f4", Toast.LENGTH_SHORT);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideToast();

					et_new_password1.setText("");
					et_new_password2.setText("");
					et_new_password1.requestFocus();

					bt_change_password.setBackgroundColor(getResources()
							.getColor(R.color.bt_disable));
					bt_change_password.setEnabled(false);
					bt_change_password.setClickable(false);

				}
			}, 1000);
			return;
		}

		// 显示等待框
		showLoadingDialog();
		// 用于账户验证的手机号码
		final String phone = SharedPrefsUtil.loadPhone(this);

		// 子线程中请求修改密码操作
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundChangePassword(phone, old_password, new_password1);
				// 回到UI主线程中删除等待框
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
	 * 后台请求修改密码操作
	 * 
	 * @param phone
	 * @param old_password
	 * @param new_password
	 */
	private void backgroundChangePassword(String phone, String old_password,
			String new_password) {
		Log.d("cp", "\u540e\u53f0\u8bf7\u6c42\u4fee\u6539\u5bc6\u7801\u64cd\u4f5c");
		// 需要请求返回的数据集
		JSONObject json;
		String status;
		// 请求数据
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject merchant = SharedPrefsUtil.loadMerchant(this);
		// A merchant record without this key sends "0" instead of omitting the parameter.
		map.put("merchant_account_no",
				String.valueOf(merchant.optLong("merchant_account_no", 0L)));
		map.put("merchant_token", merchant.optString("merchant_token"));
		map.put("auth", "true");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));
		// 原登录密码加密
		map.put("old_password",
				Md5Util.encrypt(old_password, "PASSWORD_SALT_PLACEHOLDER"));
		// 新登录密码
		map.put("new_password", Md5Util.encrypt(new_password, "PASSWORD_SALT_PLACEHOLDER"));
		// 手机号码
		map.put("cellphone", phone);

		// post请求修改密码http，结果保存
		json = HttpUtil.postJson(Config.http_change_password, map);

		// 验证是否连接上网络
		if (!isValidJson(json)) {
			// 网络连接不成功，回到UI主线程中提示网络错误
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorToast();
				}
			});
			return;
		}

		status = json.optString("status", "");

		// On success, the toast is posted now and a second runnable 2000 ms later hides it and
		// opens SettingsActivity.
		if ("SUCCESS".equals(status)) {
			Log.d("cp", "\u4fee\u6539\u5bc6\u7801\u6210\u529f\uff0c\u8fdb\u5165\u8bbe\u7f6e\u9875\u9762");
			// 回到UI主线程中
			handler.post(new Runnable() {
				@Override
				public void run() {
					showToast(getString(R.string.password_changed_hint),
							Toast.LENGTH_SHORT);
				}
			});
			// 修改密码成功，自动回到设置页面
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideToast();
					gotoActivity(SettingsActivity.class);
				}
			}, 2000);
		} else {
			// 修改密码失败，处理failed和session状态码
			if (isCommonErrorStatus(status)) {
				processCommonError(status, json);
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					et_old_password.setText("");
					et_new_password1.setText("");
					et_new_password2.setText("");
					et_old_password.requestFocus();
				}
			}, 2000);

			Log.d("cp", "\u4fee\u6539\u5bc6\u7801\u9519\u8bef\uff0c\u5f00\u59cb\u91cd\u8bd5");
			return;
		}

	}

	/**
	 * 当layout改变时触发，即软键盘弹出或隐藏的时候
	 * 
	 */
	class MyOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			Log.d("cp", "onGlobalLayout");
			Rect rect = new Rect();
			// The visible display frame excludes the area covered by the soft keyboard, so its
			// bottom rises when the keyboard opens.
			rl_root_change_password.getWindowVisibleDisplayFrame(rect);
			Log.d("cp", "\u53ef\u89c1\u7684rect " + rect.flattenToString());

			root_height = rect.bottom;
			// The keyboard counts as shown when more than 200 px are hidden: heightPixels 1920
			// with rect.bottom 1100 leaves 820, so shown; with rect.bottom 1920 it is hidden and
			// the root scrolls back.
			if (metrics.heightPixels - rect.bottom > 200) {
				Log.d("cp", "\u8f93\u5165\u6cd5\u5f39\u51fa");

			} else {
				Log.d("cp", "\u8f93\u5165\u6cd5\u9690\u85cf");
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("cp", "\u6062\u590d\u539f\u4f4d");
						// scrollTo(0, 0) undoes all the relative scrollBy calls the focus listener
						// made while the keyboard was open.
						rl_root_change_password.scrollTo(0, 0);
					}
				});
			}
		}
	}

	/**
	 * 当View中焦点变化的时候，回调此方法
	 * 
	 * 
	 */
	class MyOnGlobalFocusChangeListener implements
			ViewTreeObserver.OnGlobalFocusChangeListener {

		@Override
		public void onGlobalFocusChanged(View oldFocus, View newFocus) {
			Log.d("cp", "onGlobalFocusChanged");
			// newFocus is null when focus leaves the window, and then nothing is measured.
			if (newFocus == null) {
				return;
			}
			focus_id = newFocus.getId();
			int[] xy = new int[2];
			// The button's bottom is the default target, used for any focused view other than the
			// three fields.
			bt_change_password.getLocationOnScreen(xy);// 获得按钮实际位置
			int bt_bottom = xy[1] + bt_change_password.getHeight();// 获得按钮下方距离屏幕顶端的实际距离

			// The target is the widget just below the focused one: old password shows new field 1,
			// field 1 shows field 2, and field 2 shows the button.
			if (focus_id == R.id.et_old_password) {
				Log.d("cp", "\u5bc6\u7801\u68461\u7126\u70b9");
				et_new_password1.getLocationOnScreen(xy);
				bt_bottom = xy[1] + et_new_password1.getHeight();
				Log.d("cp", "\u5bc6\u7801\u68462\u7684\u4f4d\u7f6e " + (xy[1] + et_new_password1.getHeight()));
			} else if (focus_id == R.id.et_new_password1) {
				Log.d("cp", "\u5bc6\u7801\u68462\u7126\u70b9");
				et_new_password2.getLocationOnScreen(xy);
				bt_bottom = xy[1] + et_new_password2.getHeight();
				Log.d("cp", "\u590d\u9009\u6846\u7684\u4f4d\u7f6e " + (xy[1] + et_new_password2.getHeight()));
			} else if (focus_id == R.id.et_new_password2) {
				Log.d("cp", "\u9a8c\u8bc1\u7801\u83b7\u5f97\u7126\u70b9");
				bt_change_password.getLocationOnScreen(xy);
				bt_bottom = xy[1] + bt_change_password.getHeight();
				Log.d("cp", "\u6309\u94ae\u7684\u4f4d\u7f6e " + (xy[1] + bt_change_password.getHeight()));
			}

			Log.d("cp", "\u5e95\u90e8\u9ad8\u5ea6" + bt_bottom);
			Log.d("cp", "\u53ef\u89c1\u9ad8\u5ea6" + root_height);
			// With the target bottom at 1200, root_height at 1100 and input_top at 50, dist is 150
			// and the root scrolls up 150 px; a dist of 0 or less means no scroll.
			final int dist = bt_bottom - root_height + input_top;
			Log.d("cp", "\u76f8\u5dee\u8ddd\u79bb"
					+ (root_height - input_top - bt_bottom));
			if (dist > 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("cp", "\u6ed1\u52a8\u8ddd\u79bb" + dist);
						// scrollBy is relative, so each focus change adds to the offset until the
						// layout listener resets it when the keyboard hides.
						rl_root_change_password.scrollBy(0, dist);
					}
				});
			}
		}
	}
}
