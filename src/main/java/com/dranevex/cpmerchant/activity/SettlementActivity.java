/*
 * Shows a merchant's settlement records in a pull-to-refresh list, with a slide-out menu and a
 * month-range search panel laid over it. Each refresh or load-more starts a worker thread that
 * runs backgroundLoadSettlements. That method builds the request parameters, gets JSON through
 * getSettlements (cache first, then the network when nothing is cached or to pick up the newest
 * records), and posts every view change back through handler. page_state switches between the list
 * and the search overlay and decides how back presses and touches are handled, while page_no and
 * enableLoadMore carry paging state from one load to the next. Tapping a row opens
 * SettlementDetailsActivity with that row's fields as extras.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.adapter.SettlementJsonArrayAdapter;
import com.dranevex.cpmerchant.ui.MerchantSlidingMenu;
import com.dranevex.cpmerchant.ui.SettlementTitleBar;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.Md5Util;
import com.dranevex.view.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettlementActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {
	/**
	 * 结算页面类型 分为两种结算记录页面、搜索结算记录页面
	 */
	private int page_state = 0;
	private final int SettlementPage = 0;
	private final int SettlementSearchPage = 1;

	private SettlementTitleBar settlementTitleBar;
	private MerchantSlidingMenu merchantSlidingMenu;
	/** “点击重新加载” 页面 */
	private View reload_view;
	/**
	 * Shown when a successful load returns no rows; when a first load fails, reload_view is shown
	 * instead.
	 */
	private TextView empty_view;
	/**搜索结算信息*/
	private RelativeLayout rl_settlement_search;
	private TextView tv_latest_one_month;
	private TextView tv_latest_two_month;
	private TextView tv_latest_three_month;
	/**
	 * Backdrop behind the search panel; initSearchView makes its drawable mostly transparent.
	 */
	private View v_settlement_search_background;

	/** 结算记录布局及数据Adapter */
	private XListView lv_settlement_list;
	private SettlementJsonArrayAdapter adapter;

	/** 网络访问服务器的数据参数：开始页以及每页返回结算数 */
	private boolean init_load = true;
	/**
	 * Page that onLoadMore asks for next; backgroundLoadSettlements sets it to the loaded page
	 * plus one, and only when a full page of page_size rows came back.
	 */
	private int page_no = 1;
	/**
	 * Rows asked for per page, and also the threshold for deciding whether more pages exist.
	 */
	private int page_size = 15;
	// 是否可以加载更多
	private boolean enableLoadMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initView so that the findViewById calls can find their views.
		setContentView(R.layout.activity_settlement);

		initView();
		// Starts on the plain list; onResume then triggers the first load.
		page_state = SettlementPage;
	}

	private void initView() {
		initTitleBar();
		merchantSlidingMenu = new MerchantSlidingMenu(this);
		merchantSlidingMenu.init();
		// 空提示页
		empty_view = (TextView) findViewById(R.id.tv_settlements_empty);
		reload_view = findViewById(R.id.ll_settlements_reload);
		// Tapping the retry prompt hides it and reloads page 1 (see onClick).
		reload_view.setOnClickListener(this);
		
		initListView();
		initSearchView();
	}

	private void initTitleBar()	{
		settlementTitleBar = new SettlementTitleBar(this);
		settlementTitleBar.setSettlementSearchVisible(false);
		settlementTitleBar.setSettlementSlidingmenuVisible(true);
		
		settlementTitleBar.ib_settlement_search.setOnClickListener(this);
		settlementTitleBar.ib_settlement_slidingmenu.setOnClickListener(this);
	}
	
	private void initListView() {
		adapter = new SettlementJsonArrayAdapter(this);
		lv_settlement_list = (XListView) findViewById(R.id.lv_settlement_list);
		lv_settlement_list.setAdapter(adapter);
		// Both pull gestures start enabled; the search overlay turns them off and
		// backToSettlementPage restores them, and load-more is later toggled by enableLoadMore.
		lv_settlement_list.setPullRefreshEnable(true);
		lv_settlement_list.setPullLoadEnable(true);
		lv_settlement_list.setXListViewListener(this);
		lv_settlement_list.setOnItemClickListener(this);
	}

	private void initSearchView() {
		rl_settlement_search = (RelativeLayout) findViewById(R.id.rl_settlement_search);
		tv_latest_one_month = (TextView) findViewById(R.id.tv_latest_one_month);
		tv_latest_one_month.setOnClickListener(this);
		tv_latest_two_month = (TextView) findViewById(R.id.tv_latest_two_month);
		tv_latest_two_month.setOnClickListener(this);
		tv_latest_three_month = (TextView) findViewById(R.id.tv_latest_three_month);
		tv_latest_three_month.setOnClickListener(this);
		v_settlement_search_background = findViewById(R.id.v_settlement_search_background);
		// INVISIBLE keeps the panel's layout space while it is hidden; gotoSearchSettlements makes
		// it visible.
		rl_settlement_search.setVisibility(View.INVISIBLE);
		// With alpha 50 out of 255 the backdrop is faint; if the view has no background,
		// getBackground() returns null, and the resulting exception is caught and logged instead
		// of crashing.
		try {
			v_settlement_search_background.getBackground().setAlpha(50); // 0~255透明度值
		} catch (NullPointerException e) {
			Log.d("cp", e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Each month choice, and a tap on the backdrop, closes the panel and returns to the list.
		case R.id.tv_latest_one_month:
		case R.id.tv_latest_two_month:
		case R.id.tv_latest_three_month:
		case R.id.v_settlement_search_background:// 回到结算记录页面
			backToSettlementPage();
			break;
		case R.id.ll_settlements_reload:
			// Hides the retry prompt before reloading so it does not sit over the list if the load
			// succeeds.
			reload_view.setVisibility(View.GONE);
			onRefresh();
			break;
		case R.id.rl_ib_settlement_slidingmenu:
		case R.id.ib_settlement_slidingmenu:
			merchantSlidingMenu.showMenu();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes a sliding menu left open, then reloads page 1 every time the screen comes back.
		merchantSlidingMenu.showContent();
		onRefresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the menu item background to white, then collapses the menu 500 ms later, so the
		// screen is in its plain state when it resumes.
		int color = getResources().getColor(R.color.white);
		merchantSlidingMenu.setItemBackgroundColor(color);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				merchantSlidingMenu.showContent();
			}
		}, 500L);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While the search overlay is up, returning true consumes the touch so the list beneath
		// cannot react; otherwise the activity's normal touch handling decides.
		return (SettlementSearchPage == page_state) ? true : super.onTouchEvent(event);
	}

	private void gotoSearchSettlements() {
		if (SettlementSearchPage == page_state) {
			backToSettlementPage();
		} else {
			rl_settlement_search.setVisibility(View.VISIBLE);
			// Disabling the list and both pull gestures stops it from scrolling, refreshing or
			// paging behind the panel.
			lv_settlement_list.setEnabled(false);
			lv_settlement_list.setPullLoadEnable(false);
			lv_settlement_list.setPullRefreshEnable(false);
			page_state = SettlementSearchPage;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back_handled = true;
		// Back while the search overlay is shown only closes the overlay and reports the key as
		// handled, so the activity stays open; other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (SettlementSearchPage == page_state)) {
			backToSettlementPage();
		} else {
			back_handled = super.onKeyDown(keyCode, event);
		}
		return back_handled;
	}

	private void backToSettlementPage() {
		rl_settlement_search.setVisibility(View.INVISIBLE);
		lv_settlement_list.setEnabled(true);
		lv_settlement_list.setPullLoadEnable(true);
		lv_settlement_list.setPullRefreshEnable(true);
		page_state = SettlementPage;
	}

	@Override
	public void onRefresh() {
		// Cache and network work run on a new thread; page 1 with isRefresh true makes the adapter
		// replace its rows rather than append.
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundLoadSettlements(1, true);
			}
		}).start();
	}

	private void onLoadFinished() {
		// Ends both pull indicators, whichever one started the load, and stamps the header with
		// the current time.
		lv_settlement_list.stopRefresh();
		lv_settlement_list.stopLoadMore();
		lv_settlement_list.setRefreshTime(Util.getFormatTimeHMS(System.currentTimeMillis()));
	}

	// isRefresh：是否刷新数据；是：刷新数据，否：加载更多数据
	private void backgroundLoadSettlements(final int page_no, final boolean isRefresh) {
		// 提示加载数据...
		handler.post(new Runnable() {
			@Override
			public void run() {
				showLoadingDialog();
			}
		});
		// Parameters come from the merchant saved in shared preferences: a missing account number
		// is sent as 0, and a missing token or id as an empty string.
		HashMap<String, String> map = new HashMap<String, String>();
		final JSONObject merchant = SharedPrefsUtil.loadMerchant(this);
		map.put("merchant_account_no", String.valueOf(merchant.optLong("merchant_account_no", 0)));
		map.put("page_no", String.valueOf(page_no));
		map.put("page_size", String.valueOf(page_size));
		map.put("merchant_token", merchant.optString("merchant_token"));

		map.put("auth", "true");
		// The timestamp changes on every call, which is why hashKeyForCache leaves it out of the
		// key.
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));

		// Blocks this worker thread until the cache lookup and any network calls finish.
		final JSONObject json = getSettlements(map, page_no, isRefresh);
		
		//数据加载完成，隐藏 “点击重新加载” view
		handler.post(new Runnable() {
			@Override
			public void run() {
				reload_view.setVisibility(View.GONE);
			}
		});
		// On failure the error toast and indicator reset are posted, and the retry view is shown
		// only while no load has yet succeeded, so a list already filled stays visible after a
		// later failure.
		if (!isValidJson(json)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorToast();
					onLoadFinished();
				}
			});
			if (init_load) {
				//若自动刷新没数据,显示点击加载提示view
				handler.post(new Runnable() {
					@Override
					public void run() {
						empty_view.setVisibility(View.GONE);
						reload_view.setVisibility(View.VISIBLE);
						lv_settlement_list.setEmptyView(reload_view);
					}
				});
				init_load = true;
			}
		} else {
			String status = json.optString("status");
			if ("SUCCESS".equals(status)) {
				// From here on, failures keep the current rows instead of swapping in the retry
				// view.
				init_load = false;
				// 需要data部分数据
				final JSONArray settlements = json.optJSONObject("data").optJSONArray("list");
				// Example with page_size 15: page 1 returning 15 rows sets page_no to 2 and keeps
				// load-more on; page 2 returning 9 rows leaves page_no at 2 and turns load-more
				// off; a null list changes neither.
				if (settlements != null && settlements.length() >= page_size) {
					this.page_no = page_no + 1;
					enableLoadMore = true;
				}
				if (settlements != null && settlements.length() < page_size) {
					enableLoadMore = false;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (settlements != null && settlements.length() > 0) {
							// A refresh replaces all rows; load-more appends to them.
							if (isRefresh) {
								adapter.setSettlements(settlements);
							} else {
								adapter.addSettlements(settlements);
							}
							// A refresh that returns exactly one row still shows the empty notice
							// next to that row.
							if(isRefresh && settlements.length() == 1) {
								reload_view.setVisibility(View.GONE);
								empty_view.setVisibility(View.VISIBLE);
							} else {
								reload_view.setVisibility(View.GONE);
								empty_view.setVisibility(View.GONE);
							}
						} else {
							reload_view.setVisibility(View.GONE);
							empty_view.setVisibility(View.VISIBLE);
							lv_settlement_list.setEmptyView(empty_view);
						}
						onLoadFinished();
						hideLoadingDialog();
						// Runs after the rows are set, using the enableLoadMore value computed on
						// the worker thread.
						lv_settlement_list.setPullLoadEnable(enableLoadMore);
					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A non-SUCCESS reply stops the indicators and the loading dialog but
						// leaves the rows and views as they were.
						onLoadFinished();
						hideLoadingDialog();
					}
				});
				Log.d("cp", "加载结算记录数据，非正常状态： " + status);
			}
		}
	}

	// 获取缓存数据，获取策略是满足实时显示给用户
	private final JSONObject getSettlements(HashMap<String, String> map, int page_no, boolean isRefresh) {
		// Returns cached JSON when it exists; with no cache entry it fetches the requested page
		// and stores only SUCCESS replies. On a refresh with a cache hit, it asks the server for a
		// short first page and merges that into the cached page.
		boolean is_cached = true;
		// The key is computed before map is changed below, so it uses the caller's page_no.
		String cached_key = hashKeyForCache(map);
		JSONObject cached_json = GlobalApplication.aCache.getAsJSONObject(cached_key);
		if (null != cached_json) {
			is_cached = true;
		} else {
			is_cached = false;
		}
		// 无缓存
		if (!is_cached) {
			final JSONObject refreshed_json = HttpUtil.getJson(Config.http_settle_list, map);
			// Failed or non-SUCCESS replies are returned but not cached, so the next load tries
			// the network again.
			if (isValidJson(refreshed_json) && "SUCCESS".equals(refreshed_json.optString("status"))) {
				GlobalApplication.aCache.put(cached_key, refreshed_json, 43200);
			}
			cached_json = refreshed_json;
		} else {
			// Load-more with a cache hit returns the cached JSON without any network call.
			if (isRefresh) {
				//只请求第一页最新的结算记录
				map.put("page_no", String.valueOf(1));
				map.put("page_size",String.valueOf(1));
				final JSONObject refreshed_json = HttpUtil.getJson(Config.http_settle_list, map);
				if (isValidJson(refreshed_json) && "SUCCESS".equals(refreshed_json.optString("status"))) {
					final JSONObject cached_data = cached_json.optJSONObject("data");
					final JSONArray cached_settlements = cached_data.optJSONArray("list");
					final JSONArray refreshed_settlements = refreshed_json.optJSONObject("data").optJSONArray("list");
					final JSONArray result_settlements = new JSONArray();
					
					// 刷新没出结算记录
					if (refreshed_settlements.length() <= 1) {
						// 只有一条结算记录 => “待结算”
						// 更新最新结算记录="待结算"信息
						cached_json = refreshed_json;
					} else {
						try {
							// 添加刷新获取的最新两条数据
							result_settlements.put(refreshed_settlements.get(0));
							result_settlements.put(refreshed_settlements.get(1));

							// 刷新获取到的新结算出现，刷新之前的新结算（“待结算”）不合法，需要删除
							JSONObject first_settlement = refreshed_settlements.getJSONObject(1);
							for(int i=1; i<cached_settlements.length(); i++) {
								JSONObject temp = cached_settlements.getJSONObject(i);
								if(first_settlement.optLong("start_date") != temp.optLong("start_date")) {
									result_settlements.put(temp);//将缓存的其余结算记录添加
								}
							}

							// 重新设置有效的结算数据
							cached_data.put("list", result_settlements);
							cached_json.put("data", cached_data);
							//重新更新缓存数据
							GlobalApplication.aCache.put(cached_key, cached_json, 43200);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// A failed refresh only shows a toast; the stale cached page is still
					// returned, so the list keeps showing it.
					handler.post(new Runnable() {
						@Override
						public void run() {
							showNetworkErrorToast();
						}
					});
				}
			}
		}
		return cached_json;
	}

	// 加载更多数据
	@Override
	public void onLoadMore() {
		// Asks for the page left by the last full page and appends the rows rather than replacing
		// them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundLoadSettlements(page_no, false);
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject settlement = (JSONObject) lv_settlement_list.getAdapter().getItem(position);
		
		// When row 1 is tapped and at least two rows exist, the item at position 2 is used instead
		// if its settle_time, in the milliseconds DateUtils.isToday expects, falls on today.
		if(1 == position && adapter.getCount() >= 2) { //点击第一项时需要判断第二项的结算时间是否为今天
			JSONObject secondItem = (JSONObject)lv_settlement_list.getAdapter().getItem(2);
			long secondItemSettleTime = secondItem.optLong("settle_time");
			if(DateUtils.isToday(secondItemSettleTime)) {
				settlement = secondItem;
			}
		}
		Intent intent = new Intent(this, SettlementDetailsActivity.class);
		Bundle extras = new Bundle();
		// Missing fields are sent as 0; SettlementDetailsActivity reads these same keys and
		// queries by start_date and end_date.
		extras.putLong("start_date", settlement.optLong("start_date", 0L));
		extras.putLong("end_date", settlement.optLong("end_date", 0L));
		extras.putInt("order_count", settlement.optInt("order_count", 0));
		extras.putDouble("amount", settlement.optDouble("amount", 0L));
		
		extras.putDouble("original_amount", settlement.optDouble("original_amount", 0L));
		extras.putDouble("deduction", settlement.optDouble("deduction", 0L));
		
		extras.putLong("settle_time", settlement.optLong("settle_time",0L));
		
		// View type 0 gets the to-settle title and any other type the settled title;
		// SettlementDetailsActivity compares this title to choose its caching path.
		if(lv_settlement_list.getAdapter().getItemViewType(position) == 0) {
			extras.putString("title", this.getResources().getString(R.string.to_settle_page_title));//待结算
		} else {
			extras.putString("title", this.getResources().getString(R.string.settled_page_title));//已结算
		}
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Joins the activity's local class name, the merchant id and the page number, then hashes the
	 * result with Md5Util.encrypt, so each merchant and page gets its own entry. For example,
	 * merchant "7" on page "2" hashes the class name followed by "7" and "2". The token and
	 * timestamp stay out so the key is the same on every call.
	 */
	public String hashKeyForCache(HashMap<String, String> map) {
		String cached_key = this.getLocalClassName();
		cached_key = cached_key + map.get("merchant_id");
		cached_key = cached_key + map.get("page_no");
		return Md5Util.encrypt(cached_key);
	}
	
}
