/*
 * Single-button dialog built on the dialog_merchant_code layout, with an optional title, an
 * optional image and message text whose links can be tapped when passed as a Spannable. The title,
 * divider and image start hidden and appear only when set. The confirm button dismisses by
 * default, or calls the given listener with BUTTON3, which then has to dismiss the dialog itself.
 * Back presses and outside touches cannot close the dialog.
 */
package com.dranevex.cpmerchant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;

public class MerchantCodeDialog extends Dialog implements android.content.DialogInterface {

	private TextView title;
	private View title_line;
	private TextView message;
	private ImageView messageImg;
	private TextView confirm;

	public MerchantCodeDialog(Context context) {
		super(context, R.style.ThemeDialogCustom);
		setContentView(R.layout.dialog_merchant_code);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		message = (TextView) findViewById(R.id.message);
		messageImg = (ImageView) findViewById(R.id.message_img);
		// The image stays hidden until setMessageImg supplies a resource.
		messageImg.setVisibility(View.GONE);

		title = (TextView) findViewById(R.id.title);
		title_line = findViewById(R.id.title_line);
		title.setVisibility(View.GONE);
		title_line.setVisibility(View.GONE);

		confirm = (TextView) findViewById(R.id.confirm);
		final DialogInterface dialog = this;
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// BUTTON3 is the older name for BUTTON_NEUTRAL; the listener replaces the
					// default dismiss.
					listener.onClick(dialog, DialogInterface.BUTTON3);
				} else {
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null or empty title hides both the title and its divider line.
		if (TextUtils.isEmpty(title)) {
			this.title.setVisibility(View.GONE);
			title_line.setVisibility(View.GONE);
		} else {
			this.title.setVisibility(View.VISIBLE);
			title_line.setVisibility(View.VISIBLE);
			this.title.setText(title);
		}
	}

	public void setMessageImg(int messageImgResId) {
		messageImg.setVisibility(View.VISIBLE);
		messageImg.setImageResource(messageImgResId);
	}

	public void setMessage(CharSequence message) {
		this.message.setText(message);
		// Tapping links in a Spannable requires LinkMovementMethod; plain text keeps the default,
		// and a later plain-text call does not reset it.
		if (message instanceof Spannable) {
			this.message.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public void setMessage(int messageId) {
		message.setText(messageId);
	}

	private OnClickListener listener;

	/**
	 * The text-only overloads change the label but keep any listener set earlier, or the default
	 * dismiss if none was set.
	 */
	public void setConfirmButton(CharSequence text) {
		confirm.setText(text);
	}

	public void setConfirmButton(int resId) {
		confirm.setText(resId);
	}

	public void setConfirmButton(int resId, OnClickListener listener) {
		confirm.setText(resId);
		this.listener = listener;
	}

	public void setConfirmButton(CharSequence text, OnClickListener listener) {
		confirm.setText(text);
		this.listener = listener;
	}
}
