/*
 * Receives the push service's callbacks and turns pushed payments into app state. onBind uploads
 * the device's push user and channel ids to the app server on a background thread, retrying with a
 * growing pause until the server answers SUCCESS; onUnbind clears the bound flag on success.
 * onMessage accepts a payment only while PaymentActivity or TwoDimentionCodeActivity is in front:
 * it decrypts the message's description, checks the merchant short name and copies the payment
 * into instance fields. updateContent builds a PaymentItem from those fields, stores it on
 * GlobalApplication and sends message 1000 to its static handler. The tag and notification
 * callbacks also end in updateContent after logging.
 */
package com.dranevex.cpmerchant.broadcastReciever;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.activity.PaymentActivity;
import com.dranevex.cpmerchant.activity.TwoDimentionCodeActivity;
import com.dranevex.cpmerchant.bean.PaymentItem;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.AesUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。
 * onBind用来处理startWork返回值；
 * onMessage用来接收透传消息； onSetTags、onDelTags、onListTags是tag相关操作的回调；
 * onNotificationClicked在通知被点击时回调； onUnbind是stopWork接口的返回值回调
 */
public class PaymentPushMessageReceiver extends FrontiaPushMessageReceiver {
    /** TAG to Log */
    public static final String TAG = "cp";

    /**
     * Payment fields written by onMessage and read by updateContent; payment_order_no stays null
     * until a message has been parsed, and updateContent tests exactly that.
     */
    private String payment_order_no;
    private double payment_amount;
    private long payment_time;
    private String payment_phone;

    /**
     * Seconds to sleep between failed server registrations in onBind: starts at 3, grows by 2
     * after each failure up to a cap of 60, and goes back to 3 on success.
     */
    private int timeout = 3;

    /**
     * 绑定请求的结果通过onBind返回。绑定成功后把user id和channel id上传到应用server，
     * 失败时逐步延长间隔重试，直到成功。
     * 
     * @param context
     *            BroadcastReceiver的执行Context
     * @param errorCode
     *            绑定接口返回值，0 - 成功
     * @param appid
     *            应用id
     * @param userId
     *            应用user id
     * @param channelId
     *            应用channel id
     * @param requestId
     *            向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

        // Only errorCode 0 marks the app bound and uploads the ids; any other code is just logged.
        if (errorCode == 0) {
            // 绑定成功
            Util.setBind(context, true);
            // Fixed request fields built once; the retry thread reuses this map and overwrites
            // only the token and timestamp on each attempt.
            final HashMap<String, String> map = new HashMap<String, String>();
            final JSONObject merchant = SharedPrefsUtil.loadMerchant(context);
            // A missing merchant_account_no is sent as "0".
            map.put("merchant_account_no",
                    String.valueOf(merchant.optLong("merchant_account_no", 0)));
            map.put("auth", "true");
            map.put("merchant_id", merchant.optString("merchant_id"));
            map.put("push_user_id", userId);
            map.put("push_channel_id", channelId);
            map.put("push_client_type", "android");
            // The post and the sleeps run on their own thread so that onBind returns at once.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // No attempt limit: the loop ends only on a SUCCESS status, so while the
                    // server cannot be reached it keeps retrying at 60-second intervals.
                    while (true) {
                        map.put("merchant_token",
                                merchant.optString("merchant_token"));
                        // Refreshed on every attempt, so each retry carries its own send time.
                        map.put("timestamp",
                                String.valueOf(System.currentTimeMillis()));
                        JSONObject json = HttpUtil.postJson(
                                Config.http_push_message, map);
                        // A null response, or one whose status is NETWORK_ERROR, fails
                        // isValidJson; a valid response with any status other than SUCCESS also
                        // falls through to the retry below.
                        if (isValidJson(json)) {
                            String status = json.optString("status");
                            if ("SUCCESS".equals(status)) {
                                Log.d(TAG, "服务器注册userid，channel_id成功");
                                timeout = 3;
                                break;
                            }
                        }
                        Log.d(TAG, "服务器注册userid，channel_id失败");
                        try {
                            Thread.sleep(timeout * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Backoff trace: the sleeps run 3, 5, 7 ... 59 seconds, then the next step
                        // of 61 is clamped to 60 and every later retry waits 60 seconds.
                        timeout += 2;
                        if (timeout > 60) {
                            timeout = 60;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 接收透传消息的函数。
     * 
     * @param context
     *            上下文
     * @param message
     *            推送的消息
     * @param customContentString
     *            自定义内容,为空或者json字符串格式，使用时需要解析
     */
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        Log.d(TAG, messageString);

