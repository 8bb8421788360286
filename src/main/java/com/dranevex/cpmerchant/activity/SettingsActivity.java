/*
 * The settings screen, which sits inside the sliding menu. Every row in ROWS and the title button
 * share this activity as click listener, and onClick dispatches by view id. Most rows open their
 * own screens. Update check and logout first show a loading dialog, then run check_update(false)
 * or logout from the base class on a new thread, so those calls run off the main thread.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.resetpw.ChangePasswordActivity;
import com.dranevex.cpmerchant.activity.resetpw.InputPasswordActivity;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.MerchantSlidingMenu;

/**
 * 设置：修改登录密码、设置结算密码、意见反馈、关于我们、商户网站、检查更新和退出登录。
 */
public class SettingsActivity extends BaseActivity {

	private MerchantSlidingMenu merchantSlidingMenu;

	/**
	 * These ids are wired in onCreate. A new row needs its id here and a case in onClick, or its
	 * taps are not handled.
	 */
	private static final int[] ROWS = { R.id.rl_change_password, R.id.rl_settlement_password,
			R.id.rl_provide_suggestions, R.id.rl_about_us, R.id.rl_merchant_site, R.id.rl_check_update,
			R.id.bt_logout };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		merchantSlidingMenu = new MerchantSlidingMenu(this);
		merchantSlidingMenu.init();

		CommonTitleBar commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setTitle("设置");
		commonTitleBar.setBackVisible(true);
		// The back button is relabelled and opens the sliding menu instead of leaving the screen.
		commonTitleBar.ib_title_bar_back.setText("菜单");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
		for (int id : ROWS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the menu whenever the screen comes back, so returning from a sub-screen shows the
		// settings content.
		merchantSlidingMenu.showContent();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ib_title_bar_back:
			merchantSlidingMenu.showMenu();
			break;
		case R.id.rl_change_password:
			startActivity(new Intent(this, ChangePasswordActivity.class));
			break;
		case R.id.rl_settlement_password:
			startActivity(new Intent(this, InputPasswordActivity.class));
			break;
		case R.id.rl_provide_suggestions:
			startActivity(new Intent(this, ProvideSuggestionsActivity.class));
			break;
		case R.id.rl_about_us:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.rl_merchant_site:
			startActivity(new Intent(this, WebActivity.class));
			break;
		case R.id.rl_check_update:
			// The dialog is shown on the main thread before the worker starts; hiding it is left
			// to the code the worker runs.
			showLoadingDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					check_update(false);
				}
			}).start();
			break;
		case R.id.bt_logout:
			showLoadingDialog("正在退出...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					logout();
				}
			}).start();
			break;
		}
	}
}
