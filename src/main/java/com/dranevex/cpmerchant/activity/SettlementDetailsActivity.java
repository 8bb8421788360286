/*
 * Lists the line items of one settlement period in a paged list, headed by a summary row built
 * from the values in the launching Intent. Each refresh or load-more runs
 * backgroundLoadSettlements on a new thread, and title picks the source. A settled period is read
 * from settlementDetailsCache and fetched by POST only when absent. A pending period is always
 * fetched by GET, and its page 1 is also kept in aCache as a fallback for network failures. View
 * changes are posted through handler, while page_no and enableLoadMore carry paging state between
 * loads.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.adapter.SettlementDetailsAdapter;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.Md5Util;
import com.dranevex.view.XListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettlementDetailsActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
	//结账单部分数据，从Intent获取
	private int order_count = 0;
	private double amount = 0;
	private double amount_origin = 0.0;
	private double deduction = 0.0;
	private long start_date = 0L;
	private long end_date = 0L;
	
	/**
	 * Compared against the to-settle and settled string resources to pick the data source and
	 * caching.
	 */
	private String title;//标题“待结算”或“已结算”，从Intent中获取
	private CommonTitleBar commonTitleBar;
	private View loading_view;
	private View reload_view;
	private TextView empty_view;
	
	private XListView lv_settlement_details_list;
	private SettlementDetailsAdapter adapter;
	//singe_settlement_details第一数据
	private JSONObject first;
	
	private boolean init_load = true;
	private int page_no = 1;
	/**
	 * Also the threshold for paging: only exactly 50 rows counts as a full page.
	 */
	private int page_size = 50;// 每页获取50条
	private boolean enableLoadMore = true;// 是否可以加载更多
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settlement_details);
		
		//从Intent中获取结算详细的简介
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A missing numeric key reads as 0.
		order_count = bundle.getInt("order_count");
		amount = bundle.getDouble("amount");
		amount_origin = bundle.getDouble("original_amount");
		deduction = bundle.getDouble("deduction");
		
		start_date = bundle.getLong("start_date");
		end_date = bundle.getLong("end_date");
		title = bundle.getString("title");
		
		initTitleBar();
		initListView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		onRefresh();
	}
	
	private void initTitleBar(){
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle(title);
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}
	
	private void initListView() {
		adapter = new SettlementDetailsAdapter(this);
		lv_settlement_details_list = (XListView)findViewById(R.id.lv_settlement_details_list);
		lv_settlement_details_list.setAdapter(adapter);
		//创建查看详情的第一个数据
		first = new JSONObject();
		try {
			first.put("type", "first");
			first.put("start_date", start_date);
			first.put("amount", amount);
			first.put("original_amount", amount_origin);
			first.put("order_count", order_count);
			first.put("end_date", end_date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		lv_settlement_details_list.setXListViewListener(this);
		lv_settlement_details_list.setPullRefreshEnable(true);
		lv_settlement_details_list.setEnabled(true);
		lv_settlement_details_list.setPullLoadEnable(true);
		
		empty_view = (TextView)findViewById(R.id.tv_settlements_details_empty);
		loading_view = findViewById(R.id.ll_settlements_details_loading);
		reload_view = findViewById(R.id.ll_settlements_details_reload);
		reload_view.setOnClickListener(this);
		
		// The loading view serves as the empty view until the first load finishes.
		loading_view.setVisibility(View.VISIBLE);
		lv_settlement_details_list.setEmptyView(loading_view);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.ll_settlements_details_reload:
				// Swaps the retry prompt back to the loading view before reloading.
				reload_view.setVisibility(View.GONE);
				loading_view.setVisibility(View.VISIBLE);
				lv_settlement_details_list.setEmptyView(loading_view);
				onRefresh();
				break;
			case R.id.rl_ib_title_bar_back:
			case R.id.ib_title_bar_back:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onRefresh() {
		// Always reloads page 1 on a new thread, replacing the current rows.
		new Thread(new Runnable(){
			@Override
			public void run() {
				backgroundLoadSettlements(1, true);
			}
		}).start();
	}
	
	private void onLoadFinished() {
		// Ends both pull indicators and stamps the header with the current time.
		lv_settlement_details_list.stopRefresh();
		lv_settlement_details_list.stopLoadMore();
		lv_settlement_details_list.setRefreshTime(Util.getFormatTimeHMS(System.currentTimeMillis()));
	}
	
	private void backgroundLoadSettlements(int page_no, boolean isRefresh) {
		HashMap<String, String> map = new HashMap<String, String>();
		final JSONObject merchant = SharedPrefsUtil.loadMerchant(this);
		map.put("merchant_account_no", String.valueOf(merchant.optLong("merchant_account_no", 0)));
		map.put("page_no", String.valueOf(page_no));
		map.put("page_size", String.valueOf(page_size));
		map.put("merchant_token", merchant.optString("merchant_token"));
		
		map.put("auth", "true");
		// The period bounds are sent as formatted dates and also feed hashKeyForCache.
		map.put("start_date", Util.getFormatTimeYMD(start_date));
		map.put("end_date", Util.getFormatTimeYMD(end_date));
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));
		
		// Stays true on the pending path, so only settled replies that came from the network are
		// saved to settlementDetailsCache.
		boolean is_cached = true;
		String cached_key = hashKeyForCache(map);
		JSONObject json = null;
		if(title.equals(getResources().getString(R.string.settled_page_title))) {//已结算
			json = GlobalApplication.settlementDetailsCache.getFromCache(cached_key);
			if(json == null){//没有缓存
				is_cached = false;
				json = HttpUtil.postJson(Config.http_merchant_payments, map);
			}
		} else {//待结算
			json = HttpUtil.getJson(Config.http_merchant_payments, map);
		}
		
		// On failure with a pending period's page 1, the aCache copy is used if valid; otherwise
		// the retry view replaces the loading view and the method returns before parsing.
		if (!isValidJson(json)) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					showNetworkErrorToast();
					onLoadFinished();
				}
			});
			if(init_load) {
				JSONObject cached_json = null;
				if(title.equals(getResources().getString(R.string.to_settle_page_title)) && 1 == page_no) {
					cached_json = GlobalApplication.aCache.getAsJSONObject(hashKeyForCache(map));
				}
				if(isValidJson(cached_json)){
					json = cached_json;
					init_load = true;
				} else {
					handler.post(new Runnable(){
						@Override
						public void run() {
							loading_view.setVisibility(View.GONE);
							reload_view.setVisibility(View.VISIBLE);
							lv_settlement_details_list.setEmptyView(reload_view);
						}
					});
					return;
				}
			}
		}
		
		String status = json.optString("status");
		if("SUCCESS".equals(status)) {
			//新获取的数据存入详情缓存
			if(!is_cached) {
				GlobalApplication.settlementDetailsCache.saveToCache(cached_key, json);
			}
			// Only a pending period's page 1 is refreshed in aCache, with a lifetime of 21600, so
			// it is available as the fallback above.
			if(title.equals(getResources().getString(R.string.to_settle_page_title)) && 1 == page_no) {//只有待结算添加缓存
				GlobalApplication.aCache.put(hashKeyForCache(map), json, 21600);
			}
			
			final JSONArray settlements = json.optJSONObject("data").optJSONArray("list");
			// Example: 50 rows on page 1 move page_no to 2 and keep load-more on; 12 rows turn
			// load-more off; a null list changes neither.
			if(settlements != null && settlements.length() == page_size) {
				this.page_no = (page_no + 1);
				enableLoadMore = true;
			}
			if(settlements != null && settlements.length() < page_size) {
				enableLoadMore = false;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(settlements != null && settlements.length() > 0){
						if(isRefresh){
							// On a refresh the summary row goes in through addFirst before
							// setSettlements fills in the rows.
							adapter.addFirst(first);
						}
						loading_view.setVisibility(View.GONE);
						reload_view.setVisibility(View.GONE);
						empty_view.setVisibility(View.GONE);
						if(isRefresh) {
							adapter.setSettlements(settlements);
						} else {
							adapter.addSettlements(settlements);
						}
					} else {
						loading_view.setVisibility(View.GONE);
						// An empty reply swaps the loading view for the empty notice.
						empty_view.setVisibility(View.VISIBLE);
						lv_settlement_details_list.setEmptyView(empty_view);
					}
					onLoadFinished();
					lv_settlement_details_list.setPullLoadEnable(enableLoadMore);
				}
			});
		} else {
			handler.post(new Runnable(){
				@Override
				public void run() {
					// A non-SUCCESS reply stops the indicators but leaves the views as they were.
					onLoadFinished();
				}
			});
			Log.d("cp", "加载结账清单数据，非正常状态： " + status);
		}
	}
	
	@Override
	public void onLoadMore() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Asks for the page left by the last full page and appends its rows.
				backgroundLoadSettlements(page_no, false);
			}
		}).start();
	}
	
	private String hashKeyForCache(HashMap<String, String> map) {
		// Adds the date range to the key so that different settlement periods of the same merchant
		// and page number get separate cache entries; the timestamp is left out so the key stays
		// stable.
		String cached_key = this.getLocalClassName();
		cached_key = cached_key + map.get("merchant_id");
		cached_key = cached_key + map.get("start_date");
		cached_key = cached_key + map.get("end_date");
		cached_key = cached_key + map.get("page_no");
		return Md5Util.encrypt(cached_key);
	}
	
}
