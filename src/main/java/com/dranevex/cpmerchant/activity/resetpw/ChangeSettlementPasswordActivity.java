/*
 * Sets a new settlement password from two matching entries, using a nonce and identity_id that the
 * launching Intent supplies. A shared watcher with non-null rules governs the submit button. A
 * click validates each field with verifyPassword, checks that the two entries match, then posts
 * the password with merchant credentials on a background thread. Success stores a
 * has-settle-password flag and shows a confirm dialog that finishes the activity; any other status
 * goes to processCommonError.
 */
package com.dranevex.cpmerchant.activity.resetpw;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.BaseActivity;
import com.dranevex.cpmerchant.activity.SettingsActivity;
import com.dranevex.cpmerchant.dialog.ConfirmDialog;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.GroupEditTextClickableWatcher;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangeSettlementPasswordActivity extends BaseActivity implements
		View.OnClickListener, Clickable {
	private CommonTitleBar commonTitleBar;
	private EditText et_new_password1;
	private EditText et_new_password2;
	private Button bt_change_password;
	private String new_password1;
	private String new_password2;
	/**
	 * Both values come from the Intent extras in onCreate and are sent unchanged in the request.
	 */
	private String nonce;
	private String identity_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_settlement_password);

		initView();
		isClickable = false;

		// The launching Intent must carry extras; getExtras() returns null otherwise and this line
		// throws.
		nonce = getIntent().getExtras().getString("nonce");
		identity_id = getIntent().getExtras().getString("identity_id");
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		et_new_password1 = (EditText) this.findViewById(R.id.et_new_password1);
		et_new_password2 = (EditText) this.findViewById(R.id.et_new_password2);

		bt_change_password = (Button) this.findViewById(R.id.bt_change_password);
		bt_change_password.setOnClickListener(this);

		initTitleBar();

		EditText[] editTexts = { et_new_password1, et_new_password2 };
		// These rules only require non-empty text for the button; the length and character rules
		// are enforced on click by verifyPassword.
		String[] rules = { "verify_not_null_string",
				"verify_not_null_string" };// 验证规则
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(
				this, editTexts, rules, bt_change_password);
		for (EditText editText : editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}

		bt_change_password.setBackgroundColor(getResources().getColor(
				R.color.bt_disable));
		bt_change_password.setEnabled(false);
		bt_change_password.setClickable(false);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);

		commonTitleBar.setTitle("\u8bbe\u7f6e\u63d0\u73b0\u5bc6\u7801");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 修改密码

		case R.id.bt_change_password:
			changePasswordPrepare();
			break;

		// Both back ids open SettingsActivity through gotoActivity.
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			gotoActivity(SettingsActivity.class);
			break;
		}
	}

	/**
	 * 修改结算密码
	 */
	private void changePasswordPrepare() {
		// Fields are checked in order; the first failure shows its toast, focuses that field and
		// stops, so field 2 is not checked while field 1 fails.
		String tempPassword1 = et_new_password1.getText().toString();
		boolean isVerifyPass = verifyPassword(et_new_password1, tempPassword1);
		if (!isVerifyPass) {
			return;
		}
		String tempPassword2 = et_new_password2.getText().toString();
		isVerifyPass = verifyPassword(et_new_password2, tempPassword2);
		if (!isVerifyPass) {
			return;
		}

		Log.d("cp", "\u4fee\u6539\u5bc6\u7801");
		// 保存用户键入的新密码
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

		// 子线程中请求修改密码操作
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the first entry is passed because the check above has already proven the
				// two equal.
				backgroundChangePassword(new_password1);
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
	 * 后台请求设置密码操作
	 * 
	 * @param new_password
	 */
	private void backgroundChangePassword(String new_password) {
		Log.d("cp", "\u540e\u53f0\u8bf7\u6c42\u4fee\u6539\u5bc6\u7801\u64cd\u4f5c");
		// 需要请求返回的数据集
		JSONObject json;
		String status;
		// 请求数据
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject merchant = SharedPrefsUtil.loadMerchant(this);
		map.put("merchant_token", merchant.optString("merchant_token"));
		map.put("auth", "true");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));
		// 新结算密码
		map.put("new_password", new_password);
		// 防重放
		map.put("nonce", nonce);
		// 证件号码
		map.put("identity_id", identity_id);

		// post请求修改密码http，结果保存
		json = HttpUtil.postJson(Config.http_reset_settle_password, map);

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

		if ("SUCCESS".equals(status)) {
			Log.d("cp", "\u4fee\u6539\u5bc6\u7801\u6210\u529f\uff0c\u8fdb\u5165\u8bbe\u7f6e\u9875\u9762");
			// The flag is stored on the worker thread before the dialog is posted, so it is set
			// even if the dialog never appears.
			SharedPrefsUtil.setHasSettlePassword(getApplicationContext(), true);
			// 回到UI主线程中
			handler.post(new Runnable() {
				@Override
				public void run() {
					ConfirmDialog dialog = new ConfirmDialog(
							ChangeSettlementPasswordActivity.this);
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					SpannableString sb_title = new SpannableString("\u63d0\u73b0\u5bc6\u7801\u8bbe\u7f6e\u6210\u529f\n");
					// Bold and the font_big size both span the whole title, newline included; the
					// hint line is appended without spans.
					sb_title.setSpan(new StyleSpan(Typeface.BOLD), 0,
							sb_title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					int font_size = getResources().getDimensionPixelSize(
							R.dimen.font_big);
					sb_title.setSpan(new AbsoluteSizeSpan(font_size), 0,
							sb_title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					ssb.append(sb_title);
					SpannableString sb_hint = new SpannableString("\u60a8\u53ef\u4ee5\u4f7f\u7528\u65b0\u7684\u5bc6\u7801\u63d0\u73b0\u4e86");
					ssb.append(sb_hint);
					dialog.setMessage(ssb);
					dialog.setConfirmButton("\u77e5\u9053\u4e86", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// finish() returns to the previous screen instead of opening
							// SettingsActivity.
							finish();
						}
					});
					dialog.show();

				}
			});
		} else {
			// 修改密码失败，处理failed和session状态码
			processCommonError(status, json);
			Log.d("cp", "\u4fee\u6539\u5bc6\u7801\u9519\u8bef\uff0c\u5f00\u59cb\u91cd\u8bd5");
			return;
		}

	}

	/**
	 * Checks one entry and reports the first failing rule by toast plus focus, returning false: it
	 * must be non-blank, at least 6 characters, and contain at least one letter and one digit.
	 */
	private boolean verifyPassword(EditText editText, String password) {
		if (password == null || password.trim().length() == 0) {
			showToast("\u8bf7\u8f93\u5165\u5bc6\u7801", Toast.LENGTH_SHORT);
			editText.requestFocus();
			return false;
		}

		// Length counts raw characters, since trim is only used for the blank test: "  ab12" is 6
		// long and passes.
		if (password.length() < 6) {
			showToast("\u5bc6\u7801\u957f\u5ea6\u4e0d\u8db36\u4f4d", Toast.LENGTH_SHORT);
			editText.requestFocus();
			return false;
		}

		boolean is_digit = false;
		boolean is_letter = false;

		for (int i = 0; i < password.length(); i++) {
			if (Character.isDigit(password.charAt(i))) {
				is_digit = true;
			}
			// Character.isLetter accepts any Unicode letter, not only ASCII ones.
			if (Character.isLetter(password.charAt(i))) {
				is_letter = true;
			}

			// Returns as soon as both kinds are seen: "abc123" returns true at index 3, while
			// "abcdef" runs out and falls through to the toast.
			if (is_digit && is_letter) {
				return true;
			}
		}
		if (is_digit && is_letter) {
			return true;
		}
		showToast("\u5bc6\u7801\u987b\u5305\u542b\u5b57\u6bcd\u548c\u6570\u5b57", Toast.LENGTH_SHORT);
		editText.requestFocus();
		return false;
	}
}
