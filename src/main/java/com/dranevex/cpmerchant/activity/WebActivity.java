/*
 * Opens a web page in an in-app WebView, taking the address from the "url" extra or a default. For
 * a logged-in merchant on an http or https page whose host is the app's host, one of two fixed
 * domains or a subdomain of these, onCreate adds the merchant token as a SESS query parameter
 * ahead of any fragment, then sets cookies and loads the page. SessionWebViewClient keeps later
 * links in this WebView and drops any containing back_to_app, CpWebChromeClient drives the
 * progress bar, and both back controls step back through history before closing.
 */
package com.dranevex.cpmerchant.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.bean.Merchant;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.util.CookieUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;

import java.util.Locale;

public class WebActivity extends BaseActivity {

	private CommonTitleBar commonTitleBar;
	private WebView webView;
	private String url;
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initTitleBar();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("url")) {
				url = bundle.getString("url");
				Log.d("cp", "url#" + url);
			}
		}

		pb = (ProgressBar) findViewById(R.id.pb);

		webView = (WebView) findViewById(R.id.web);

		if (TextUtils.isEmpty(url)) {
			url = "https://e.merchant-pay.example/";

		}

		String host = GlobalApplication.host;
		if (Util.isLogin(this) && isOwnSite(url, host)) {
			Merchant cm = SharedPrefsUtil.getCurrentMerchant(this);
			String fragment = "";
			int index = url.indexOf("#");
			if (index >= 0) {
				fragment = url.substring(index);
				url = url.substring(0, index);
			}

			if (url.contains("?")) {
				url += "&SESS=" + cm.merchant_token;
			} else {
				url += "?SESS=" + cm.merchant_token;
			}
			if (index >= 0) {
				url += fragment;

			}
		}

		// Runs on the final address, so a SESS parameter, if added, is part of what CookieUtil
		// receives.
		CookieUtil.setCookie(url, this);
		webView.getSettings().setJavaScriptEnabled(true);
		Util.setUserAgent(webView);

		//重写webViewclient，通过判断当前url，把返回此app的链接去掉，并且不让跳转
		webView.setWebViewClient(new SessionWebViewClient());

		webView.setWebChromeClient(new CpWebChromeClient());
		Log.d("cp", "banner url#" + maskSession(url));
		webView.loadUrl(url);
	}

	private static boolean isOwnSite(String url, String host) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// Any other scheme, or a URL with none, gets no token.
		if (scheme == null
				|| !("https".equalsIgnoreCase(scheme) || "http"
						.equalsIgnoreCase(scheme))) {
			return false;
		}
		String urlHost = uri.getHost();
		String appHost = null;
		if (!TextUtils.isEmpty(host)) {
			appHost = Uri.parse(host.contains("://") ? host : "http://" + host)
					.getHost();
		}
		return hostMatches(urlHost, appHost)
				|| hostMatches(urlHost, "merchant-pay.example")
				|| hostMatches(urlHost, "lender-group.example");
	}

	private static boolean hostMatches(String urlHost, String domain) {
		if (TextUtils.isEmpty(urlHost) || TextUtils.isEmpty(domain)) {
			return false;
		}
		String h = urlHost.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		// The dot prefix lets api.merchant-pay.example match merchant-pay.example while
		// xmerchant-pay.example does not; case is ignored on both sides.
		return h.equals(d) || h.endsWith("." + d);
	}

	// 日志中隐藏会话令牌
	private static String maskSession(String s) {
		// Replaces each SESS value up to the next & or #, so ?a=1&SESS=abc&b=2 is logged as
		// ?a=1&SESS=***&b=2.
		return s == null ? null : s.replaceAll("SESS=[^&#]*", "SESS=***");
	}

	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
		commonTitleBar.setAction("关闭", this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			// Title-bar back steps back through the WebView's history and finishes only when there
			// is none; the tv_action close button always finishes.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.tv_action:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		Log.d("cp", "WebActivity onResume");
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes only the back key's down event, so default handling cannot finish the activity
		// while page history remains.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class CpWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The bar is hidden at 100 and not shown again here; shouldOverrideUrlLoading makes it
			// visible for the next navigation.
			if (newProgress == 100) {
				pb.setVisibility(View.GONE);
			} else {
				pb.setProgress(newProgress);
			}
		}
	}

	class SessionWebViewClient extends WebViewClient {
		private String url;
		private long start;

		// 在APP中跳转，不掉系统 浏览器，并且不跳转到back_to_app所在页面
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("cp", "should url :" + maskSession(url));
			// Returning true without loading drops the navigation, so a back_to_app page never
			// opens in this view.
			if (url.contains("back_to_app")) {
				Log.e("cp", "back_to_app: " + maskSession(url));
				return true;
			}
			// Returning false lets the WebView handle data:text/plain addresses itself.
			if (url.contains("data:text/plain")) {
				return false;
			}
			pb.setProgress(0);
			pb.setVisibility(View.VISIBLE);
			// Other links load in this same WebView rather than an external browser, as given:
			// SESS is added only to the first address in onCreate.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("cp", "onPageStarted url :" + maskSession(url));
			this.url = url;
			start = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);

			// Only below API 11 is a back_to_app page also stopped here as it starts.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (url.contains("back_to_app")) {
					view.stopLoading();
					Log.e("cp", "back_to_app: " + maskSession(url));
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("cp", "onPageFinished url :" + maskSession(url));
			super.onPageFinished(view, url);
			String title = view.getTitle();
			if (!TextUtils.isEmpty(title)) {
				commonTitleBar.setTitle(title);
			}
			// Keeps the outer url field on the last finished page, separate from this client's own
			// url field.
			WebActivity.this.url = url;
		}

	}

}
