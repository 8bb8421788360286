/*
 * Backs the settlement details ListView: a summary entry tagged type "first" at the head, followed
 * by one row per order showing amount, original amount, deduction and phone. Entries are raw
 * JSONObjects. addFirst inserts the summary, setSettlements swaps the rows while carrying the
 * entry at index 0 over, and addSettlements appends further pages. getView inflates a layout only
 * when no recycled view is supplied and keeps a holder in the tag, which setData casts back by the
 * same view type.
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
import com.dranevex.cpmerchant.bean.SettlementDetailsFirst;
import com.dranevex.cpmerchant.bean.SettlementDetailsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettlementDetailsAdapter extends BaseAdapter {

    private ArrayList<JSONObject> jsonListSettlement = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public SettlementDetailsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return jsonListSettlement.size();
    }

    @Override
    public Object getItem(int position) {
        return jsonListSettlement.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only an entry whose type is exactly "first" uses the summary layout. An entry with a
        // missing or different type gets 1, the order-row layout.
        return "first".equals(jsonListSettlement.get(position).optString("type")) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int view_type = getItemViewType(position);
        if (view_type == 0) {
            // A recycled view comes from the same view type, so its tag is already a
            // ViewHolderFirst and needs no rebuilding.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_settlement_details_first, null);
                ViewHolderFirst holder = new ViewHolderFirst();
                holder.total_settlement_amount = (TextView) convertView.findViewById(R.id.tv_settlements_details_amount);
                holder.total_settlement_amount_origin = (TextView) convertView.findViewById(R.id.tv_settlements_details_amount_origin);
                convertView.setTag(holder);
            }
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_settlement_details, null);
                ViewHolderItem holder = new ViewHolderItem();
                holder.price = (TextView) convertView.findViewById(R.id.tv_settlements_details_content_amount);
                holder.price_origin = (TextView) convertView.findViewById(R.id.tv_settlements_details_content_amount_origin);
                holder.deduction = (TextView) convertView.findViewById(R.id.tv_settlements_details_content_amount_deduction);
                holder.phone = (TextView) convertView.findViewById(R.id.tv_settlements_details_content_phone);
                convertView.setTag(holder);
            }
        }

        setData(position, convertView);

        return convertView;
    }

    private void setData(int position, View convertView) {
        int view_type = getItemViewType(position);
        JSONObject settlement = jsonListSettlement.get(position);
        if (view_type == 0) {
            ViewHolderFirst holder = (ViewHolderFirst) convertView.getTag();
            SettlementDetailsFirst settlementDetailsFirst = new SettlementDetailsFirst();
            settlementDetailsFirst.amount = settlement.optDouble("amount", 0);
            settlementDetailsFirst.amount_origin = settlement.optDouble("original_amount", 0);
            // The totals go through the same Config.decimalFormat as the order rows, so summary
            // and rows are rounded the same way.
            holder.total_settlement_amount.setText(Config.decimalFormat.format(settlementDetailsFirst.amount));
            holder.total_settlement_amount_origin.setText("应收金额" + Config.decimalFormat.format(settlementDetailsFirst.amount_origin) + "元");
        } else {
            ViewHolderItem holder = (ViewHolderItem) convertView.getTag();
            SettlementDetailsItem settlementDetailsItem = new SettlementDetailsItem();
            // Like the summary, a missing or non-numeric field reads as 0.
            settlementDetailsItem.amount = settlement.optDouble("amount", 0);
            settlementDetailsItem.amount_origin = settlement.optDouble("original_amount", 0);
            settlementDetailsItem.deduction = settlement.optDouble("deduction", 0);
            // A missing user_cellphone makes optString return an empty string, so the phone text
            // is blank rather than failing.
            settlementDetailsItem.phone = settlement.optString("user_cellphone");
            holder.price.setText("￥" + Config.decimalFormat.format(settlementDetailsItem.amount));
            holder.price_origin.setText("￥" + Config.decimalFormat.format(settlementDetailsItem.amount_origin));
            holder.deduction.setText("￥" + Config.decimalFormat.format(settlementDetailsItem.deduction));
            holder.phone.setText(settlementDetailsItem.phone);
        }
    }

    private static class ViewHolderFirst {
        TextView total_settlement_number;
        TextView total_settlement_amount;
        TextView total_settlement_amount_origin;
    }

    private static class ViewHolderItem {
        TextView price;
        TextView price_origin;
        TextView deduction;
        TextView phone;
    }

    public void setSettlements(JSONArray settlements) {
        if (settlements == null || settlements.length() == 0) return;
        // Index 0 must already hold an entry, as addFirst puts there, because get(0) is read
        // before the clear. For example, [summary, a, b] with a new page [c, d] becomes [summary,
        // c, d].
        JSONObject first = jsonListSettlement.get(0);
        jsonListSettlement.clear();
        for (int i = 0; i < settlements.length(); i++) {
            JSONObject json = settlements.optJSONObject(i);
            jsonListSettlement.add(json);
        }
        // Re-inserting at index 0 keeps the summary ahead of the new rows, so position 0 still
        // resolves to view type 0.
        jsonListSettlement.add(0, first);
        notifyDataSetChanged();
    }

    public void addSettlements(JSONArray settlements) {
        // Appends a later page behind the existing rows; the summary at index 0 is not moved.
        if (settlements == null || settlements.length() == 0) return;
        for (int i = 0; i < settlements.length(); i++) {
            JSONObject json = settlements.optJSONObject(i);
            jsonListSettlement.add(json);
        }
        notifyDataSetChanged();
    }

    /**
     * Both branches leave json at index 0 and shift existing entries down by one, so a second call
     * stacks another summary in front. The ListView picks this up on the next
     * notifyDataSetChanged, which setSettlements and addSettlements issue.
     */
    public void addFirst(JSONObject json) {
        if (jsonListSettlement.size() == 0) {
            jsonListSettlement.add(json);
        } else {
            jsonListSettlement.add(0, json);
        }
    }


}
