/*
 * Shows the merchant's payments for the current day in a paged pull-to-refresh list, and pops up a
 * short-lived banner for each payment that arrives through the push service. Loads run on worker
 * threads that call the payment-list or daily-state endpoint and then post view changes through
 * handler. On Wi-Fi a polling thread repeats the daily-state check every five seconds and reloads
 * page one when the server's figures differ from the local daily_count and daily_amount. Pushed
 * payments reach pushedPaymentHandler, which GlobalApplication holds from onResume, and they raise
 * those same totals, so a payment counted locally need not trigger a reload. onPause sets
 * activityPaused, which ends polling and keeps delayed banners from appearing.
 */
package com.dranevex.cpmerchant.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.adapter.PaymentAdapter;
import com.dranevex.cpmerchant.bean.PaymentItem;
import com.dranevex.cpmerchant.dialog.MerchantCodeDialog;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.MerchantSlidingMenu;
import com.dranevex.cpmerchant.ui.PaymentSearchDialog;
import com.dranevex.cpmerchant.ui.PaymentTitleBar;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.Md5Util;
import com.dranevex.view.XListView;
import com.dranevex.view.XListView.IXListViewListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the title bar, shortcut rows and banner close button, and as
 * the XListView listener for pull-to-refresh and load-more.
 */
