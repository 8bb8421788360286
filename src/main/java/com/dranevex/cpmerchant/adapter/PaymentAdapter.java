/*
 * Backs a list of payments held as JSON objects. A header row at index 0, marked by type "first",
 * carries the day's total, the payment count and a voice toggle; the rows after it are single
 * payments, with the newest at index 1. Callers fill the list through setPayments, addPayments,
 * addPushedPaymentItem and updateFirst. Every call to notifyDataSetChanged also runs an
 * announcement check, which plays a chime and then speaks the phone tail and amount of row 1, once
 * per order number. The voice switch is held in enableVoice, which is read back from preferences
 * each time the header is bound and is flipped by the header's icon.
 */
package com.dranevex.cpmerchant.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.activity.BaseActivity;
import com.dranevex.cpmerchant.bean.PaymentItem;
import com.dranevex.cpmerchant.bean.PaymentItemFirst;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAdapter extends BaseAdapter {
    /**
     * Shared by all instances, and used only to put the device's current date into the header
     * label.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Context context;
    private LayoutInflater inflater;
    /**
     * Rows in display order. Index 0 is expected to be the header object, and both setPayments and
     * the announcement check rely on that.
     */
    private ArrayList<JSONObject> jsonListPayment = new ArrayList<JSONObject>();

    /**
     * Cached copy of the voice_on preference. It is refreshed whenever the header binds, flipped
     * by the header icon, and read by notifyDataSetChanged.
     */
    private boolean enableVoice = false;
    /**
     * Order numbers already announced, so that repeated refreshes with the same newest row speak
     * it only once. Entries are added and never removed.
     */
    private Set<String> voiceSet = new HashSet<String>();

    //语音合成相关
    private SpeechSynthesizer speechSynthesizer;
    /**
     * Pool with room for one stream, holding the new-payment chime; soundId is the handle returned
     * by load and is replayed on each announcement.
     */
    private SoundPool soundPool;
    private int soundId;

    public PaymentAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The speech utility is set up before the synthesizer is created. The synthesizer then
        // gets one voice, speed and volume that every announcement uses.
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
        speechSynthesizer.setParameter("voice_name", "xiaoyan");
        speechSynthesizer.setParameter("speed", "50");
        speechSynthesizer.setParameter("volume", "80");

        // Uses the music stream type, the same stream whose volume is read when the chime plays.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.diaoluo_da, 1);
    }

    @Override
    public int getCount() {
        return jsonListPayment.size();
    }

    @Override
    public Object getItem(int position) {
        return jsonListPayment.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two layouts, ListView only hands back a convertView built for the same type, so the
        // holder casts in setData stay valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any row whose type is "first" gets the header layout (0), wherever it sits; every other
        // row gets the payment layout (1).
        return ("first".equals(jsonListPayment.get(position).optString("type"))) ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int view_type = getItemViewType(position);
        View view = convertView;
        if (view_type == 0) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_payment_first, null);
                ViewHolderFirst holder = new ViewHolderFirst();
                holder.total_payment_amount = (TextView) view.findViewById(R.id.tv_total_payment_amount);
                holder.total_payment_number = (TextView) view.findViewById(R.id.tv_total_payment_number);
                holder.total_payment = (TextView) view.findViewById(R.id.tv_total_payment);
                holder.total_payment_yuan = (TextView) view.findViewById(R.id.tv_total_payment_yuan);
                holder.iv_voice = (ImageView) view.findViewById(R.id.iv_voice);

                view.setTag(holder);
            }
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.item_payment, null);
                ViewHolderItem holder = new ViewHolderItem();
                holder.price = (TextView) view.findViewById(R.id.tv_payment_item_price);
                holder.phone = (TextView) view.findViewById(R.id.tv_payment_item_phone);
                holder.time = (TextView) view.findViewById(R.id.tv_payment_item_time);

                view.setTag(holder);
            }
        }
        // Binding runs for both fresh and recycled views, so setData must set every field and
        // colour again each time.
        setData(position, view);

        return view;
    }

    private static class ViewHolderFirst {
        TextView total_payment_amount;
        TextView total_payment_number;
        TextView total_payment;
        TextView total_payment_yuan;
        TextView tv_total_payment;
        ImageView iv_voice;
    }

    private static class ViewHolderItem {
        TextView price;
        TextView phone;
        TextView time;
    }

    /**
     * Fills a row from its JSON. A missing amount or count falls back to 0 through the opt
     * getters.
     */
    private void setData(final int position, View view) {
        final int view_type = getItemViewType(position);
        JSONObject payment = jsonListPayment.get(position);
        if (view_type == 0) {
            final ViewHolderFirst holder = (ViewHolderFirst) view.getTag();
            PaymentItemFirst paymentItemFirst = new PaymentItemFirst();

            paymentItemFirst.total_amount = payment.optDouble("original_amount", 0d);
            paymentItemFirst.total_number = payment.optInt("count", 0);

            // The date in the label comes from the clock at bind time, not from the row's data.
            Date date = new Date();
            date.setTime(System.currentTimeMillis());
            holder.total_payment.setText(dateFormat.format(date) + " 今日收入:");
            holder.total_payment_amount.setText(Config.decimalFormat.format(paymentItemFirst.total_amount));
            holder.total_payment_number.setText("总共" + paymentItemFirst.total_number + "笔");

            // Re-reading the preference on every bind keeps the icon and enableVoice in step with
            // the stored value, even when the view is recycled.
            enableVoice = SharedPrefsUtil.getBoolean(context, "voice_on");
            holder.iv_voice.setImageResource(enableVoice ? R.drawable.voice_on_icon : R.drawable.voice_off_icon);

            // Each bind replaces the listener. The new one captures this row's holder, so the icon
            // it swaps is the one on screen.
            holder.iv_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableVoice = !enableVoice;
                    if (enableVoice) {
                        holder.iv_voice.setImageResource(R.drawable.voice_on_icon);
                    } else {
                        holder.iv_voice.setImageResource(R.drawable.voice_off_icon);
                    }

                    //通过sharedpreference保存voice_on的值
                    SharedPrefsUtil.saveBoolean(context, "voice_on", enableVoice);
                }
            });
        } else {
            final ViewHolderItem holder = (ViewHolderItem) view.getTag();
            PaymentItem paymentItem = new PaymentItem();
            paymentItem.amount = payment.optDouble("original_amount", 0d);
            paymentItem.phone = payment.optString("user_cellphone");
            paymentItem.time = payment.optLong("pay_time");
            paymentItem.order_no = payment.optString("order_no");

            holder.price.setText("￥" + Config.decimalFormat.format(paymentItem.amount));
            holder.phone.setText(paymentItem.phone);
            holder.time.setText(Util.getFormatTimeHMS(paymentItem.time));

            Resources resources = context.getResources();
            // Position 1 is the newest payment and is shown in red. The else branch resets the
            // colours because a recycled red row would otherwise keep them.
            if (1 == position) {
                holder.price.setTextColor(resources.getColor(R.color.turn_red));
                holder.phone.setTextColor(resources.getColor(R.color.turn_red));
                holder.time.setTextColor(resources.getColor(R.color.turn_red));
            } else {
                holder.price.setTextColor(resources.getColor(R.color.font_dark_gray));
                holder.phone.setTextColor(resources.getColor(R.color.font_a3a3a3));
                holder.time.setTextColor(resources.getColor(R.color.font_a3a3a3));
            }
        }
    }

    /**
     * Replaces the payment rows and keeps the current header. Null or empty input leaves the list
     * as it is. A header must already sit at index 0, so updateFirst or addPushedPaymentItem has
     * to run first, including after clearPayments.
     */
    public void setPayments(JSONArray paymentItems) {
        if (paymentItems == null || paymentItems.length() == 0) {
            return;
        }

        JSONObject first = jsonListPayment.get(0);
        jsonListPayment.clear();

        for (int i = 0; i < paymentItems.length(); i++) {
            JSONObject json = paymentItems.optJSONObject(i);
            jsonListPayment.add(json);
        }

        jsonListPayment.add(0, first);
        notifyDataSetChanged();
    }

    /**
     * Appends rows after the existing ones and leaves the header and row 1 in place. The refresh
     * still rechecks row 1, so it is spoken only if that row is not yet announced.
     */
    public void addPayments(JSONArray paymentItems) {
        if (paymentItems == null || paymentItems.length() == 0) {
            return;
        }

        for (int i = 0; i < paymentItems.length(); i++) {
            JSONObject json = paymentItems.optJSONObject(i);
            jsonListPayment.add(json);
        }

        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        //语音提醒
        if (enableVoice && jsonListPayment.size() >= 2) {
            // Only row 1, the newest payment, is considered. The size check needs a header plus at
            // least one payment.
            JSONObject payment = jsonListPayment.get(1);
            final PaymentItem voiceItem = new PaymentItem();
            voiceItem.amount = payment.optDouble("original_amount", 0d);
            voiceItem.phone = payment.optString("user_cellphone");
            voiceItem.time = payment.optLong("pay_time");
            voiceItem.order_no = payment.optString("order_no");

            // Speaks only for a new order number whose pay_time, in milliseconds, lies within
            // 600000 ms (10 minutes) either side of now. For example, with now at 1,000,000,000,
            // pay_time must fall strictly between 999,400,000 and 1,000,600,000, so older rows
            // loaded by a refresh stay silent.
            if (!voiceSet.contains(voiceItem.order_no)
                    && voiceItem.time > System.currentTimeMillis() - 600000
                    && voiceItem.time < System.currentTimeMillis() + 600000) {
                // Up to the last 4 characters of the phone: one ending in 5678 gives "5 6 7 8 ",
                // and a shorter or missing phone gives what it has.
                final StringBuilder phone_tail = new StringBuilder();
                for (int i = Math.max(0, voiceItem.phone.length() - 4); i < voiceItem.phone.length(); i++) {
                    phone_tail.append(voiceItem.phone.charAt(i)).append(" ");
                }

                //播放新交易声音
                AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // The chime volume is the music stream's current level divided by its maximum; 6
                // of 15, for example, gives 0.4 on both channels.
                float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = streamVolumeCurrent / streamVolumeMax;
                // The chime plays at once with priority 1, no loop and normal rate. The speech is
                // posted 1000 ms later through the activity's handler so that it follows the
                // chime, and that cast needs the context to be a BaseActivity.
                soundPool.play(soundId, volume, volume, 1, 0, 1f);
                //语音提醒
                ((BaseActivity) context).handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 合成并播放
                        speechSynthesizer.startSpeaking("手机尾号为" + phone_tail + "的客人，付款" + voiceItem.amount + "元成功", mSynListener);
                    }
                }, 1000);

                // Recorded now, before the delayed speech runs, so a refresh within that second
                // cannot queue a second announcement of the same order.
                voiceSet.add(voiceItem.order_no);
            }
        }
    }

    /**
     * 处理推送来的消息，并显示在列表上方
     *
     * @param paymentItem
     */
    public void addPushedPaymentItem(PaymentItem paymentItem, double daily_amount, int daily_count) {
        // The header is rebuilt from the pushed daily totals, not incremented. On an empty list
        // the header is added first, so that inserting the payment at index 1 is valid.
        try {
            JSONObject first = new JSONObject();
            first.put("type", "first");
            first.put("original_amount", daily_amount);
            first.put("count", daily_count);
            if (jsonListPayment.size() == 0) {   //将first以及推过来的交易添加进列表最上方
                jsonListPayment.add(first);
            }else{
                jsonListPayment.set(0, first);
            }
            JSONObject item = new JSONObject();
            item.put("user_cellphone", paymentItem.phone);
            item.put("original_amount", paymentItem.amount);
            item.put("pay_time", paymentItem.time);
            item.put("order_no", paymentItem.order_no);
            jsonListPayment.add(1, item);

            // This refresh also runs the announcement check on the row just inserted at index 1.
            notifyDataSetChanged();
        } catch (JSONException e) {
            // put throws only for a NaN or infinite amount. If that happens after the header was
            // set, the header stays replaced and no row is inserted.
            e.printStackTrace();
        }
    }

    /**
     * Sets the header the same way addPushedPaymentItem does, but without a refresh, so the list
     * shows it on its next redraw. It also supplies the header that setPayments needs.
     */
    public void updateFirst(double amount, int count){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "first");
            jsonObject.put("original_amount", amount);
            jsonObject.put("count", count);
            if(jsonListPayment.size() == 0){
                jsonListPayment.add(jsonObject);
            }else{
                jsonListPayment.set(0, jsonObject);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the header too. The refresh that follows makes no announcement because fewer than
     * two rows remain.
     */
    public void clearPayments() {
        jsonListPayment.clear();

        notifyDataSetChanged();
    }

    /**
     * Scans every row linearly and compares its order_no; a null argument returns false without
     * scanning.
     */
    public boolean containOrderNo(String orderNo) {
        boolean res = false;
        if(orderNo == null) {
            return res;
        }
        for(JSONObject item : jsonListPayment) {
            if(orderNo.equals(item.optString("order_no"))) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * 语音合成结果，监听
     */
    private SynthesizerListener mSynListener = new SynthesizerListener() {

        // Every callback is empty. The listener is only passed to startSpeaking, so speech
        // progress and errors go unhandled.
        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }

        @Override
        public void onCompleted(SpeechError speechError) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

        }
    };
}
