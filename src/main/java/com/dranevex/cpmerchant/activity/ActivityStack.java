/*
 * A static list of open activities. Each activity must add and remove itself, and finishProgram
 * closes whatever is still listed.
 */
package com.dranevex.cpmerchant.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理打开的Activity，退出程序时一并关闭。
 */
public class ActivityStack {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static void add(Activity activity) {
		activities.add(activity);
	}

	public static void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 关闭所有Activity
	 */
	public static void finishProgram() {
		// Loops over a copy, so removals made while activities are finishing cannot disturb the
		// loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
