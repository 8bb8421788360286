/*
 * Feeds a list with settlement records held as a JSONArray. It draws each record whose "settled"
 * flag is not true as a pending-withdrawal card and each settled record as a history row. The
 * card's button runs a withdrawal off the main thread: it checks for a stored password, fetches
 * the unsettled record to fill a reusable password dialog, then posts the password. On success it
 * rewrites the head of the list and the cached first page. Records are deduplicated by an MD5 of
 * their JSON text, and setSettlements, addSettlements and updateFirstItem share one key set.
 */
package com.dranevex.cpmerchant.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.BaseActivity;
import com.dranevex.cpmerchant.activity.SettlementActivity;
import com.dranevex.cpmerchant.activity.resetpw.InputPasswordActivity;
import com.dranevex.cpmerchant.bean.SettlementItem;
import com.dranevex.cpmerchant.bean.SettlementItemFirst;
import com.dranevex.cpmerchant.dialog.AlertDialog;
import com.dranevex.cpmerchant.dialog.SettleSuccessDialog;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.Md5Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettlementJsonArrayAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list for the adapter. It stays null until setSettlements is called, which is why
     * getCount reports 0 for a null list.
     */
    private JSONArray jsonArrayListSettlement;
    /**
     * Holds the MD5 keys of the entries in the list. setSettlements and updateFirstItem rebuild
     * it, and addSettlements extends it.
     */
    private HashSet<String> hashSet;
    /**
     * Static formatter shared by every instance; it formats the next settle date on the card and
     * the pay date in the success dialog.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Built once in the constructor and reused for every withdrawal attempt. Back and outside
     * touches cannot cancel it, so only bt_cancel, a SUCCESS reply or a SETTLE_PASSWORD_NOT_SET
     * reply close it.
     */
    private Dialog settleDialog;
    private SettlementActivity activity;
    /**
     * Bank card text from the last unsettled-record fetch. It is also stored in prefs under
     * "bank_info" plus the merchant short name, where setHaveSelfSettledData reads it back.
     */
    private String bankInfo;

    public SettlementJsonArrayAdapter(Context context) {
        this.context = context;
        // The context must be a SettlementActivity, or this cast throws ClassCastException. The
        // handler, the loading dialog and error handling all come from that activity.
        activity = (SettlementActivity) context;
        settleDialog = new Dialog(context, R.style.ThemeDialogCustom);
        // The dialog layout is inflated once here, so the views found later in
        // backgroundInitSettlement are the same objects on every attempt.
        settleDialog.setContentView(R.layout.dialog_settlement);
        settleDialog.setCanceledOnTouchOutside(false);
        settleDialog.setCancelable(false);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be attached before any data arrives.
        return jsonArrayListSettlement == null ? 0 : jsonArrayListSettlement.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an index out of range rather than throwing.
        return jsonArrayListSettlement.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used: the pending card is type 0 and the settled row is type 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry without "settled", or with it false, becomes type 0 wherever it sits, not only
        // at position 0. For example, {"settled":false} at position 3 is also drawn as a card.
        return ((JSONObject) getItem(position)).optBoolean("settled") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list hands back a recycled view of the same type, so the holder cast in setData
        // matches the layout inflated here.
        int view_type = getItemViewType(position);
        if (view_type == 0) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_settlement_first, null);
                ViewHolderFirst holder = new ViewHolderFirst();
                holder.tv_to_settle_date_range = (TextView) convertView
                        .findViewById(R.id.tv_to_settle_date_range);
                holder.tv_total_to_settle_amount = (TextView) convertView
                        .findViewById(R.id.tv_total_to_settle_amount);
                holder.tv_next_settle_date = (TextView) convertView
                        .findViewById(R.id.tv_next_settle_date);
                holder.bt_self_settlement = (Button) convertView.findViewById(R.id.bt_self_settlement);
                holder.rl_self_settlement = (RelativeLayout) convertView.findViewById(R.id.rl_self_settlement);
                holder.tv_settlement_hint = (TextView) convertView.findViewById(R.id.tv_settlement_hint);
                holder.tv_expected_settle_time = (TextView) convertView.findViewById(R.id.tv_expected_settle_time);
                convertView.setTag(holder);
            }
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_settlement, null);
                ViewHolderItem holder = new ViewHolderItem();
                holder.amount = (TextView) convertView.findViewById(R.id.tv_daily_settlement_amount);
                holder.time_range = (TextView) convertView.findViewById(R.id.tv_daily_settlement_range);
                holder.settlement_time = (TextView) convertView.findViewById(R.id.tv_daily_settlement_date);
                convertView.setTag(holder);
            }
        }
        // Binding runs for both new and recycled views, so setData must reset every field it may
        // have changed before.
        setData(position, convertView);
        return convertView;
    }

    private void setData(int position, View convertView) {
        int view_type = getItemViewType(position);
        JSONObject settlement = (JSONObject) jsonArrayListSettlement.opt(position);
        if (view_type == 0) {
            // With a single entry there is no second record to check for a withdrawal made today,
            // so the card shows its normal, withdrawable state.
            if (getCount() < 2) {
                setNotHaveSelfSettledData(position, convertView);
            } else {
                // The second entry decides the card state. If its settle_time falls today, today's
                // withdrawal is already done and the card shows that record instead. Example: a
                // second record settled at 10:00 today makes isToday true, which routes to
                // setHaveSelfSettledData.
                JSONObject secondItem = (JSONObject) getItem(1);
                long secondItemSettleTime = secondItem.optLong("settle_time");
                boolean isToday = DateUtils.isToday(secondItemSettleTime);
                if (!isToday) {
                    setNotHaveSelfSettledData(position, convertView);
                } else {
                    setHaveSelfSettledData(secondItem, convertView);
                }
            }
        } else {
            ViewHolderItem holder = (ViewHolderItem) convertView.getTag();
            SettlementItem settlementItem = new SettlementItem();
            // Missing fields default to zero, so a partial record still renders, with a zero
            // amount and epoch dates.
            settlementItem.settlement_amount = settlement.optDouble("amount", 0.0);
            settlementItem.start_date = settlement.optLong("start_date", 0l);
            settlementItem.end_date = settlement.optLong("end_date", 0l);
            settlementItem.create_time = settlement.optLong("settle_time", 0l);
            settlementItem.settlement_count = settlement.optInt("order_count");

            // The row amount goes through Config.decimalFormat with a yuan sign, while the card
            // shows its amount string as received.
            holder.amount.setText("￥" + Config.decimalFormat.format(settlementItem.settlement_amount));

            holder.settlement_time.setText(Util.getFormatTimeMD(settlementItem.create_time));
            String start_date = Util.getFormatTimeMD(settlementItem.start_date);
            //结束日期取 end_date 前一毫秒
            String end_date = Util.getFormatTimeMD(settlementItem.end_date - 1l);
            // This case covers a range where start is at or after end, which means it is empty.
            // Only the day before end_date is shown. Example: start 1000 and end 1000 give 1000 >
            // 999, so the label shows the day of 999.
            if (settlementItem.start_date > settlementItem.end_date - 1l) {
                holder.time_range.setText("结算范围:" + end_date);
            } else if (!start_date.equals(end_date)) {
                holder.time_range.setText("结算范围:" + start_date + "~" + end_date);
            } else {
                holder.time_range.setText("结算范围:" + start_date);
            }
        }
    }

    /**
     * 自助提现按钮未点击的情况下的数据处理
     */
    private void setNotHaveSelfSettledData(int position, View convertView) {
        final JSONObject settlement = (JSONObject) jsonArrayListSettlement.opt(position);
        SettlementItemFirst settlementItemFirst = new SettlementItemFirst();
        // The amount is kept as the raw server string and shown unformatted.
        settlementItemFirst.amount = settlement.optString("amount");
        settlementItemFirst.can_settle = settlement.optBoolean("can_settle");

        settlementItemFirst.start_date = settlement.optLong("start_date");
        settlementItemFirst.end_date = settlement.optLong("end_date");
        // The settle_time here is the record's expected_settle_time, shown below the range as the
        // next settle date.
        settlementItemFirst.settle_time = settlement.optLong("expected_settle_time");
        final ViewHolderFirst holder = (ViewHolderFirst) convertView.getTag();
        // Visibility is set both ways because a recycled card may still be in the done state set
        // by setHaveSelfSettledData.
        holder.bt_self_settlement.setVisibility(View.VISIBLE);
        holder.tv_next_settle_date.setVisibility(View.VISIBLE);
        holder.tv_settlement_hint.setVisibility(View.VISIBLE);
        holder.tv_expected_settle_time.setVisibility(View.GONE);
        holder.bt_self_settlement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The prefs read and the network call in backgroundInitSettlement block, so they
                // run on a new thread. Dialogs are posted back through the activity handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //首先判断是否有结算密码
                        boolean hasSettlePassword = SharedPrefsUtil.hasSettlePassword(context.getApplicationContext());
                        if (hasSettlePassword) {
                            //有结算密码
                            backgroundInitSettlement();
                        } else {
                            //没有结算密码，提示设置
                            activity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Without a password, no withdrawal is tried. The dialog's
                                    // only action opens InputPasswordActivity, and the user has to
                                    // press the button again afterwards.
                                    final AlertDialog alertDialog = new AlertDialog(context);
                                    String message = "您还没有设置提现密码，建议您设置密码，便于以后提现。";
                                    alertDialog.setMessage(message);
                                    alertDialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(context, InputPasswordActivity.class);
                                            context.startActivity(intent);
                                            alertDialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        holder.rl_self_settlement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row area only logs; it starts no action.
                Log.d("cp", "click");
            }
        });
        // The button is enabled and shown green only when can_settle is true. Otherwise it is
        // greyed out and ignores clicks.
        setClickable(settlementItemFirst.can_settle, holder.bt_self_settlement);
        holder.tv_total_to_settle_amount.setText(settlementItemFirst.amount);
        String start_date = Util.getFormatTimeMD(settlementItemFirst.start_date);
        //结束日期取 end_date 前一毫秒
        String end_date = Util.getFormatTimeMD(settlementItemFirst.end_date - 1l);
        if (settlementItemFirst.start_date > settlementItemFirst.end_date - 1l) {
            // The same three-way range rule as the history rows applies here, with the date text
            // placed in the to_settle_date_range string resource.
            holder.tv_to_settle_date_range.setText(context.getString(R.string.to_settle_date_range, end_date));
        } else if (!start_date.equals(end_date)) {
            holder.tv_to_settle_date_range.setText(context.getString(R.string.to_settle_date_range, start_date + "~" + end_date));
        } else {
            holder.tv_to_settle_date_range.setText(context.getString(R.string.to_settle_date_range, start_date));
        }
        // settle_time is in millis and is shown as yyyy-MM-dd through the shared static formatter.
        Date date = new Date(settlementItemFirst.settle_time);
        holder.tv_next_settle_date.setText(context.getResources().getString(R.string.next_settle_date, dateFormat.format(date)));
    }

    /**
     * 自助提现按钮已点击情况下的数据处理
     */
    private void setHaveSelfSettledData(JSONObject secondItem, View convertView) {
        // Only amount and expected_pay_time are read, and both come from the second record, the
        // one settled today. The first entry's own fields are not used in this state.
        SettlementItemFirst settlementItemFirst = new SettlementItemFirst();
        settlementItemFirst.amount = secondItem.optString("amount");
        settlementItemFirst.expected_pay_time = secondItem.optLong("expected_pay_time");

        final ViewHolderFirst holder = (ViewHolderFirst) convertView.getTag();
        // This hides the controls shown by setNotHaveSelfSettledData and shows the
        // expected-arrival line instead.
        holder.bt_self_settlement.setVisibility(View.GONE);
        holder.tv_next_settle_date.setVisibility(View.GONE);
        holder.tv_settlement_hint.setVisibility(View.GONE);
        holder.tv_expected_settle_time.setVisibility(View.VISIBLE);
        holder.rl_self_settlement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("cp", "click");
            }
        });
        // Today's date labels the card. This matches the second record's settle_time because the
        // caller already checked isToday.
        String todayMD = Util.getFormatTimeMD(System.currentTimeMillis());
        holder.tv_total_to_settle_amount.setText(settlementItemFirst.amount);
        holder.tv_to_settle_date_range.setText("今日（" + todayMD + "）已提现");
        // The bank text comes from prefs saved during backgroundInitSettlement, keyed by the
        // merchant short name so each merchant sees its own card.
        String bankInfoTip = "\n请注意查收银行卡" + SharedPrefsUtil.loadValue(activity.getApplicationContext(), "bank_info" + SharedPrefsUtil.getMerchantShortName(activity.getApplicationContext()));
        if (DateUtils.isToday(settlementItemFirst.expected_pay_time)) {
            holder.tv_expected_settle_time.setText("预计今日（" + todayMD + "）到账" + bankInfoTip);
        } else {
            //加一天
            long expectedTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
            String tomorrow = Util.getFormatTimeMD(expectedTime);
            String expectedDay = Util.getFormatTimeMD(settlementItemFirst.expected_pay_time);
            if (tomorrow.equals(expectedDay)) {
                holder.tv_expected_settle_time.setText("预计明日（" + tomorrow + "）到账" + bankInfoTip);
            } else {
                // Any pay day other than today or tomorrow is shown as its formatted date.
                holder.tv_expected_settle_time.setText("预计" + expectedDay + "到账" + bankInfoTip);
            }
        }
    }


    /**
     * 查询未结算记录
     **/
    private void backgroundInitSettlement() {
        // These request parameters match those of backgroundDoSettlement, minus the password.
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject merchant = SharedPrefsUtil.loadMerchant(context.getApplicationContext());
        map.put("merchant_token", merchant.optString("merchant_token"));
        map.put("auth", "true");
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        map.put("merchant_id", merchant.optString("merchant_id"));
        // The loading dialog is posted before the blocking call and hidden after it, whatever the
        // result.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.showLoadingDialog();
            }
        });
        // This is a blocking HTTP call, so it must run off the main thread, as the button's click
        // handler arranges.
        final JSONObject json = HttpUtil.postJson(Config.http_unsettle_record,
                map);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.hideLoadingDialog();
            }
        });
        //网络异常
        if (!activity.isValidJson(json)) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showNetworkErrorToast();
                }
            });
            return;
        }
        // A missing status becomes "", which falls through to processCommonError.
        final String status = json.optString("status", "");
        if ("SUCCESS".equals(status)) {
            // These dialog views are filled on this worker thread before the post that shows the
            // dialog.
            final TextView tv_bank_card = (TextView) settleDialog
                    .findViewById(R.id.tv_bank_card);
            TextView tv_settle_time = (TextView) settleDialog
                    .findViewById(R.id.tv_settle_time);
            TextView tv_settle_amount = (TextView) settleDialog
                    .findViewById(R.id.tv_settle_amount);
            final EditText et_settlement_password = (EditText) settleDialog
                    .findViewById(R.id.et_settlement_password);
            // On SUCCESS the "data" object is expected to be present; the fields below read from
            // it without a null check.
            JSONObject data = json.optJSONObject("data");
            // The text is built as "****", then the card tail, then the name in brackets. Example:
            // tail 1234 and name ABC give "****1234(ABC)".
            bankInfo = "****"
                    + data.optString("settle_bank_card_tail_no") + "("
                    + data.optString("settle_bank_card_name") + ")";
            SharedPrefsUtil.save(activity.getApplicationContext(), "bank_info" + SharedPrefsUtil.getMerchantShortName(activity.getApplicationContext()), bankInfo);
            tv_bank_card
                    .setText(activity.getResources().getString(
                            R.string.bank_card, bankInfo));
            tv_settle_time.setText(activity.getResources().getString(
                    R.string.settle_time, Util.getFormatTimeYMD(data.optLong("expected_pay_time"))));
            tv_settle_amount.setText(activity.getResources().getString(
                    R.string.settle_amount, data.optString("amount")));
            // Since the dialog is reused, each fetch sets new listeners, replacing those from the
            // last attempt.
            final Button bt_cancel = (Button) settleDialog.findViewById(R.id.bt_cancel);
            final Button bt_settle = (Button) settleDialog.findViewById(R.id.bt_settle);

            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settleDialog.dismiss();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // This closes the soft keyboard that was forced open when the dialog was
                    // shown.
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
            });
            bt_settle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final String password = et_settlement_password.getText().toString();
                    // Only an empty entry is rejected here; checking the password itself is left
                    // to the server reply.
                    if (password == null || password.length() == 0) {
                        ((BaseActivity) context).showToast("请输入提现密码", Toast.LENGTH_SHORT);
                    } else {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        // The settle request goes on its own thread. The dialog stays open, and the
                        // button off, until a response arrives.
                        v.setEnabled(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The button is re-enabled once the request returns with any
                                // outcome, so the user can retry after an error.
                                backgroundDoSettlement(password);
                                activity.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.setEnabled(true);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    settleDialog.show();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard at once for password entry. Both buttons hide
                    // it again with HIDE_IMPLICIT_ONLY.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        } else {
            // Any non-SUCCESS status goes to the activity's shared handler, called here from the
            // worker thread.
            activity.processCommonError(status, json);
        }
    }


    /**
     * 向服务器发送请求，发送结算
     */
    private void backgroundDoSettlement(final String password) {
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject merchant = SharedPrefsUtil.loadMerchant(context.getApplicationContext());
        map.put("merchant_token", merchant.optString("merchant_token"));
        map.put("auth", "true");
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        map.put("merchant_id", merchant.optString("merchant_id"));
        // The body is the same as the unsettled-record request plus the entered password.
        map.put("settle_password", password);
        final JSONObject json = HttpUtil.postJson(Config.http_settle_by_merchant,
                map);
        if (!activity.isValidJson(json)) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showNetworkErrorToast();
                }
            });
            return;
        }

        final String status = json.optString("status", "");
        if ("SUCCESS".equals(status)) {
            //成功
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The password dialog closes before the success dialog opens, so the two never
                    // stack.
                    settleDialog.dismiss();
                    long expected_pay_time = json
                            .optJSONObject("data").optLong("expected_pay_time");

                    SettleSuccessDialog dialog = new SettleSuccessDialog(activity);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    SpannableString sb_title = new SpannableString("提现成功！\n");
                    // Only the title line is bold; the span covers exactly its characters,
                    // including the trailing newline.
                    sb_title.setSpan(new StyleSpan(Typeface.BOLD), 0, sb_title.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append(sb_title);
                    Date date = new Date(expected_pay_time);
                    SpannableString sb_hint = new SpannableString("\n预计"
                            + dateFormat.format(date)
                            + "到账\n敬请留意银行账户");
                    ssb.append(sb_hint);

                    dialog.setMessage(ssb);
                    dialog.show();
                    // The list refresh runs on the main thread, after the success dialog is shown,
                    // and uses the server's new record.
                    updateFirstItem(json.optJSONObject("data"));
                }
            });
        } else if ("SETTLE_PASSWORD_NOT_SET".equals(status)) {
            //没有结算密码
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    settleDialog.dismiss();
                    final AlertDialog alertDialog = new AlertDialog(context);
                    String message = "您还没有设置提现密码，建议您设置密码，便于以后提现。";

                    alertDialog.setMessage(message);
                    alertDialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(context, InputPasswordActivity.class);
                            context.startActivity(intent);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
        } else {
            //其他错误
            activity.processCommonError(status, json);
            Log.d("cp", "提现出错，开始重试");
        }
    }

    /**
     * 设置结算单列表（去重）
     */
    public void setSettlements(JSONArray settlements) {
        // Null input is ignored and the current list is kept. Otherwise the list and key set are
        // rebuilt, keeping the first copy of any duplicate.
        if (settlements != null) {
            hashSet = new HashSet<String>();
            jsonArrayListSettlement = new JSONArray();
            for (int i = 0; i < settlements.length(); i++) {
                JSONObject json = settlements.optJSONObject(i);
                if (!hashSet.contains(getKey(json))) {
                    // Duplicates are judged by the whole JSON text, so two records that differ in
                    // any field are both kept.
                    hashSet.add(getKey(json));
                    jsonArrayListSettlement.put(json);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 追加结算单（去重）
     */

    public void addSettlements(JSONArray settlements) {

        // This appends in order and relies on the key set created by setSettlements; it is meant
        // for later pages of the same list.
        if (settlements != null && settlements.length() != 0) {

            for (int i = 0; i < settlements.length(); i++) {
                JSONObject json = settlements.optJSONObject(i);
                if (!hashSet.contains(getKey(json))) {
                    hashSet.add(getKey(json));
                    jsonArrayListSettlement.put(json);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The list is rebuilt as the mutated old head, then the new server record, then the remaining
     * old entries, deduplicated. Cached page 1 is then rewritten in the same order.
     */
    private void updateFirstItem(final JSONObject first) {
        JSONArray newSettlementList = new JSONArray();
        hashSet = new HashSet<String>();
        // The old head is changed in place; it is the same object the list held.
        final JSONObject originalFirst = jsonArrayListSettlement.optJSONObject(0);

        try {
            // start and end both take the new record's end_date, so the card falls into the
            // empty-range case and labels only the day before end_date.
            originalFirst.put("start_date", first.optLong("end_date"));
            originalFirst.put("end_date", first.optLong("end_date"));
            originalFirst.put("amount", first.optString("amount"));
            originalFirst.put("can_settle", first.optBoolean("can_settle"));
            originalFirst.put("deduction", first.optString("deduction"));
            originalFirst.put("expected_pay_time", first.optLong("expected_pay_time"));
            originalFirst.put("original_amount", first.optString("original_amount"));
            originalFirst.put("settle_time", first.optLong("settle_time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key set is new, so the old head's key is always added. The new record is dropped
        // only if its text now equals the mutated head.
        if (!hashSet.contains(getKey(originalFirst))) {
            hashSet.add(getKey(originalFirst));
            newSettlementList.put(originalFirst);
        }
        if (!hashSet.contains(getKey(first))) {
            hashSet.add(getKey(first));
            newSettlementList.put(first);
        }
        // Starting at 1 skips the old head, which was already placed at the front.
        for (int i = 1; i < jsonArrayListSettlement.length(); i++) {
            JSONObject json = jsonArrayListSettlement.optJSONObject(i);
            if (!hashSet.contains(getKey(json))) {
                hashSet.add(getKey(json));
                newSettlementList.put(json);
            }
        }
        jsonArrayListSettlement = newSettlementList;
        notifyDataSetChanged();

        // The cache rewrite runs on its own thread so it does not block the UI thread that called
        // this method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                JSONObject merchant = SharedPrefsUtil.loadMerchant(activity.getApplicationContext());

                map.put("page_no", String.valueOf(1));
                map.put("merchant_id", merchant.optString("merchant_id"));
                // The key comes from page_no 1 and merchant_id, so it matches the activity's
                // page-1 entry only if the activity hashes the same map.
                String cached_key = activity.hashKeyForCache(map);
                JSONObject cached_json = GlobalApplication.aCache.getAsJSONObject(cached_key);
                // With no cached page 1 there is nothing to update; the next load fetches it.
                if (cached_json == null) {
                    return;
                }
                JSONObject cached_data = cached_json.optJSONObject("data");
                JSONArray cached_settlements = cached_data.optJSONArray("list");
                JSONArray result_settlements = new JSONArray();
                try {
                    result_settlements.put(originalFirst);
                    result_settlements.put(first);
                    // Starting at 1 drops the cached head in favour of the two records put first.
                    // Unlike the in-memory list, this copy is not deduplicated.
                    for (int i = 1; i < cached_settlements.length(); i++) {
                        result_settlements.put(cached_settlements.getJSONObject(i));
                    }
                    cached_data.put("list", result_settlements);
                    cached_json.put("data", cached_data);
                    // The updated page goes back under the same key, so the next page-1 load from
                    // cache shows the new order.
                    GlobalApplication.aCache.put(cached_key, cached_json,
                            43200);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Caches the card layout's views in the view tag, so binding does not look them up again.
     */
    private static class ViewHolderFirst {
        TextView tv_to_settle_date_range;
        TextView tv_total_to_settle_amount;
        TextView tv_next_settle_date;
        Button bt_self_settlement;
        RelativeLayout rl_self_settlement;
        TextView tv_settlement_hint;
        TextView tv_expected_settle_time;
    }

    /**
     * Caches the history row's three text views in the view tag.
     */
    private static class ViewHolderItem {
        TextView amount;
        TextView time_range;
        TextView settlement_time;
    }

    /**
     * Sets the clickable and enabled flags and the colours together. When enabled, the selector
     * drawable replaces the flat green background set just before, giving the button its pressed
     * look.
     */
    public void setClickable(boolean clickable, View view) {
        Resources resources = context.getResources();
        int color_bt_disable = resources.getColor(R.color.bt_disable);
        int color_bt_font_disable = resources.getColor(R.color.bt_font_disable);
        int color_green = resources.getColor(R.color.green);
        int color_white = resources.getColor(R.color.white);
        view.setClickable(clickable);
        view.setEnabled(clickable);
        view.setBackgroundColor(clickable ? color_green
                : color_bt_disable);
        if (view instanceof Button) {
            Button button = (Button) view;
            button.setTextColor(clickable ? color_white
                    : color_bt_font_disable);
            if (clickable) {
                button.setBackgroundResource(R.drawable.selector_green_button);
            }

        }
    }

    private String getKey(JSONObject settleObject) {
        // The key is the MD5 of the object's JSON text, so only records with identical serialised
        // text count as duplicates.
        return Md5Util.encrypt(settleObject.toString());
    }
}
