/*
 * Two-button dialog that back presses and outside touches cannot close, with its title and divider
 * hidden until a non-empty title is set. The constructor wires both buttons once, and each click
 * reads the listener field at click time, so a setPositiveButton or setNegativeButton call made
 * after construction still takes effect. Without a listener the negative button dismisses the
 * dialog and the positive button does nothing; a listener replaces the default, so it must dismiss
 * the dialog itself.
 */
package com.dranevex.cpmerchant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dranevex.cpmerchant.R;

public class AlertDialog extends Dialog implements android.content.DialogInterface {

	private TextView title;
	private View title_line;
	private TextView message;
	private TextView negative;
	private TextView positive;

	public AlertDialog(Context context) {
		super(context, R.style.ThemeDialogCustom);
		setContentView(R.layout.dialog_alert);
		// With both flags off, the dialog closes only through its buttons or a dismiss call from
		// code.
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		title = (TextView) findViewById(R.id.title);
		title_line = findViewById(R.id.title_line);
		title.setVisibility(View.GONE);
		title_line.setVisibility(View.GONE);

		message = (TextView) findViewById(R.id.message);

		negative = (TextView) findViewById(R.id.negative);
		// Kept as a final DialogInterface so the anonymous click handlers can pass this dialog to
		// listeners and dismiss it.
		final DialogInterface dialog = this;
		negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (negativeListener != null) {
					// BUTTON2 is the older name for BUTTON_NEGATIVE, which listeners may compare
					// against.
					negativeListener.onClick(dialog, DialogInterface.BUTTON2);
				} else {
					dialog.dismiss();
				}
			}
		});

		positive = (TextView) findViewById(R.id.positive);
		positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no positive listener, the tap is ignored and the dialog stays open.
				if (positiveListener != null) {
					positiveListener.onClick(dialog, DialogInterface.BUTTON1);
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null or empty title hides both the title and its divider; any other text shows both.
		if (TextUtils.isEmpty(title)) {
			this.title.setVisibility(View.GONE);
			title_line.setVisibility(View.GONE);
		} else {
			this.title.setText(title);
			title_line.setVisibility(View.VISIBLE);
			this.title.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setTitle(int titleId) {
		// The resource-id overload shows the title without any empty check.
		title.setText(titleId);
		title_line.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
	}

	public void setMessage(CharSequence message) {
		this.message.setText(message);
	}

	public void setMessage(int messageId) {
		message.setText(messageId);
	}

	/**
	 * Stays null until setPositiveButton is called; read each time the positive button is tapped.
	 */
	private OnClickListener positiveListener;

	public void setPositiveButton(int textId, OnClickListener listener) {
		positive.setText(textId);
		positiveListener = listener;
	}

	public void setPositiveButton(CharSequence text, OnClickListener listener) {
		positive.setText(text);
		positiveListener = listener;
	}

	/**
	 * Stays null until setNegativeButton is called; while null, the negative button just
	 * dismisses.
	 */
	private OnClickListener negativeListener;

	public void setNegativeButton(int textId, OnClickListener listener) {
		negative.setText(textId);
		negativeListener = listener;
	}

	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		negative.setText(text);
		negativeListener = listener;
	}

}
