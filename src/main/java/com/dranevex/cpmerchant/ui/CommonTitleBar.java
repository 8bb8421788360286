/*
 * Wraps the back button, title and optional action text of a title bar in an activity's current
 * layout, with setters for each.
 */
package com.dranevex.cpmerchant.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;

public class CommonTitleBar {
	public Button	ib_title_bar_back;
	public TextView	tv_title_bar_title;
	public TextView	tv_action;

	/**
	 * The views are looked up in the activity's inflated layout, so this must run after
	 * setContentView. The action text starts hidden until setAction shows it.
	 */
	public CommonTitleBar(Activity activity) {
		ib_title_bar_back = (Button) activity.findViewById(R.id.ib_title_bar_back);
		tv_title_bar_title = (TextView) activity.findViewById(R.id.tv_title_bar_title);
		tv_action = (TextView) activity.findViewById(R.id.tv_action);
		tv_action.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		tv_title_bar_title.setText(title);
	}

	public void setBackVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the space the button takes in the layout.
		ib_title_bar_back.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setAction(String action, View.OnClickListener listener) {
		tv_action.setVisibility(View.VISIBLE);
		tv_action.setText(action);
		tv_action.setOnClickListener(listener);
	}
}
