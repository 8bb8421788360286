/*
 * Runs once per process, before any activity. It builds the two caches that other classes reach
 * through static fields and puts the device id into Config, so these fields are null only before
 * onCreate has run.
 */
package com.dranevex.cpmerchant;

import android.app.Application;
import android.os.Handler;

import com.dranevex.cpmerchant.bean.PaymentItem;
import com.dranevex.cpmerchant.cache.ACache;
import com.dranevex.cpmerchant.cache.SettlementDetailsCache;
import com.dranevex.util.UniqueDeviceIDFactory;

/**
 * 应用入口：建立两个缓存和设备标识。推送的收款经pushedPayment交给当前页面的handler。
 */
public class GlobalApplication extends Application {

	/**
	 * 服务器的host[:port]，取自系统属性merchant.host。
	 */
	public static String host = System.getProperty("merchant.host", "merchant.example");

	/**
	 * 前台页面登记的handler，收到推送的收款时发送消息1000。
	 */
	public static Handler handler;

	public static ACache aCache;

	public static SettlementDetailsCache settlementDetailsCache;

	public PaymentItem pushedPayment;

	@Override
	public void onCreate() {
		super.onCreate();
		aCache = new ACache(this);
		settlementDetailsCache = new SettlementDetailsCache(this);
		// The id is stored on Config, not here; getDevice_guid just reads it back from there.
		Config.device_guid = UniqueDeviceIDFactory.getUniqueDeviceID(this);
	}

	public static String getDevice_guid() {
		return Config.device_guid;
	}
}
