/*
 * Shows the payments the server finds for the last four phone digits passed in the launching
 * Intent, and fetches them again each time the screen resumes. Each request runs on a new thread,
 * and every view change is posted to the handler so that the main thread makes it. The list's
 * empty view switches between a loading view, a reload view and an empty-result view. init_load
 * decides whether a failed request swaps the loading view for the reload view, and it is cleared
 * by the first SUCCESS response. Tapping the reload view puts the loading state back and requests
 * again.
 */
package com.dranevex.cpmerchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.adapter.PaymentSearchResultAdapter;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.PaymentSearchDialog;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSearchResultActivity extends BaseActivity implements View.OnClickListener {

	private ListView lv_payment_search_result;

	private PaymentSearchResultAdapter adapter;

	/**
	 * Read from the "last_4_cellphone" extra in onCreate, which runs before the first onResume, so
	 * it is set before any request sends it as the search key.
	 */
	private String last_4_cellphone;
	
	private PaymentSearchDialog paymentSearchDialog;

	/**
	 * Stays true until a request returns SUCCESS; while it is true, a failed request replaces the
	 * loading view with the reload view.
	 */
	private boolean init_load = true;
	
	private TextView empty_view;
	
    private View loading_view;
    
    private View reload_view;
    
    private CommonTitleBar commonTitleBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_search_result);
		
		initTitleBar();
		
		initView();

		Intent intent = getIntent();
		last_4_cellphone = intent.getExtras().getString("last_4_cellphone");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen reloads the results.
		loadPayments();
	}

	private void initView() {
		lv_payment_search_result = (ListView) findViewById(R.id.lv_payment_search_result);
		adapter = new PaymentSearchResultAdapter(PaymentSearchResultActivity.this);
		lv_payment_search_result.setAdapter(adapter);
		paymentSearchDialog = new PaymentSearchDialog(PaymentSearchResultActivity.this);
		paymentSearchDialog.init();
		
		empty_view = (TextView) findViewById(R.id.tv_payments_search_empty);
		loading_view = findViewById(R.id.ll_payments_search_loading);
		reload_view = findViewById(R.id.ll_payments_search_reload);
		reload_view.setOnClickListener(this);
		
		// 设置默认为loading状态
		loading_view.setVisibility(View.VISIBLE);
		// The ListView shows loading_view while the adapter has no rows, so the screen starts in
		// the loading state.
		lv_payment_search_result.setEmptyView(loading_view);
	}
	
	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("结账查询");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		// Puts the loading view back as the empty view before requesting again, so progress shows
		// while the request runs.
		case R.id.ll_payments_search_reload: 
			reload_view.setVisibility(View.GONE);
			loading_view.setVisibility(View.VISIBLE);
			lv_payment_search_result.setEmptyView(loading_view);
			loadPayments();
			break;
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			gotoActivity(PaymentActivity.class);
		}
	}

	private void loadPayments() {
		// Keeps the HTTP call off the main thread; its results reach the views only through
		// handler.post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundLoadPayments();
			}
		}).start();
	}

	private void backgroundLoadPayments() {
		HashMap<String, String> map = new HashMap<String, String>();

		JSONObject merchant = SharedPrefsUtil.loadMerchant(PaymentSearchResultActivity.this);

		// The same auth fields come from the stored merchant on every request; a missing
		// merchant_account_no is sent as "0".
		map.put("merchant_account_no", String.valueOf(merchant.optLong("merchant_account_no", 0)));
		map.put("merchant_token", merchant.optString("merchant_token"));
		map.put("auth", "true");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));

		// The search date is the current time as formatted by Util.
		final String start_date = Util.getFormatCurrentTime();
		map.put("start_date", start_date);
		map.put("last_4_cellphone", last_4_cellphone);

		final JSONObject json = HttpUtil.getJson(Config.http_merchant_search_payments, map);

		if (!isValidJson(json)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorToast();
				}
			});
			
			// After a successful load, a failure leaves the earlier rows in place and only shows
			// the toast.
			if (init_load) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading_view.setVisibility(View.GONE);
						reload_view.setVisibility(View.VISIBLE);
						lv_payment_search_result.setEmptyView(reload_view);
					}
				});
				
				init_load = true;
			}
		} else {
			final String status = json.optString("status");

			// Any status other than SUCCESS changes no view, so the loading or earlier state stays
			// on screen.
			if ("SUCCESS".equals(status)) {
				init_load = false;
				
				final JSONArray payments = json.optJSONArray("data");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Non-empty data hides all three state views and fills the adapter; null
						// or empty data makes empty_view the list's empty view.
						if (payments!=null && payments.length()>0) {
							loading_view.setVisibility(View.GONE);
							reload_view.setVisibility(View.GONE);
							empty_view.setVisibility(View.GONE);
							
							initData(payments);
						} else {
							loading_view.setVisibility(View.GONE);
							empty_view.setVisibility(View.VISIBLE);
							lv_payment_search_result.setEmptyView(empty_view);
						}
					}
				});
			}
		}
	}
	
	/**
	 * A "first" entry carrying the result count goes to the adapter before the payments. For
	 * example, 3 payments give a header with searched_payments_no 3, then 3 rows, in place of those
	 * shown before.
	 */
	private void initData(JSONArray payments) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "first");
			jsonObject.put("searched_payments_no", payments.length());
			adapter.addFirst(jsonObject);
		} catch (JSONException e) {
			// A JSONException from building the header is only printed, and setPayments still
			// runs.
			e.printStackTrace();
		}
		adapter.setPayments(payments);
	}
}
