/*
 * Drives a countdown on a TextView. On each tick it disables the view, colors it with the
 * unclickable color and shows the whole seconds left. On finish it re-enables the view with the
 * clickable color and a retry label.
 */
package com.dranevex.cpmerchant.util;

import android.os.CountDownTimer;
import android.widget.TextView;

public class TimeCount extends CountDownTimer {

	private TextView view;
	private int color_clickable, color_unclickable;

	public TimeCount(TextView view, long millisInFuture, long countDownInterval,
			int color_clickable, int color_unclickable) {
		super(millisInFuture, countDownInterval);
		this.view = view;
		this.color_clickable = color_clickable;
		this.color_unclickable = color_unclickable;
	}

	@Override
	public void onFinish() {
		view.setTextColor(color_clickable);
		view.setText("重新获取");
		view.setClickable(true);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		view.setClickable(false);
		view.setTextColor(color_unclickable);
		// Integer division truncates, so 59999 ms left shows 59.
		view.setText(millisUntilFinished / 1000 + "秒重新获取");
	}
}
