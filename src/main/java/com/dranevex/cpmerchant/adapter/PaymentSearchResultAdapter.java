/*
 * Shows payment search results below a header row that reports how many payments matched, taken
 * from its searched_payments_no key. Rows sit in a list with the header, typed "first", expected
 * at index 0. addFirst supplies the header, setPayments replaces the results below it, and
 * addPayments appends further pages. Text colours are never changed here.
 */
package com.dranevex.cpmerchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.bean.PaymentItem;
import com.dranevex.cpmerchant.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentSearchResultAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    /**
     * Once addFirst has run, the header is at index 0 and the results follow it.
     */
    private ArrayList<JSONObject> jsonListPayments = new ArrayList<JSONObject>();

    public PaymentSearchResultAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return jsonListPayments.size();
    }

    @Override
    public Object getItem(int position) {
        return jsonListPayments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, so a recycled view always matches its row's type and the holder casts in
        // setData hold.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any row typed "first" gets the count header (0); all other rows get the payment layout
        // (1).
        return ("first".equals(jsonListPayments.get(position).optString("type"))) ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int view_type = getItemViewType(position);
        View view = convertView;
        if(view_type == 0){
            if(view == null){
                view = inflater.inflate(R.layout.item_payment_search_result_first, null);
                ViewHolderFirst holder = new ViewHolderFirst();
                holder.tv_payment_search_result_number = (TextView)view.findViewById(R.id.tv_payment_search_result_number);
                view.setTag(holder);
            }
        }else{
            if(view == null){
                view = inflater.inflate(R.layout.item_payment, null);
                ViewHolderItem holder = new ViewHolderItem();
                holder.price = (TextView)view.findViewById(R.id.tv_payment_item_price);
                holder.phone = (TextView)view.findViewById(R.id.tv_payment_item_phone);
                holder.time = (TextView)view.findViewById(R.id.tv_payment_item_time);
                view.setTag(holder);
            }
        }
        setData(position, view);
        return view;
    }

    private static class ViewHolderFirst {
        TextView tv_payment_search_result_number;
    }

    private static class ViewHolderItem {
        TextView price;
        TextView phone;
        TextView time;
    }

    private void setData(final int position, View view) {
        final int view_type = getItemViewType(position);
        JSONObject payment = jsonListPayments.get(position);
        if (view_type == 0) {
            final ViewHolderFirst holder = (ViewHolderFirst) view.getTag();
            // The count is read with optString, so a numeric or a string value displays as given.
            holder.tv_payment_search_result_number.setText("总共" + payment.optString("searched_payments_no") + "笔");
        } else {
            final ViewHolderItem holder = (ViewHolderItem) view.getTag();
            PaymentItem paymentItem = new PaymentItem();
            // Results read original_amount, and optDouble returns NaN when it is missing.
            paymentItem.amount = payment.optDouble("original_amount");
            paymentItem.phone = payment.optString("user_cellphone");
            paymentItem.time = payment.optLong("pay_time");

            holder.price.setText("￥" + Config.decimalFormat.format(paymentItem.amount));
            holder.phone.setText(paymentItem.phone);
            holder.time.setText(Util.getFormatTimeHMS(paymentItem.time));
        }
    }

    /**
     * Keeps the row at index 0 as the header and replaces everything after it. Null or empty input
     * leaves the list unchanged, and addFirst must have run first.
     */
    public void setPayments(JSONArray payments){
        if (payments == null || payments.length() == 0) {
            return;
        }

        JSONObject first = jsonListPayments.get(0);
        jsonListPayments.clear();

        for (int i = 0; i < payments.length(); i++) {
            JSONObject json = payments.optJSONObject(i);
            jsonListPayments.add(json);
        }

        jsonListPayments.add(0, first);
        notifyDataSetChanged();
    }

    /**
     * Appends another page of results after the current rows and leaves the header in place.
     */
    public void addPayments(JSONArray payments) {
        if (payments == null || payments.length() == 0) {
            return;
        }

        for (int i = 0; i < payments.length(); i++) {
            JSONObject json = payments.optJSONObject(i);
            jsonListPayments.add(json);
        }

        notifyDataSetChanged();
    }

    /**
     * Both branches put json at index 0. On a non-empty list the earlier rows move down one,
     * including any earlier header. No refresh is triggered.
     */
    public void addFirst(JSONObject json){
        if(jsonListPayments.size() == 0){
            jsonListPayments.add(json);
        }else{
            jsonListPayments.add(0, json);
        }
    }
}
