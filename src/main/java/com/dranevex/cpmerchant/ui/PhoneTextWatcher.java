/*
 * Reformats a phone number field as it is typed, inserting spaces after the third and seventh
 * digits: 12345678901 becomes 123 4567 8901.
 */
package com.dranevex.cpmerchant.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 用于给手机号输入框添加监听事件 实现输入时自动补空格
 */
public class PhoneTextWatcher implements TextWatcher {
	private EditText text;

	public PhoneTextWatcher(EditText text) {
		this.text = text;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		if (s == null || s.length() == 0)
			return;

		String tmp = s.toString();
		boolean isFormat = false;
		// Text of three characters or fewer, such as 123, is left alone. Typing 1234 puts no space
		// at index 3, so it becomes 123 4; later, 123 45678 becomes 123 4567 8.
		if(tmp.length()>3){
			if (tmp.length() >= 4 && tmp.charAt(3) != ' ') {
				isFormat = true;
				tmp = tmp.subSequence(0, 3) + " "
						+ tmp.subSequence(3, tmp.length());
			}
			if (tmp.length() >= 9 && tmp.charAt(8) != ' ') {
				isFormat = true;
				tmp = tmp.subSequence(0, 8) + " "
						+ tmp.subSequence(8, tmp.length());
			}
			if (isFormat) {
				// setText fires this watcher again, but the spaces now sit at indexes 3 and 8, so
				// the second pass changes nothing and the recursion ends. The cursor is then moved
				// to the end.
				text.setText(tmp);
				text.setSelection(tmp.length());
			}
		}
	}
}
