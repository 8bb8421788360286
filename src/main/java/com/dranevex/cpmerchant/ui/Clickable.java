/*
 * Callback that lets an input watcher enable or disable a view.
 */
package com.dranevex.cpmerchant.ui;

import android.view.View;

public interface Clickable {
	public void setClickable(boolean clickable,View tv);
}
