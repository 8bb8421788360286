/*
 * Re-checks a group of edit texts after any of them changes, each against the rule at the same
 * index, and reports through Clickable whether all of them pass, along with the view to enable.
 * One instance is meant to be added as the listener of every field in the group, so typing in any
 * field re-evaluates the whole group.
 */
package com.dranevex.cpmerchant.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dranevex.cpmerchant.util.Util;

public class GroupEditTextClickableWatcher implements TextWatcher {
	private Clickable		clickable;
	private EditText[]		editTexts;
	/**
	 * Parallel to editTexts: rules[i] names the check for editTexts[i], so it needs at least as
	 * many entries as there are fields.
	 */
	private String[]		rules;
	private View	view;

	/**
	 * 注册组合编辑框事件 当编辑框内容满足要求后可以点击
	 * 
	 * @param clickable
	 * @param editTexts
	 * @param rules
	 *            {"verify_phone,verify_six_num,verify_four_num,verify_not_null_string,rule_string_password"}
	 */
	public GroupEditTextClickableWatcher(Clickable clickable, EditText[] editTexts,
			String[] rules, View view) {
		this.clickable = clickable;
		this.editTexts = editTexts;
		this.rules = rules;
		this.view = view;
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
		// Starts true and is ANDed with each field's result; once false, the && skips the
		// remaining checks. A field with an unrecognised rule is only logged and does not block
		// the result.
		boolean clickFlag = true;
		for (int i = 0; i < editTexts.length; i++) {
			if ("verify_phone".equals(rules[i])) {
				// Spaces are stripped first, so 123 4567 8901 as formatted by PhoneTextWatcher is
				// checked as 12345678901.
				clickFlag = clickFlag
						&& Util.verifyPhone(editTexts[i].getText().toString()
								.replaceAll(" ", ""));
			} else if ("verify_six_num".equals(rules[i])) {
				clickFlag = clickFlag
						&& Util.verifySixNum(editTexts[i].getText().toString());
			} else if ("verify_four_num".equals(rules[i])) {
				clickFlag = clickFlag
						&& Util.verifyFourNum(editTexts[i].getText()
								.toString());
			} else if ("verify_not_null_string".equals(rules[i])) {
				clickFlag = clickFlag
						&& Util.verifyNotNullString(editTexts[i].getText()
								.toString());
			} else if ("rule_string_password".equals(rules[i])) {
				clickFlag = clickFlag
						&& Util.verifyPassword(editTexts[i].getText()
								.toString());
			} else {
				Log.d("cp", "Invalid verify rules: " + rules[i]);
			}
		}
		// Called after every edit even when the result has not changed;
		// PaymentSearchDialog.setClickable filters out repeats itself.
		clickable.setClickable(clickFlag,view);
	}
}
