/*
 * Backs a payment list held in a JSONArray. Index 0 holds a header typed "first" with the total
 * and count, and the later indices hold payments, whose amount is read from an "amount" key.
 * addFirst places the header, setPayments rebuilds the array around whatever sits at index 0, and
 * addPushedPaymentItem shifts the rows down so that a new payment lands at index 1. Red
 * highlighting of row 1 is fixed at construction, and there is no voice logic.
 */
package com.dranevex.cpmerchant.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.bean.PaymentItem;
import com.dranevex.cpmerchant.bean.PaymentItemFirst;
import com.dranevex.cpmerchant.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentJsonArrayAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private JSONArray payments;
    /**
     * When true, row 1 is drawn red and the other rows get the default colours. When false,
     * setData never touches text colours, so the layout's colours remain.
     */
    private boolean isFirstLineRed;
    private Context context;

    public PaymentJsonArrayAdapter(Context context, boolean isFirstLineRed){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.isFirstLineRed = isFirstLineRed;
        this.payments = new JSONArray();
    }

    @Override
    public int getCount() {
        return payments.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an index outside the array instead of throwing.
        return payments.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from order_id. optLong gives 0 when that key is absent, as it is on rows
        // added by addPushedPaymentItem.
        JSONObject obj = (JSONObject)getItem(position);
        return obj.optLong("order_id");
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts mean ListView reuses a convertView only for the same type, which keeps the
        // holder casts in setData valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any element typed "first" uses the header layout (0); every other element uses the
        // payment layout (1).
        return ("first".equals(payments.optJSONObject(position).optString("type"))) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int view_type = getItemViewType(position);
        View view = convertView;
        if(view_type == 0){
            if(view == null){
                view = inflater.inflate(R.layout.item_payment_first, null);
                //新建一个ViewHolder并赋给它引用的控件
                ViewHolderFirst holder = new ViewHolderFirst();
                holder.total_payment_amount = (TextView) view.findViewById(R.id.tv_total_payment_amount);
                holder.total_payment_number = (TextView) view.findViewById(R.id.tv_total_payment_number);
                holder.total_payment = (TextView) view.findViewById(R.id.tv_total_payment);
                holder.total_payment_yuan = (TextView) view.findViewById(R.id.tv_total_payment_yuan);
                view.setTag(holder);
            }
        }else{
            if(view == null){
                view = inflater.inflate(R.layout.item_payment, null);
                ViewHolderItem holder = new ViewHolderItem();
                holder.price = (TextView) view.findViewById(R.id.tv_payment_item_price);
                holder.phone = (TextView) view.findViewById(R.id.tv_payment_item_phone);
                holder.time = (TextView) view.findViewById(R.id.tv_payment_item_time);
                view.setTag(holder);
            }
        }
        setData(position, view);

        return view;
    }

    private static class ViewHolderFirst {
        TextView total_payment_amount;
        TextView total_payment_number;
        TextView total_payment;
        TextView total_payment_yuan;
    }

    private static class ViewHolderItem {
        TextView price;
        TextView phone;
        TextView time;
    }

    private void setData(final int position, View view){
        final int view_type = getItemViewType(position);
        JSONObject payment = payments.optJSONObject(position);
        if (view_type == 0) {
            final ViewHolderFirst holder = (ViewHolderFirst) view.getTag();
            PaymentItemFirst paymentItemFirst = new PaymentItemFirst();

            paymentItemFirst.total_amount = payment.optDouble("original_amount", 0d);
            paymentItemFirst.total_number = payment.optInt("count", 0);

            // Only the amount and count are bound. The other header views found in getView keep
            // their layout text.
            holder.total_payment_amount.setText(Config.decimalFormat.format(paymentItemFirst.total_amount));
            holder.total_payment_number.setText("总共" + paymentItemFirst.total_number + "笔");
        } else {
            final ViewHolderItem holder = (ViewHolderItem) view.getTag();
            PaymentItem paymentItem = new PaymentItem();
            // Payment rows here read "amount", not "original_amount". With no fallback given,
            // optDouble returns NaN when the key is missing.
            paymentItem.amount = payment.optDouble("amount");
            paymentItem.phone = payment.optString("user_cellphone");
            paymentItem.time = payment.optLong("pay_time");

            holder.price.setText("￥" + Config.decimalFormat.format(paymentItem.amount));
            holder.phone.setText(paymentItem.phone);
            holder.time.setText(Util.getFormatTimeHMS(paymentItem.time));

            // Both branches set all three colours, because a recycled row that was red must be
            // reset.
            if(isFirstLineRed) {
                Resources resources = context.getResources();
                if(1 == position) {
                    holder.price.setTextColor(resources.getColor(R.color.turn_red));
                    holder.phone.setTextColor(resources.getColor(R.color.turn_red));
                    holder.time.setTextColor(resources.getColor(R.color.turn_red));
                }else{
                    holder.price.setTextColor(resources.getColor(R.color.font_dark_gray));
                    holder.phone.setTextColor(resources.getColor(R.color.font_a3a3a3));
                    holder.time.setTextColor(resources.getColor(R.color.font_a3a3a3));
                }
            }
        }
    }

    /**
     * Takes whatever is at index 0 as the header and appends the new items after it into a fresh
     * array. payments is assigned only after the loop, so a JSONException leaves the old array in
     * place.
     */
    public void setPayments(JSONArray paymentItems){
        JSONObject first = (JSONObject)payments.opt(0);
        JSONArray newPayments = new JSONArray();
        try {
            newPayments.put(first);

            for(int i = 0; i < paymentItems.length(); i++) {
                newPayments.put(paymentItems.get(i));
            }
            this.payments = newPayments;
        }catch (JSONException e){
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * 处理推送来的消息，并显示在列表上方
     * @param paymentItem
     */
    public void addPushedPaymentItem(PaymentItem paymentItem){
        // Pushed rows carry only phone, amount and time, with no order_id or order_no.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_cellphone", paymentItem.phone);
            jsonObject.put("amount", paymentItem.amount);
            jsonObject.put("pay_time", paymentItem.time);
            // put(int, …) sets the value at that index rather than inserting, so the rows from 1
            // on move down one first. On an empty array, index 0 is padded with null.
            for (int i = payments.length(); i > 1; i--) {
                // With a header plus rows A and B (length 3), the loop copies index 2 to 3, then
                // index 1 to 2, giving header, A, A, B; put(1) then overwrites the first A with
                // the new row.
                payments.put(i, payments.get(i - 1));
            }
            payments.put(1, jsonObject);
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites index 0, or appends when the array is empty, without refreshing the list. It has
     * to run before setPayments so that setPayments keeps it as the header.
     */
    public void addFirst(JSONObject json){
        try {
            payments.put(0, json);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
}
