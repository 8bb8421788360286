/*
 * Lets the merchant type feedback and posts it, with the stored merchant credentials, to the
 * feedback endpoint. The submit button starts disabled and is handed to a
 * GroupEditTextClickableWatcher that watches the single text field. Submitting shows the loading
 * dialog, sends the text on a new thread and then hides the dialog through the handler. On SUCCESS
 * a toast appears, and two seconds later it is hidden and SettingsActivity opens.
 */
package com.dranevex.cpmerchant.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.ui.Clickable;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.ui.GroupEditTextClickableWatcher;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ProvideSuggestionsActivity extends BaseActivity implements View.OnClickListener, Clickable {

	private EditText et_suggestions_content;

	private Button bt_submit_suggestions;
	
	private TextView tv_suggestions_hint;
	
    private CommonTitleBar commonTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provide_suggestions);

	    commonTitleBar =  new CommonTitleBar(this);
	    commonTitleBar.setBackVisible(true);
	    commonTitleBar.setTitle("意见反馈");
	    commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	    
	    et_suggestions_content = (EditText) findViewById(R.id.et_suggestions_content);
		bt_submit_suggestions = (Button) findViewById(R.id.bt_submit_suggestions);
		bt_submit_suggestions.setOnClickListener(this);
		tv_suggestions_hint = (TextView) findViewById(R.id.tv_suggestions_hint);
		// The dial_phone string is put into the suggestions_hint_phone format string.
		tv_suggestions_hint.setText(getString(R.string.suggestions_hint_phone, getString(R.string.dail_phone)));
		
		// editTexts and rules are parallel arrays: the rule at each index belongs to the field at
		// the same index.
		EditText[] editTexts = new EditText[]{et_suggestions_content};
		String[] rules = new String[] { "verify_not_null_string" };
		GroupEditTextClickableWatcher clickableWatcher = new GroupEditTextClickableWatcher(
				this, editTexts, rules, bt_submit_suggestions);
		for(EditText editText: editTexts) {
			editText.addTextChangedListener(clickableWatcher);
		}
		// The field starts empty, so the button starts greyed out, unclickable and disabled.
		bt_submit_suggestions.setBackgroundColor(getResources().getColor(R.color.bt_disable));
		bt_submit_suggestions.setClickable(false);
		bt_submit_suggestions.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.bt_submit_suggestions:
			submitSuggestions();
			break;
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			this.finish();
			break;
		}
	}

	private void submitSuggestions() {
		showLoadingDialog();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The text is read on the worker thread, and hideLoadingDialog is posted only
				// after the send returns, whatever the response was.
				backgroundSubmitSuggestions(et_suggestions_content.getText()
						.toString());

				handler.post(new Runnable() {
					@Override
					public void run() {
						hideLoadingDialog();
					}
				});
			}
		}).start();
	}

	private void backgroundSubmitSuggestions(String content) {
		if (content == null || content.equals("")) {
			showToast("请输入您的反馈意见", Toast.LENGTH_SHORT);
		}

		HashMap<String, String> map = new HashMap<String, String>();

		JSONObject merchant = SharedPrefsUtil.loadMerchant(ProvideSuggestionsActivity.this);

		// Same merchant auth fields as the app's other requests; a missing merchant_account_no is
		// sent as "0".
		map.put("merchant_account_no", String.valueOf(merchant.optLong("merchant_account_no", 0)));
		map.put("merchant_token", merchant.optString("merchant_token"));
		map.put("auth", "true");
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		map.put("merchant_id", merchant.optString("merchant_id"));

		map.put("feedback", content);
		Log.d("cp", "Suggestion " + content);
		JSONObject json = HttpUtil.postJson(Config.http_feed_back, map);
		// An invalid response gives the network error toast; a valid response whose status is not
		// SUCCESS shows nothing.
		if (!isValidJson(json)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNetworkErrorToast();
				}
			});
		} else {
			String status = json.optString("status");

			if ("SUCCESS".equals(status)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToast("提交成功，非常感谢您的反馈", Toast.LENGTH_SHORT);
					}
				});
				
				// The 2000 ms delay leaves the success toast on screen before it is hidden and the
				// screen changes.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideToast();
						gotoActivity(SettingsActivity.class);
					}
				}, 2000);
				
			}
		}
	}

}
