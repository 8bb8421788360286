/*
 * Shows a confirm dialog explaining why an SMS verification code may not arrive, with only a
 * confirm button.
 */
package com.dranevex.cpmerchant.util;

import android.content.Context;

import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.dialog.ConfirmDialog;

public class DialogUtil {

	public static void showNotReceiveSMSDialog(Context context) {
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setTitle("收不到验证码？");
		String message = "验证码发送至你填写的手机号\n\n1.请确认当前是否使用填写的手机号码。\n2.请查看短信是否被手机安全软件拦截。";
		dialog.setMessage(message);
		dialog.setConfirmButton(R.string.bt_confirm);
		dialog.show();
	}

}
