/*
 * Backs a ListView of settlements with two row layouts chosen per entry: entries whose "settled"
 * flag is true render as daily settlement rows, and every other entry uses the first-row layout.
 * Raw JSONObjects are kept in one list in display order. setSettlements replaces that list,
 * addSettlements appends further pages, and updateFirst writes a summary object into index 0.
 * getView inflates a layout only when no recycled view is passed in and stores a holder in the
 * view tag. setData then casts that tag back using the same view type, so the tag type always
 * matches the layout Android recycles for that position.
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
import com.dranevex.cpmerchant.bean.SettlementItem;
import com.dranevex.cpmerchant.bean.SettlementItemFirst;
import com.dranevex.cpmerchant.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettlementAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<JSONObject> jsonListSettlement = new ArrayList<>();

    public SettlementAdapter(Context context) {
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
        // Two layouts, matching the 0/1 values of getItemViewType, so ListView only hands back a
        // recycled view built with the same layout and holder class.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // optBoolean gives false when "settled" is absent or not readable as a boolean, so an
        // entry without that key, like the object built by updateFirst, gets type 0.
        return jsonListSettlement.get(position).optBoolean("settled") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int view_type = getItemViewType(position);
        if (view_type == 0) {
            // A non-null convertView is reused as is; because recycling is split by view type, its
            // tag already holds a ViewHolderFirst.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_settlement_first, null);
                ViewHolderFirst holder = new ViewHolderFirst();
                holder.to_settle_amount = (TextView) convertView.findViewById(R.id.tv_total_to_settle_amount);
                holder.next_settlement_date = (TextView) convertView.findViewById(R.id.tv_next_settle_date);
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

        setData(position, convertView);

        return convertView;
    }

    /**
     * Reads back the holder that getView stored in the tag and fills it from the entry at the same
     * position.
     */
    private void setData(int position, View convertView) {
        int view_type = getItemViewType(position);
        JSONObject settlement = jsonListSettlement.get(position);
        if (view_type == 0) {
            ViewHolderFirst tag = (ViewHolderFirst) convertView.getTag();
            SettlementItemFirst settlementItemFirst = new SettlementItemFirst();
        } else {
            ViewHolderItem holder = (ViewHolderItem) convertView.getTag();
            SettlementItem settlementItem = new SettlementItem();
            // Absent or non-numeric fields become 0 through the opt defaults, so a partial entry
            // still renders as ￥ with a formatted zero.
            settlementItem.settlement_amount = settlement.optDouble("amount", 0);
            settlementItem.start_date = settlement.optLong("start_date", 0);
            settlementItem.end_date = settlement.optLong("end_date", 0);
            settlementItem.create_time = settlement.optLong("settle_time", 0);
            settlementItem.settlement_count = settlement.optInt("order_count");
            holder.amount.setText("￥" + Config.decimalFormat.format(settlementItem.settlement_amount));
            holder.settlement_time.setText(Util.getFormatTimeMD(settlementItem.create_time));
            // end_date is exclusive, so the last covered day is end_date - 1
            String start_date = Util.getFormatTimeMD(settlementItem.start_date);
            String end_date = Util.getFormatTimeMD(settlementItem.end_date -1);
            // When start_date is not below end_date - 1, the range is empty or inverted, and only
            // the end label is shown; e.g. start 1000 and end 1000 give 1000 > 999, so the text is
            // just the label for 999.
            if (settlementItem.start_date > settlementItem.end_date - 1) {
                holder.time_range.setText("结算范围:" + end_date);
            } else {
                // Compares formatted labels rather than raw values, so two instants that format
                // the same collapse to one date instead of printing "x~x".
                if (!start_date.equals(end_date)) {
                    holder.time_range.setText("结算范围:" + start_date + "~" + end_date);
                } else {
                    holder.time_range.setText("结算范围:" + start_date);
                }
            }
        }
    }

    private static class ViewHolderFirst {
        TextView to_settle_amount;
        TextView next_settlement_date;
    }

    private static class ViewHolderItem {
        TextView amount;
        TextView time_range;
        TextView settlement_time;
    }

    public void setSettlements(JSONArray settlements) {
        // A null or empty page returns early and leaves the list untouched; a non-empty one clears
        // every entry first, including one placed by updateFirst.
        if (settlements == null || settlements.length() == 0) return;
        jsonListSettlement.clear();
        for (int i = 0; i < settlements.length(); i++) {
            JSONObject json = settlements.optJSONObject(i);
            jsonListSettlement.add(json);
        }
        notifyDataSetChanged();
    }

    public void addSettlements(JSONArray settlements) {
        if (settlements == null || settlements.length() == 0) return;
        // Appends behind existing entries for paging; empty input returns before
        // notifyDataSetChanged is called.
        for (int i = 0; i < settlements.length(); i++) {
            JSONObject json = settlements.optJSONObject(i);
            jsonListSettlement.add(json);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a "first"-typed object holding amount and expected_settle_time and puts it at index
     * 0: appended when the list is empty, otherwise overwriting the entry already there. It
     * carries no "settled" key, so it renders with view type 0.
     */
    public void updateFirst(double to_settle_amount, long next_settlement_date) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "first");
            jsonObject.put("amount", to_settle_amount);
            jsonObject.put("expected_settle_time", next_settlement_date);
            if (jsonListSettlement.size() == 0) {
                jsonListSettlement.add(jsonObject);
            } else {
                jsonListSettlement.set(0, jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