        // Pushes are ignored unless the front task's top activity is one of the two payment
        // screens; getRunningTasks(1) asks only for that front task.
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List runningTaskInfos = am.getRunningTasks(1);
        try {
            // An empty task list, or any other failure here, lands in the catch and drops the
            // message.
            String currentWorkActivity = ((ActivityManager.RunningTaskInfo) runningTaskInfos
                    .get(0)).topActivity.getClassName();
            Log.d(TAG, currentWorkActivity);
            if (currentWorkActivity == null
                    || (!currentWorkActivity.equals(PaymentActivity.class
                            .getName()) && !currentWorkActivity
                            .equals(TwoDimentionCodeActivity.class.getName()))) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // 解析
        if (message != null && !TextUtils.isEmpty(message)) {
            JSONObject json = null;
            try {
                json = new JSONObject(message);
                // The payment data travels encrypted in the description field, and the decrypted
                // text must itself be a JSON object.
                String encryptedString = json.optString("description");
                String decryptedString = AesUtil.decrypt(encryptedString,
                        "AES_KEY_PLACEHOLDER", "A1");
                JSONObject description = new JSONObject(decryptedString);
                Log.d(TAG, "推送消息" + description.toString());
                String merchant_short_name = description.optString("merchant_short_name");
                // Payments for another merchant are dropped: the decrypted merchant_short_name
                // must equal the stored one exactly.
                if(!merchant_short_name.equals(SharedPrefsUtil.getMerchantShortName(context))){
                	return ;
                }
                // When a key is absent, optDouble gives NaN and optLong gives 0, while optString
                // gives an empty string, so order_no turns non-null even without an order number.
                payment_amount = description.optDouble("original_amount");
                payment_time = description.optLong("pay_time");
                payment_phone = description.optString("user_cellphone");
                payment_order_no = description.optString("order_no");

            } catch (Exception e) {
                // A body or description that is not JSON (or not decryptable) hands nothing over.
                e.printStackTrace();
                return;
            }
        }
        updateContent(context, messageString);
    }

    /**
     * 接收通知点击的函数。
     * 
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串格式，使用时需要解析
     */
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);

        // 自定义内容获取方式，mykey和myvalue对应通知推送时自定义内容中设置的键和值
        if (customContentString != null
                && !TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updateContent(context, notifyString);
    }

    /**
     * setTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码
     * @param sucessTags
     *            设置成功的tag
     * @param failTags
     *            设置失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
        updateContent(context, responseString);
    }

    /**
     * delTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码
     * @param sucessTags
     *            成功删除的tag
     * @param failTags
     *            删除失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
        updateContent(context, responseString);
    }

    /**
     * listTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码
     * @param tags
     *            当前应用设置的所有tag。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Log.d(TAG, responseString);
        updateContent(context, responseString);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示解绑定成功
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.d(TAG, responseString);
        // Only errorCode 0 clears the bound flag; after a failed unbind the flag stays set.
        if (errorCode == 0) {
            // 解绑定成功
            Util.setBind(context, false);
        }
    }

    /**
     * 将推送的支付信息交给GlobalApplication，并通知其handler
     * 
     * @param context
     *            上下文
     * @param content
     *            要更新的内容
     */
    private void updateContent(Context context, String content) {
        Log.d(TAG, "updateContent");
        // Only a payment parsed by onMessage is handed over; the other callbacks just log.
        if (payment_order_no == null) {
            return;
        }
        // The fields are copied into a new PaymentItem, so GlobalApplication receives its own
        // object.
        PaymentItem paymentItem = new PaymentItem();
        paymentItem.amount = payment_amount;
        paymentItem.phone = payment_phone;
        paymentItem.time = payment_time;
        paymentItem.order_no = payment_order_no;
        
        // The cast requires GlobalApplication to be this app's Application class.
        GlobalApplication globalApplication = (GlobalApplication) context.getApplicationContext();
        try {
        	// pushedPayment is set before message 1000 is sent, so the handler can read it when
        	// the message arrives; with no handler registered, the item is only stored.
        	globalApplication.pushedPayment = paymentItem;
        	if(GlobalApplication.handler != null)
        		GlobalApplication.handler.sendEmptyMessage(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any non-null response counts as valid unless its status is NETWORK_ERROR; a missing status
     * defaults to "" and also passes.
     */
    public boolean isValidJson(JSONObject json) {
        boolean result = false;
        if (json != null) {
            String status = json.optString("status", "");
            if (!"NETWORK_ERROR".equals(status)) {
                result = true;
            }
        }
        return result;
    }


}