public class PaymentActivity extends BaseActivity implements OnClickListener,
		Clickable, IXListViewListener {

	private XListView lv_payment_list;

	private PaymentTitleBar paymentTitleBar;
	private PaymentAdapter adapter;
	
	private ImageButton ib_pushed_payment_close;
	private PaymentSearchDialog paymentSearchDialog;
	private Dialog d_pushed_payment;
	
	private View empty_view;

	private TextView tv_pushed_payment_amount;
	private TextView tv_pushed_payment_time;
	private TextView tv_pushed_payment_phone;

	private RelativeLayout rl_pay_no;
	private RelativeLayout rl_pay_scan;
	private View reload_view;
	private TextView tv_no_payment;
	private TextView tv_pay_no;

	GlobalApplication globalApplication;
	/**
	 * Today's total count and amount, set by a page load or raised by a pushed payment; writes
	 * happen inside synchronized(this) because loads run on worker threads while pushes arrive
	 * through the handler.
	 */
	private int daily_count = 0;
	private double daily_amount = 0;
	private double pushed_payment_amount;
	private String pushed_payment_phone;
	private long pushed_payment_time;
	private String pushed_payment_order_no;
	/**
	 * Stays true until a page load succeeds; only while it is true does a failed request fall back
	 * to the cached first page.
	 */
	private boolean init_load = true;

	private MerchantSlidingMenu merchantSlidingMenu;// 左边菜单栏

	/**
	 * Receives pushed payments routed by GlobalApplication; message 1000 copies the latest
	 * pushedPayment into the pushed_payment fields before showPushedPayment reads them.
	 */
	private Handler pushedPaymentHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				pushed_payment_amount = globalApplication.pushedPayment.amount;
				pushed_payment_phone = globalApplication.pushedPayment.phone;
				pushed_payment_time = globalApplication.pushedPayment.time;
				pushed_payment_order_no = globalApplication.pushedPayment.order_no;
				showPushedPayment();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Milliseconds the pushed-payment banner stays up after it appears.
	 */
	private final long DIALOG_DISMISS_DELAY = 5000;

	/**
	 * Set in onPause and cleared in onResume; both the poller loop and the delayed banner check
	 * it.
	 */
	private boolean activityPaused = false;
	// The latest polling thread; an older one ends at its next check.
	private volatile Thread poller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);

		initView();

		// Starts push work only when Util.hasBind reports no existing binding.
		if (!Util.hasBind(getApplicationContext())) {
			Log.d("cp", "PushManager.startWork & bind true");
			PushManager.startWork(getApplicationContext(),
					0, "YOUR_PUSH_API_KEY");
		}
		Log.d("cp", "message PaymentActivity#onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();

		globalApplication = (GlobalApplication) this.getApplicationContext();
		// Registered on every resume so pushed payments go to this instance's handler; onDestroy
		// clears it only if it still points here.
		GlobalApplication.handler = pushedPaymentHandler;
		Log.d("cp", "message " + handler.toString());

		merchantSlidingMenu.showContent();

		if (!PushManager.isPushEnabled(getApplicationContext())) {
			PushManager.resumeWork(getApplicationContext());
		}

		// Cleared before reload so that any poller reload starts does not exit at its first check.
		activityPaused = false;
		reload();
		
		// The voice hint shows on each resume until its OK button saves has_shown_voice_hint.
		if (!SharedPrefsUtil.getBoolean(PaymentActivity.this, "has_shown_voice_hint")) {
			showVoiceHint();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityPaused = true;
		if (d_pushed_payment != null && d_pushed_payment.isShowing()) {
			d_pushed_payment.dismiss();
		}

		// Resets the sliding menu's item background and, 500 ms later, returns the menu to the
		// content view.
		int color = getResources().getColor(R.color.white);
		merchantSlidingMenu.setItemBackgroundColor(color);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				merchantSlidingMenu.showContent();
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Another instance may have registered its own handler since; comparing first keeps that
		// registration intact.
		if (GlobalApplication.handler == pushedPaymentHandler) {
			GlobalApplication.handler = null;
		}
	}

	/**
	 * 初始化View
	 */
	private void initView() {

		merchantSlidingMenu = new MerchantSlidingMenu(this);
		merchantSlidingMenu.init();

		initTitleBar();

		empty_view = findViewById(R.id.rl_payment_list_empty);
		tv_no_payment = (TextView) findViewById(R.id.tv_no_payment);

		// Characters 5 to 6 of this text cover only the digit 0, so the size and color spans
		// enlarge and tint just the amount.
		SpannableString ss = new SpannableString("今日收入 0 元");

		ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
				R.dimen.font_px90)), 5, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.font_total_payment_amount)), 5, 6,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		tv_no_payment.setText(ss);

		reload_view = findViewById(R.id.ll_payments_reload);
		reload_view.setOnClickListener(this);
		initListView();

		initPaymentDialog();
		
		// 初始化搜索Dialog
		paymentSearchDialog = new PaymentSearchDialog(this);
		paymentSearchDialog.init();
		
		// 商户码
		rl_pay_no = (RelativeLayout) findViewById(R.id.rl_pay_no);
		rl_pay_no.setOnClickListener(this);
		// 扫码
		rl_pay_scan = (RelativeLayout) findViewById(R.id.rl_pay_scan);
		rl_pay_scan.setOnClickListener(this);

		tv_pay_no = (TextView) findViewById(R.id.tv_pay_no);
		String merchant_code = SharedPrefsUtil.loadValue(
				getApplicationContext(), "merchant_short_code");
		tv_pay_no.setText("商户号" + merchant_code);
	}

	private void initTitleBar() {

		paymentTitleBar = new PaymentTitleBar(this);
		paymentTitleBar.setTitle("收银");
		paymentTitleBar.setPaymentSearchVisible(true);
		paymentTitleBar.setTitleBarLeftMainPageVisible(true);
		// Search and menu buttons route to onClick, which also accepts the ids of their enclosing
		// rl_ rows.
		paymentTitleBar.ib_payment_search.setOnClickListener(this);
		paymentTitleBar.ib_payment_slidingmenu.setOnClickListener(this);
		
		paymentTitleBar.setOnRefreshListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs the page-one load off the UI thread, with the loading dialog posted before
				// it and hidden after it through handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showLoadingDialog();
							}
						});
						backgroundLoadPayments(1, true);
						handler.post(new Runnable() {
							@Override
							public void run() {
								hideLoadingDialog();
							}
						});
					}
				}).start();
			}
		});
	}

	private void initListView() {
		adapter = new PaymentAdapter(this);

		lv_payment_list = (XListView) findViewById(R.id.lv_payment_list);
		lv_payment_list.setPullRefreshEnable(true);
		lv_payment_list.setPullLoadEnable(true);
		lv_payment_list.setAdapter(adapter);
		lv_payment_list.setXListViewListener(this);
		
		// Both placeholder views start hidden; later loads decide which one, if any, becomes the
		// list's empty view.
		empty_view.setVisibility(View.GONE);
		reload_view.setVisibility(View.GONE);
	}

	private void initPaymentDialog() {
		// One dialog is built here and reused for every pushed payment; only its text fields
		// change.
		d_pushed_payment = new Dialog(PaymentActivity.this);
		d_pushed_payment.setCanceledOnTouchOutside(true);
		d_pushed_payment.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d_pushed_payment.setContentView(R.layout.dialog_pushed_payment);

		tv_pushed_payment_time = (TextView) d_pushed_payment
				.findViewById(R.id.tv_pushed_payment_time);
		tv_pushed_payment_amount = (TextView) d_pushed_payment
				.findViewById(R.id.tv_pushed_payment_amount);
		tv_pushed_payment_phone = (TextView) d_pushed_payment
				.findViewById(R.id.tv_pushed_payment_phone);
		ib_pushed_payment_close = (ImageButton) d_pushed_payment
				.findViewById(R.id.ib_pushed_payment_close);

		pushed_payment_phone = "";
		pushed_payment_amount = 0;
		pushed_payment_time = 0;
		pushed_payment_order_no = "";

		ib_pushed_payment_close.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ib_payment_search:
		case R.id.rl_ib_payment_search:// 搜索Dialog显示
			paymentSearchDialog.show();
			break;
		case R.id.ib_payment_slidingmenu:
		case R.id.rl_ib_payment_slidingmenu:
			merchantSlidingMenu.showMenu();
			break;
		case R.id.rl_pay_no:
			showMerchantCodeDialog();
			break;
		case R.id.rl_pay_scan:
			gotoActivity(TwoDimentionCodeActivity.class);
			break;
		case R.id.ib_pushed_payment_close:
			if (d_pushed_payment.isShowing()) {
				d_pushed_payment.dismiss();
			}
			break;
		// Hides both placeholders before retrying, so the reload starts from a blank list state.
		case R.id.ll_payments_reload:
			reload_view.setVisibility(View.GONE);
			empty_view.setVisibility(View.GONE);
			reload();
		default:
			break;
		}
	}
	
	private void showMerchantCodeDialog() {
		MerchantCodeDialog merchantCodeDialog = new MerchantCodeDialog(PaymentActivity.this);
		String merchant_code = SharedPrefsUtil.loadValue(getApplicationContext(), "merchant_short_code");
		
		// The whole merchant code is set bold and at the font_px90 size, from index 0 to its
		// length.
		SpannableString sb_code = new SpannableString(merchant_code);
		sb_code.setSpan(new StyleSpan(Typeface.BOLD), 0, sb_code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int font_size = getResources().getDimensionPixelSize(R.dimen.font_px90);
		sb_code.setSpan(new AbsoluteSizeSpan(font_size), 0, sb_code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		merchantCodeDialog.setMessage(sb_code);
		merchantCodeDialog.setConfirmButton("关闭");
		merchantCodeDialog.show();
	}

	/**
	 * 显示最新到达的结帐通知
	 */
	private void showPushedPayment() {
		// Dismisses any banner still showing so the new payment replaces it.
		if (d_pushed_payment.isShowing()) {
			d_pushed_payment.dismiss();
		}
		tv_pushed_payment_amount.setText(Config.decimalFormat
				.format(pushed_payment_amount));
		tv_pushed_payment_phone.setText(pushed_payment_phone);
		tv_pushed_payment_time.setText(Util
				.getFormatTimeHMS(pushed_payment_time));

		final PaymentItem paymentItem = new PaymentItem();
		paymentItem.phone = pushed_payment_phone;
		paymentItem.time = pushed_payment_time;
		paymentItem.amount = pushed_payment_amount;
		paymentItem.order_no = pushed_payment_order_no;

		Window window = d_pushed_payment.getWindow();
		window.setGravity(Gravity.TOP);
		window.setBackgroundDrawableResource(android.R.color.transparent);

		// Shows the banner 500 ms later unless the activity has paused by then; once shown, a
		// second post dismisses it after DIALOG_DISMISS_DELAY, so it is visible from about 0.5 s
		// to 5.5 s after the push.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activityPaused) {
					return;
				}
				d_pushed_payment.show();

				// 定时关闭提示框
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (d_pushed_payment.isShowing()) {
							d_pushed_payment.dismiss();
						}
					}
				}, DIALOG_DISMISS_DELAY);
			}
		}, 500);

		// Counts the payment only if its order number is not already in the adapter, so one a page
		// load already brought in does not raise the totals twice. Example: totals of 3 and 120.00
		// plus a new order of 30 become 4 and 150.00.
		if (!adapter.containOrderNo(pushed_payment_order_no)) {
			synchronized (this) {
				daily_amount += pushed_payment_amount;
				daily_count += 1;
			}
			// The row is added 1000 ms later, after the banner has appeared, and the totals are
			// read when the runnable runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.addPushedPaymentItem(paymentItem, daily_amount,
							daily_count);
				}
			}, 1000);
		}
	}

	@Override
	public void onRefresh() {
		// The Wi-Fi check and the load run on a new thread; on Wi-Fi the pull-to-refresh starts a
		// new poller that replaces any older one, otherwise page one loads once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (Util.isWifiConnected(PaymentActivity.this
						.getApplicationContext())) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							keepRefreshList();
						}
					});
					poller = thread;
					thread.start();
				} else {
					backgroundLoadPayments(1, true);
				}
			}
		}).start();
	}

	/**
	 * Makes the same choice as onRefresh, but off Wi-Fi the one-off load is wrapped in the loading
	 * dialog.
	 */
	private void reload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (Util.isWifiConnected(PaymentActivity.this
						.getApplicationContext())) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							keepRefreshList();
						}
					});
					poller = thread;
					thread.start();
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showLoadingDialog();
						}
					});
					backgroundLoadPayments(1, true);
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 周期监控列表是否被显示，显示的话，进行更新
	 */
	private double refreshed_daily_amount = 0;
	/**
	 * Written by backgroundLoadDailyState and read by keepRefreshList, both on the poller thread.
	 */
	private int refreshed_daily_count = 0;
	boolean refreshed_daily_state_success = false;

	/**
	 * Polls every 5 seconds until onPause sets activityPaused or a newer poller starts. It checks
	 * only while the list is scrolled to its top two rows, so a user reading older rows is not
	 * disturbed by a reload.
	 */
	private void keepRefreshList() {
		while (!activityPaused && Thread.currentThread() == poller) {
			if (lv_payment_list.getFirstVisiblePosition() <= 1) {
				backgroundLoadDailyState();
				if (refreshed_daily_state_success) {
					// A zero count or zero amount from the server shows the empty view without
					// touching the adapter.
					if (refreshed_daily_count == 0
							|| refreshed_daily_amount == 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								reload_view.setVisibility(View.GONE);
								empty_view.setVisibility(View.VISIBLE);
								lv_payment_list.setEmptyView(empty_view);
							}
						});
					} else {
						// Reloads page one only when the server's figures differ from the local
						// totals, e.g. 3 local payments against a server count of 4; equal figures
						// leave the list as it is.
						if (refreshed_daily_count != daily_count
								|| refreshed_daily_amount != daily_amount) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showLoadingDialog();
								}
							});
							backgroundLoadPayments(1, true);
							handler.post(new Runnable() {
								@Override
								public void run() {
									hideLoadingDialog();
								}
							});
						}
					}
				}
				// Runs after every check, failed ones included, so a pending pull-to-refresh
				// indicator stops and the refresh time updates.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoadFinished();
					}
				});
			}
			// Sleeps 5 s between checks even while the list is scrolled away, so the loop still
			// notices activityPaused or a newer poller within that interval.
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends both the pull-to-refresh and load-more indicators and stamps the current time as the
	 * refresh time.
	 */
	private void onLoadFinished() {
		lv_payment_list.stopRefresh();
		lv_payment_list.stopLoadMore();
		lv_payment_list.setRefreshTime(Util
				.getFormatTimeHMS(System.currentTimeMillis()));
	}

	/**
	 * Next page to request for load-more; it advances only after a full page of page_size rows.
	 */
	private int page_no = 1;
	private final int page_size = 15;
	private boolean enableLoadMore = true;

	/**
	 * Fetches one page of today's payments for the stored merchant, falling back to the cached
	 * first page on the initial load. It then updates totals, paging state and the adapter through
	 * handler; isRefresh replaces the rows, otherwise they are appended.
	 */
	private void backgroundLoadPayments(final int page_no,
			final boolean isRefresh) {
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject merchant = SharedPrefsUtil.loadMerchant(this);

		// A merchant without an account number sends 0.
		map.put("merchant_account_no",
				String.valueOf(merchant.optLong("merchant_account_no", 0)));
		map.put("page_no", String.valueOf(page_no));
		map.put("page_size", String.valueOf(page_size));
		map.put("merchant_token", merchant.optString("merchant_token"));
		map.put("auth", "true");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));
		map.put("start_date", Util.getFormatCurrentTime());

		JSONObject json = HttpUtil.getJson(Config.http_merchant_today_list, map);

		// A failed request always shows the network toast; only before the first success does it
		// try the cache, and a cache miss shows the reload view and stops.
		if (!isValidJson(json)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorToast();
					onLoadFinished();
				}
			});
			if (init_load) {
				JSONObject cached_json = GlobalApplication.aCache
						.getAsJSONObject(hashKeyForCache(map));
				if (isValidJson(cached_json)) {
					json = cached_json;
					init_load = true;
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							empty_view.setVisibility(View.GONE);
							reload_view.setVisibility(View.VISIBLE);
							lv_payment_list.setEmptyView(reload_view);
						}
					});
					return;
				}
			}
			// After the first success, a failed request ends here and leaves the list unchanged.
			if (!isValidJson(json))
				return;
		}

		String status = json.optString("status");

		if ("SUCCESS".equals(status)) {
			// 仅仅缓存第一页
			if (1 == page_no) {
				// Only page one is cached, under the key from hashKeyForCache, with a lifetime of
				// 21600.
				GlobalApplication.aCache.put(hashKeyForCache(map), json,
						21600);
			}
			init_load = false;
			JSONObject data = json.optJSONObject("data");
			synchronized (this) {
				// The day's amount adds deductions to the paid total, e.g. total_amount 90 and
				// total_deduction 10 give 100.
				daily_amount = data.optDouble("total_amount", 0)
						+ data.optDouble("total_deduction", 0);
				daily_count = data.optInt("total_count");
			}
			final JSONArray payments = data.optJSONArray("list");
			// With page_size 15, a 15-row page advances page_no and keeps load-more on, and a
			// 7-row page turns load-more off; a missing list changes neither.
			if (payments != null && payments.length() == page_size) {
				this.page_no = page_no + 1;
				enableLoadMore = true;
			}
			if (payments != null && payments.length() < page_size) {
				enableLoadMore = false;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A refresh with no rows clears the adapter and shows the empty view; an empty
					// next page keeps the rows already loaded.
					if (payments != null && payments.length() > 0) {
						updateMerchantDailyState();
						reload_view.setVisibility(View.GONE);
						empty_view.setVisibility(View.GONE);
						if (isRefresh) {
							adapter.setPayments(payments);
						} else {
							adapter.addPayments(payments);
						}
					} else if (isRefresh) {
						adapter.clearPayments();
						reload_view.setVisibility(View.GONE);
						empty_view.setVisibility(View.VISIBLE);
						lv_payment_list.setEmptyView(empty_view);
					}
					onLoadFinished();
					lv_payment_list.setPullLoadEnable(enableLoadMore);
				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoadFinished();
				}
			});
			// A non-success status only stops the indicators; the list and totals stay as they
			// were.
			Log.d("cp", "加载结账通知数据，非正常状态： " + status);
		}
	}

	private void updateMerchantDailyState() {
		// Pushes the current totals into the adapter's first item.
		adapter.updateFirst(daily_amount, daily_count);
	}

	@Override
	public void onLoadMore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showLoadingDialog();
					}
				});
				// Requests the page_no saved by the last full page and appends its rows.
				backgroundLoadPayments(page_no, false);
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideLoadingDialog();
					}
				});
			}
		}).start();
	}

	private long lastBackPressTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Two back presses within 2000 ms exit. A press at 0 ms shows the toast and one at
			// 1500 ms exits, while one at 2500 ms shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
				showToast(getString(R.string.exit_app_str), Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
			} else {
				// 清空预存文件
				SharedPrefsUtil.deleteTemp(this);
				Log.d("cp", "退出应用");

				// Brings up the home screen before calling ActivityStack.finishProgram.
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
				ActivityStack.finishProgram();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Fetches the server's day totals into the refreshed fields and sets
	 * refreshed_daily_state_success. The amount here is original_amount, which the poll compares
	 * against the sum that backgroundLoadPayments stores.
	 */
	private void backgroundLoadDailyState() {
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject merchant = SharedPrefsUtil.loadMerchant(this);

		map.put("merchant_account_no", String.valueOf(merchant.optLong("merchant_account_no", 0)));
		map.put("merchant_token", merchant.optString("merchant_token"));
		map.put("auth", "true");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));
		JSONObject json = HttpUtil.getJson(Config.http_merchant_daily_state, map);

		if (!isValidJson(json)) {
			refreshed_daily_state_success = false;
		} else {
			String status = json.optString("status");
			if ("SUCCESS".equals(status)) {
				JSONObject data = json.optJSONObject("data");
				refreshed_daily_amount = data.optDouble("original_amount", 0);
				refreshed_daily_count = data.optInt("count", 0);
				refreshed_daily_state_success = true;
			} else {
				refreshed_daily_state_success = false;
			}
		}
	}

	/**
	 * Joins the class name, merchant_id, start_date and page_no and hashes the result with
	 * Md5Util.encrypt, so each merchant, start date and page gets its own cache entry.
	 */
	private String hashKeyForCache(HashMap<String, String> map) {
		String key = getLocalClassName();
		key += map.get("merchant_id");
		key += map.get("start_date");
		key += map.get("page_no");
		return Md5Util.encrypt(key);
	}
	
	/**
	 * 显示语音包提示
	 */
	private void showVoiceHint() {
		// Back and outside touches cannot cancel the hint, so only iv_ok closes it, and that tap
		// also saves the flag that stops it from showing again.
		final Dialog voiceHintDialog = new Dialog(this, R.style.ThemeDialogCustom);
		voiceHintDialog.setContentView(R.layout.dialog_voice_hint);
		voiceHintDialog.setCanceledOnTouchOutside(false);
		voiceHintDialog.setCancelable(false);
		voiceHintDialog.getWindow().setGravity(Gravity.TOP);
		
		ImageView iv_ok = (ImageView) voiceHintDialog.findViewById(R.id.iv_ok);
		iv_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceHintDialog.dismiss();
				SharedPrefsUtil.saveBoolean(PaymentActivity.this, "has_shown_voice_hint", true);
			}
		});
		voiceHintDialog.show();
	}
}
