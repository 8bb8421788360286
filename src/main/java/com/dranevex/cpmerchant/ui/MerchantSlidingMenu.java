/*
 * Builds a left sliding menu on an activity, with three rows that open the payment, settlement and
 * settings screens, plus the merchant's short name, logo and service phone. The logo is kept in a
 * static bitmap shared by every instance. When no saved-logo flag is set, a worker thread
 * downloads it from the stored URL, shows it through the handler and saves it as Base64 text in a
 * private file. When the flag is set, it is read back from that file, falling back to a download
 * if the file is gone. The constructor must run on a thread with a looper, and init must run
 * before any other call.
 */
package com.dranevex.cpmerchant.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.activity.SettingsActivity;
import com.dranevex.cpmerchant.activity.SettlementActivity;
import com.dranevex.cpmerchant.bean.Merchant;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.Md5Util;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class MerchantSlidingMenu implements View.OnClickListener, SlidingMenu.OnOpenListener {

	/**
	 * Static, so a logo loaded by one menu is reused by every later one in the process and init
	 * can show it without reading the file again.
	 */
	private static Bitmap bitmap;
	private Activity activity;
	private SlidingMenu slidingMenu;
	private RelativeLayout rl_my_payment;
	private RelativeLayout rl_my_settlement_records;
	private RelativeLayout rl_my_settings;
	private TextView tv_merchant_name;
	private ImageView iv_merchant_logo;
	private TextView tv_call_service_phone;
	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread; the worker
	 * threads use it to set the logo there.
	 */
	private Handler handler;
	/**
	 * Cached row colours: white is the resting background, color_pressed marks the row being
	 * opened or the current screen.
	 */
	int color_white;
	int color_pressed;

	public MerchantSlidingMenu(Activity activity) {
		this.activity = activity;
		handler = new Handler();
	}

	/**
	 * Creates slidingMenu and looks up the rows, so showMenu, showContent and clicks all depend on
	 * it having run. The rows are found through activity.findViewById only after setMenu has
	 * inflated the menu layout.
	 */
	public void init() {
		slidingMenu = new SlidingMenu(activity);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.slidingmenu);

		slidingMenu.setOnOpenListener(this);

		rl_my_payment = (RelativeLayout) activity
				.findViewById(R.id.rl_my_payment);
		rl_my_payment.setOnClickListener(this);
		
		rl_my_settlement_records = (RelativeLayout) activity
				.findViewById(R.id.rl_my_settlement_records);
		rl_my_settlement_records.setOnClickListener(this);
		rl_my_settings = (RelativeLayout) activity
				.findViewById(R.id.rl_my_settings);
		rl_my_settings.setOnClickListener(this);

		color_white = activity.getResources().getColor(R.color.white);
		color_pressed = activity.getResources().getColor(
				R.color.list_item_pressed);

		// 获取商户头像
		iv_merchant_logo = (ImageView) activity
				.findViewById(R.id.iv_merchant_logo);
		tv_merchant_name = (TextView) activity
				.findViewById(R.id.tv_merchant_name);
		tv_merchant_name.setText(SharedPrefsUtil
				.getMerchantShortName(activity));
		Log.d("cp short name", tv_merchant_name.getText().toString());

		// Three logo paths: with no saved-logo flag it is downloaded; with the flag set but
		// nothing cached the saved file is read; with a cached static bitmap it is shown at once.
		// The two slow paths each run on a new thread so network and file work stay off this
		// thread.
		if (!Util.hasMerchantLogo(activity)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					backgroundGetMerchantLogoBitmap();
				}
			}).start();
		} else {

			if (bitmap == null) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						backgroundLoadMerchantLogo();
					}
				}).start();
			} else {
				iv_merchant_logo.setImageBitmap(bitmap);
			}
		}

		tv_call_service_phone = (TextView) activity
				.findViewById(R.id.tv_call_service_phone);
		tv_call_service_phone.setText(activity.getResources().getString(
				R.string.call_service_phone));
	}

	@Override
	public void onClick(View v) {
		// Every row works alike: if the current screen is already the target, the menu just slides
		// shut; otherwise the row is tinted, the target opened, and white restored after 500 ms so
		// the tint reads as press feedback.
		switch (v.getId()) {
		case R.id.rl_my_payment:
			if (activity instanceof PaymentActivity) {
				showContent();
			} else {
				rl_my_payment.setBackgroundColor(color_pressed);
				gotoActivity(PaymentActivity.class);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rl_my_payment.setBackgroundColor(color_white);
					}
				}, 500);
			}
			break;

		case R.id.rl_my_settlement_records:
			if (activity instanceof SettlementActivity) {
				showContent();
			} else {
				rl_my_settlement_records.setBackgroundColor(color_pressed);
				gotoActivity(SettlementActivity.class);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rl_my_settlement_records.setBackgroundColor(color_white);
					}
				}, 500);
			}
			break;
		case R.id.rl_my_settings:
			if (activity instanceof SettingsActivity) {
				showContent();
			} else {
				rl_my_settings.setBackgroundColor(color_pressed);
				gotoActivity(SettingsActivity.class);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						rl_my_settings.setBackgroundColor(color_white);
					}
				}, 500);
			}
			break;
		}
	}

	protected void gotoActivity(Class<? extends Activity> activity) {
		Intent intent = new Intent(this.activity, activity);
		// CLEAR_TOP finishes any activities above an existing instance of the target in the task
		// rather than stacking another copy of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.activity.startActivity(intent);
		// Replaces the default transition with the app's push animations; it has to follow
		// startActivity to take effect.
		this.activity.overridePendingTransition(R.anim.pushed_left_in,
				R.anim.pushed_left_out);
	}

	public void showMenu() {
		slidingMenu.showMenu();
	}

	public void showContent() {
		slidingMenu.showContent();
	}

	/**
	 * Only the row matching the current activity's type is recoloured; for any other activity
	 * nothing changes.
	 */
	public void setItemBackgroundColor(int color) {
		if (activity instanceof PaymentActivity) {
			rl_my_payment.setBackgroundColor(color);
		} else if (activity instanceof SettlementActivity) {
			rl_my_settlement_records.setBackgroundColor(color);
		} else if (activity instanceof SettingsActivity) {
			rl_my_settings.setBackgroundColor(color);
		}
	}

	@Override
	public void onOpen() {
		// Opening the menu highlights the row for the screen already being shown.
		setItemBackgroundColor(color_pressed);
	}

	/**
	 * Runs on a worker thread. Only an HTTP 200 answer is read; any other code is just logged,
	 * leaving the logo unset and the flag false, so the next init tries again.
	 */
	private void backgroundGetMerchantLogoBitmap() {
		String address = SharedPrefsUtil.getMerchantLogoUrl(activity);
		Log.d("cp", "获取logo地址:" + address);
		HttpURLConnection conn = null;
		try {
			URL url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				// 创建一个缓冲区，读取流中的数据
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Reads in 51,200-byte chunks (1024 * 50); read returns -1 at end of stream, and
				// only the len bytes actually filled are copied each time.
				byte[] buff = new byte[1024 * 50]; // 把流中的数据存储到buff中
				int len = 0;
				// 把数据存储到缓冲区
				while ((len = is.read(buff)) != -1) {
					baos.write(buff, 0, len);
				}
				baos.close();
				is.close();
				conn.disconnect();

				// decodeByteArray yields null when the bytes are not a decodable image, which the
				// posted runnable checks before setting it.
				bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
						baos.size());
				// View changes are posted to the handler instead of being made on this worker
				// thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (bitmap != null) {
							iv_merchant_logo.setImageBitmap(bitmap);
						}
					}
				});
				// Saving runs on this worker thread after the post is queued and reads the same
				// static bitmap, so the file holds the image just shown.
				saveMerchantLogoToFile();
			} else {
				Log.d("cp", "下载logo网络不给力");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("cp", "下载logo图片错误");
		} finally {
			// Also on a non-200 answer or a failed read, disconnecting closes the body stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Stores the logo as Base64 PNG text under the key merchant_logo in Properties format, in a
	 * private file named from Md5Util.encrypt of the merchant id plus merchant_logo, with .png
	 * appended. MODE_PRIVATE replaces any earlier file for the same merchant.
	 */
	private void saveMerchantLogoToFile() {
		Properties properties = new Properties();
		properties.put("merchant_logo", bitmapToString(bitmap));
		try {
			Merchant merchant = SharedPrefsUtil
					.getCurrentMerchant(activity.getApplicationContext());
			try (FileOutputStream out = activity.openFileOutput(
					Md5Util.encrypt(merchant.merchant_id
							+ "merchant_logo") + ".png",
					Context.MODE_PRIVATE)) {
				// If store throws, the flag update below is skipped, so the flag stays unset and a
				// later init downloads again.
				properties.store(out, "");
			}
			// 记录logo已保存
			Util.setMerchantLogoFlag(activity, true);
			Log.d("cp", "logo已经保存");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a worker thread and must build exactly the same file name as saveMerchantLogoToFile,
	 * or the saved logo is never found.
	 */
	private void backgroundLoadMerchantLogo() {

		Properties properties = new Properties();
		try {
			Merchant merchant = SharedPrefsUtil
					.getCurrentMerchant(activity.getApplicationContext());
			try (FileInputStream inputStream = activity.openFileInput(Md5Util
					.encrypt(merchant.merchant_id
							+ "merchant_logo")
					+ ".png")) {
				properties.load(inputStream);
			}
			// Text that does not decode to an image gives a null bitmap, which the posted runnable
			// skips, leaving the view unchanged.
			bitmap = stringToBitmap(properties.getProperty("merchant_logo"));
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (bitmap != null) {
						iv_merchant_logo.setImageBitmap(bitmap);
					}
				}
			});

		} catch (FileNotFoundException e) {
			// A missing file means the flag no longer matches storage, so the logo is downloaded
			// again on a new thread; other read errors only print a stack trace.
			new Thread(new Runnable() {
				@Override
				public void run() {
					backgroundGetMerchantLogoBitmap();
				}
			}).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * PNG is lossless, so the quality 100 has no effect. Base64.DEFAULT wraps long output across
	 * lines, which Properties.store escapes and load restores.
	 */
	public String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(),
				Base64.DEFAULT);
	}

	/**
	 * Any exception while decoding is swallowed and null returned, so callers treat null as no
	 * logo.
	 */
	public Bitmap stringToBitmap(String st) {
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(st, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
		} catch (Exception e) {
			e.getMessage();
		}
		return bitmap;
	}
}
