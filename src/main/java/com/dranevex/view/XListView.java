/*
 * Puts a text header and a text footer around the rows and drives both from its own touch
 * handling. onTouchEvent tracks the vertical distance since ACTION_DOWN, labels the header while
 * pulling, and on release calls the listener's onRefresh or onLoadMore. The refreshing and loading
 * flags block repeat calls until the owner calls stopRefresh or stopLoadMore. A tap on the footer
 * also loads more. Both features start disabled.
 */
package com.dranevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 支持下拉刷新和加载更多的ListView。列表前有一行头部（数据从位置1开始），
 * 在顶部下拉超过一定距离后松手即刷新；底部的“查看更多”被点击或在底部上拉时加载更多。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Measured in raw screen pixels, not density-scaled. A pull of more than 120 down refreshes,
	 * and more than 120 up at the bottom loads more.
	 */
	private static final int PULL_DISTANCE = 120;

	private final TextView header;
	private final TextView footer;
	private IXListViewListener listener;
	private boolean pullRefreshEnable;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	private String refreshTime = "";
	/**
	 * -1 means no ACTION_DOWN has been seen since the last release, so a stray release counts as
	 * zero distance.
	 */
	private float downY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = row(context);
		footer = row(context);
		// Header and footer are not selectable. The header takes adapter position 0, so data rows
		// start at 1.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setPullRefreshEnable(false);
		setPullLoadEnable(false);
	}

	private TextView row(Context context) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 16, 0, 16);
		return view;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		// The header is hidden whatever enable is; it only appears while pulling or refreshing.
		header.setText("");
		header.setVisibility(View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setText(enable ? "查看更多" : "");
		footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
	}

	public void stopRefresh() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		loading = false;
		if (pullLoadEnable) {
			footer.setText("查看更多");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& ev.getRawY() - downY > 0) {
				header.setVisibility(View.VISIBLE);
				header.setText(ev.getRawY() - downY > PULL_DISTANCE ? "松开刷新" : "下拉刷新 " + refreshTime);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Example: down at raw y 10 and up at 300 gives dy 290, a refresh if the first row is
			// visible. Down at 500 and up at 300 gives -200, a load-more if the last item is
			// visible.
			float dy = downY < 0 ? 0 : ev.getRawY() - downY;
			downY = -1;
			if (getFirstVisiblePosition() == 0 && dy > PULL_DISTANCE && pullRefreshEnable && !refreshing) {
				refreshing = true;
				header.setText("正在刷新...");
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				// Hides the header after a short pull, but leaves it showing while a refresh is
				// under way.
				header.setVisibility(View.GONE);
			}
			// getCount includes the header and the footer, so this checks that the footer row is
			// on screen.
			if (dy < -PULL_DISTANCE && getLastVisiblePosition() >= getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Both the footer tap and the upward swipe come here. The loading flag makes any later
		// trigger do nothing until stopLoadMore is called.
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}
}
