/*
 * Shows the welcome page and moves on to InputPhoneActivity after 2000 ms or on a tap on the
 * welcome text, whichever comes first.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranevex.cpmerchant.R;

/**
 * 首次启动的欢迎页，停留片刻或点击后进入输入手机号页面。
 */
public class SplashActivity extends BaseActivity {

	private static final long SPLASH_DELAY = 2000;

	private final Runnable leave = new Runnable() {
		@Override
		public void run() {
			gotoInputPhone();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		findViewById(R.id.tv_splash_welcome).setOnClickListener(this);
		handler.postDelayed(leave, SPLASH_DELAY);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.tv_splash_welcome) {
			// Cancels the pending delayed move, so a tap does not open the next screen a second
			// time.
			handler.removeCallbacks(leave);
			gotoInputPhone();
		}
	}

	private void gotoInputPhone() {
		Intent intent = new Intent(this, InputPhoneActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing InputPhoneActivity and removes anything
		// above it; finish then drops the splash from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
