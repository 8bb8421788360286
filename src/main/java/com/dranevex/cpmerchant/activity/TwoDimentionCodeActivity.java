/*
 * Shows the current merchant's payment QR code and pops up a notice for each payment pushed to the
 * app. onCreate starts a background thread that either downloads a 588x588 image over HTTP and
 * caches it in a private file, or reads that cached file and falls back to the download when the
 * file is missing; either way the static bitmap is set and runnableUi draws it. While resumed,
 * pushedPaymentHandler is installed as GlobalApplication.handler, so a message with what 1000
 * copies globalApplication.pushedPayment into the pushed_payment_* fields and shows a top-aligned
 * dialog that closes itself after a delay.
 */
package com.dranevex.cpmerchant.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.bean.Merchant;
import com.dranevex.cpmerchant.bean.PaymentItem;
import com.dranevex.cpmerchant.ui.CommonTitleBar;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class TwoDimentionCodeActivity extends BaseActivity implements
		View.OnClickListener {

	private CommonTitleBar commonTitleBar;
	private Button bt_back;
	/**
	 * Static, so the bitmap is shared by every instance of this activity and outlives any one of
	 * them; the download and load paths write it on a worker thread and runnableUi reads it after
	 * the post.
	 */
	private static Bitmap bitmap;
	private ImageView iv_two_dimention;
	private TextView tv_two_dimention_merchant_name;
	GlobalApplication globalApplication;
	/**
	 * Gets messages only while installed as GlobalApplication.handler in onResume, which also
	 * assigns globalApplication, so handling a 1000 message relies on onResume having run; other
	 * what values are ignored.
	 */
	private Handler pushedPaymentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000: {
				// Copies the pushed fields into this activity's own fields first, so
				// showPushedPayment reads one consistent set of values.
				pushed_payment_amount = globalApplication.pushedPayment.amount;
				pushed_payment_phone = globalApplication.pushedPayment.phone;
				pushed_payment_time = globalApplication.pushedPayment.time;
				pushed_payment_order_no = globalApplication.pushedPayment.order_no;
				showPushedPayment();
				break;
			}
			}
		}
	};

	// 收款dialog
	private Dialog d_pushed_payment;
	private TextView tv_pushed_payment_time;
	private TextView tv_pushed_payment_amount;
	private TextView tv_pushed_payment_phone;
	private ImageButton ib_pushed_payment_close;

	private double pushed_payment_amount;
	private String pushed_payment_phone;
	private long pushed_payment_time;
	private String pushed_payment_order_no;
	/**
	 * Milliseconds the pushed-payment dialog stays visible before the delayed runnable in
	 * showPushedPayment dismisses it.
	 */
	private final long DIALOG_DISMISS_DELAY = 5000;

	/**
	 * Cleared in onResume and set in onPause; the 500 ms delayed show in showPushedPayment reads
	 * it and skips the dialog once the activity has gone to the background.
	 */
	private boolean activityPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_dimention_code);
		initTitleBar();
		initView();

		// The flag is set by saveTwoDimentionCodeToFile only after the cache file was written;
		// both branches do their file or network work off the UI thread.
		if (!Util.hasTwoDimentionCode(this)) {
			// 没有到本地
			new Thread(new Runnable() {
				public void run() {
					backgroundGetTwoDimentionCodeBitmap();
				}
			}).start();
		} else {
			// 已经到本地了，先读本地的图片
			new Thread(new Runnable() {
				public void run() {
					backgroundLoadTwoDimentionCode();
				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the global handler only if it still points here, so a handler that another
		// activity installed in its own onResume is left in place.
		if (GlobalApplication.handler == pushedPaymentHandler) {
			GlobalApplication.handler = null;
		}
	}

	private void initView() {
		tv_two_dimention_merchant_name = (TextView) findViewById(R.id.tv_two_dimention_merchant_name);
		tv_two_dimention_merchant_name.setText(SharedPrefsUtil
				.getMerchantShortName(this));
		iv_two_dimention = (ImageView) findViewById(R.id.iv_two_dimention);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		// Built once here, so the dialog views exist before onResume can route any 1000 message to
		// showPushedPayment.
		initPaymentDialog();
	}

	private void initTitleBar() {
		commonTitleBar = new CommonTitleBar(this);
		commonTitleBar.setBackVisible(true);
		commonTitleBar.setTitle("收银二维码");
		commonTitleBar.ib_title_bar_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bt_back:
		case R.id.rl_ib_title_bar_back:
		case R.id.ib_title_bar_back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		globalApplication = (GlobalApplication) getApplicationContext();
		GlobalApplication.handler = pushedPaymentHandler;
		activityPaused = false;
		// Restarts the push service whenever it reports disabled, on every resume.
		if (!PushManager.isPushEnabled(getApplicationContext())) {
			PushManager.resumeWork(getApplicationContext());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The delayed auto-dismiss checks isShowing, so closing the dialog early here does not
		// conflict with it. A notice still waiting to show is skipped.
		activityPaused = true;
		if (d_pushed_payment != null && d_pushed_payment.isShowing()) {
			d_pushed_payment.dismiss();
		}
	}

	/**
	 * 获取二维码并且显示之。
	 */
	private void backgroundGetTwoDimentionCodeBitmap() {
		// 请求网络图片
		// 请求参数长 宽各588
		String urlStr = Config.http_get_two_dimention_code
				+ "?merchant_id="
				+ SharedPrefsUtil.loadMerchant(this).optString("merchant_id")
				+ "&qrcode_type=pay&width=588&height=588&auth=false";
		Log.d("cp", "获取二维码地址:" + urlStr);
		HttpURLConnection conn = null;
		try {
			// 新建一个URL对象
			URL url = new URL(urlStr);
			// 打开一个HttpURLConnection连接
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Only status 200 counts as success; any other code posts the network-error toast and
			// leaves bitmap and the cache file untouched.
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Reads the body in 50 KB chunks into memory; the whole image is buffered before
				// decoding.
				byte[] buffer = new byte[50 * 1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				bos.close();
				is.close();
				conn.disconnect();
				bitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0,
						bos.size());
				// The view update is posted so the ImageView is touched from the handler's thread
				// rather than this worker thread; the file save then runs here, so showing the
				// image does not wait for the write.
				handler.post(runnableUi);
				saveTwoDimentionCodeToFile();
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showNetworkErrorToast();
					}
				});
			}
		} catch (Exception e) {
			// Any failure here (bad URL, I/O, decoding) is only logged; no toast is shown.
			e.printStackTrace();
			Log.d("cp", "下载图片错误");
		} finally {
			// Also on a failed read, disconnecting closes the body stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * ui线程更新图像用。
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			// 更新界面
			iv_two_dimention.setImageBitmap(bitmap);
		}
	};

	/**
	 * 保存二维码到本地文件。
	 */

	private void saveTwoDimentionCodeToFile() {
		// The image is stored as a Base64 PNG string under the key two_dimention_code in a
		// Properties file, despite the .png name; backgroundLoadTwoDimentionCode reads the same
		// key from the same file name.
		Properties properties = new Properties();
		properties.put("two_dimention_code", bitmapToString(bitmap));
		try {
			Merchant merchant = SharedPrefsUtil
					.getCurrentMerchant(getApplicationContext());
			// The name is the MD5 of merchant_id plus a fixed suffix, so each merchant gets its
			// own file in the app's private storage; MODE_PRIVATE overwrites an existing file.
			try (FileOutputStream output = openFileOutput(
					Md5Util.encrypt(merchant.merchant_id + "twoDimentionCode")
							+ ".png", MODE_PRIVATE)) {
				properties.store(output, "");
			}
			// Reached only when store returned without an exception, so a failed write does not
			// set the flag.
			Util.setTwoDimentionCodeFlag(this, true);
			Log.d("cp", "二维码已经保存");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 后台加载二维码
	 */
	private void backgroundLoadTwoDimentionCode() {
		// Reverse of saveTwoDimentionCodeToFile: same file name and key, then Base64 back to a
		// bitmap.
		Properties properties = new Properties();
		try {
			Merchant merchant = SharedPrefsUtil
					.getCurrentMerchant(getApplicationContext());
			try (FileInputStream inputStream = openFileInput(Md5Util.encrypt(merchant.merchant_id
					+ "twoDimentionCode") + ".png")) {
				properties.load(inputStream);
			}
			// If the key is missing or its text does not decode, stringToBitmap returns null and
			// no download is attempted.
			bitmap = stringToBitmap(properties
					.getProperty("two_dimention_code"));
			handler.post(runnableUi);
		} catch (FileNotFoundException e) {
			// 本地没有这个文件
			new Thread(new Runnable() {
				public void run() {
					backgroundGetTwoDimentionCodeBitmap();
				}
			}).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(),
				Base64.DEFAULT);

	}

	public Bitmap stringToBitmap(String st) {
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			// Uses the same Base64.DEFAULT flag as bitmapToString, so strings written there decode
			// here.
			bitmapArray = Base64.decode(st, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);

		} catch (Exception e) {
			// Any decode failure is swallowed and null is returned.
			e.getMessage();
		}
		return bitmap;
	}

	/**
	 * 收款dialog
	 */
	private void initPaymentDialog() {
		d_pushed_payment = new Dialog(this);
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

		// Gives the fields defined values before the first pushed payment arrives.
		pushed_payment_phone = "";
		pushed_payment_amount = 0;
		pushed_payment_time = 0;
		pushed_payment_order_no = "";
		ib_pushed_payment_close.setOnClickListener(this);
	}

	private void showPushedPayment() {
		// 先关闭dialog再显示
		if (d_pushed_payment.isShowing())
			d_pushed_payment.dismiss();
		// 更新收款信息 并显示。
		tv_pushed_payment_amount.setText(Config.decimalFormat
				.format(pushed_payment_amount));
		tv_pushed_payment_phone.setText(pushed_payment_phone);
		tv_pushed_payment_time.setText(Util
				.getFormatTimeYMD(pushed_payment_time));
		PaymentItem paymentItem = new PaymentItem();
		paymentItem.phone = pushed_payment_phone;
		paymentItem.time = pushed_payment_time;
		paymentItem.amount = pushed_payment_amount;
		paymentItem.order_no = pushed_payment_order_no;

		Window window = d_pushed_payment.getWindow();
		window.setGravity(Gravity.TOP);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// Shows after 500 ms unless the activity paused meanwhile, then schedules dismissal
		// DIALOG_DISMISS_DELAY later; a push handled at t=0 shows at 500 ms and closes at 5500 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activityPaused) {
					return;
				}
				d_pushed_payment.show();
				// 延时默认关闭时间
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The isShowing check makes this do nothing if a tap outside, onPause or a
						// newer payment already closed the dialog.
						if (d_pushed_payment.isShowing()) {
							d_pushed_payment.dismiss();
						}
					}
				}, DIALOG_DISMISS_DELAY);
			}
		}, 500);
	}
}
