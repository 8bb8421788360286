/*
 * Shows the about screen: a title bar whose back button closes the activity, a fixed version
 * label, and a row that opens the phone dialer on the service number. onCreate attaches both
 * clickable views to the single onClick, which branches on the view id.
 */
package com.dranevex.cpmerchant.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.ui.CommonTitleBar;

public class AboutUsActivity extends Activity implements View.OnClickListener {

	private CommonTitleBar commonTitleBar;
	private RelativeLayout rl_about_us_call_service_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("关于我们");
		// Back taps and the service row share this listener, so onClick must tell them apart by
		// id.
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);

		rl_about_us_call_service_phone = (RelativeLayout) findViewById(R.id.rl_about_us_call_service_phone);
		rl_about_us_call_service_phone.setOnClickListener(this);
		TextView tv_version = (TextView)findViewById(R.id.tv_version);
		tv_version.setText("V1.4.1");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ib_title_bar_back:
			case R.id.rl_ib_title_bar_back:
				finish();
				break;
			case R.id.rl_about_us_call_service_phone:
				callMerchantService();
				break;
		}
	}

	private void callMerchantService(){
		// ACTION_DIAL only fills in the dialer with the number and the user still presses call, so
		// no call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-000-0000"));
		startActivity(intent);
	}
}
