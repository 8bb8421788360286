/*
 * Displays the merchant service agreement. initView reads a raw HTML resource into one string,
 * renders it with Html.fromHtml into a scrolling text view, widens the window to full width, then
 * builds the title bar. The only click handled is the back button, which finishes the activity.
 */
package com.dranevex.cpmerchant.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.ui.CommonTitleBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AgreementActivity extends Activity implements View.OnClickListener {

	private TextView tv_agreement_content;
	private CommonTitleBar commonTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		initView();
	}

	private void initView(){
		tv_agreement_content = (TextView)findViewById(R.id.tv_agreement_content);
		// The scrolling movement method lets the TextView scroll the long agreement text itself,
		// without an enclosing ScrollView.
		tv_agreement_content.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv_agreement_content.setText(Html.fromHtml(getFromRaw()));

		WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = WindowManager.LayoutParams.MATCH_PARENT ;
		getWindow().setAttributes(p);     //设置生效

		initTitleBar();
	}

	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("商户服务协议");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ib_title_bar_back:
			case R.id.rl_ib_title_bar_back:
				finish();
				break;
		}

	}

	private String getFromRaw() {
		String result = "";
		// try-with-resources closes both readers whether the read ends normally or throws.
		try (InputStreamReader inputReader = new InputStreamReader(getResources().openRawResource(R.raw.merchant_agreement));
				BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			// readLine strips line endings, so the lines are joined with no separator between
			// them.
			while ((line = bufReader.readLine()) != null)
				result += line;

		} catch (Exception e) {
			e.printStackTrace();
			// Any read failure yields null rather than partial text.
			result = null;
		}
		return result;
	}
}
