/*
 * Common base for the app's screens. onCreate registers the activity in ActivityStack and fills
 * shared static state once: device id, colors, display metrics and the common error messages. It
 * also records version info and builds two update dialogs, and onDestroy removes the activity from
 * the stack. While the merchant is logged in, onResume shows a stored forced-update prompt again
 * and, on worker threads, checks for updates at most hourly and re-checks the token after
 * Config.check_token_slot. Network calls run off the main thread and reach views only through
 * handler.post.
 */
package com.dranevex.cpmerchant.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevex.cpmerchant.Config;
import com.dranevex.cpmerchant.GlobalApplication;
import com.dranevex.cpmerchant.R;
import com.dranevex.cpmerchant.dialog.ConfirmDialog;
import com.dranevex.cpmerchant.util.HttpUtil;
import com.dranevex.cpmerchant.util.SharedPrefsUtil;
import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.UniqueDeviceIDFactory;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "cp";

    /**
     * These statics are rewritten with the same resource values by every onCreate, so static code
     * can read them once any BaseActivity has been created.
     */
    public static int color_red;
    public static int color_red_pressed;
    public static int color_green_pressed;

    /**
     * Shared by all instances, filled only by the first initCommonError call and keyed by server
     * status codes.
     */
    private static HashMap<String, String> common_error_msg = new HashMap<String, String>();
    /**
     * Measured once by the first activity created, then reused by all later ones.
     */
    public static DisplayMetrics metrics;

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread;
     * worker threads use it for every view change.
     */
    public Handler handler;
    /**
     * One toast per activity is reused, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    protected Toast toast;

    protected int color_bt_disable;
    protected int color_bt_font_disable;
    protected int color_green;
    protected int color_white;
    /**
     * The state last set by setClickable; each call compares with its view's own state.
     */
    protected boolean isClickable;
    protected int input_top;

    private ProgressDialog loading_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //开启该Activity时，添加到ActivityStack中管理
        ActivityStack.add(this);
        //系统应用初始化
        if (Config.device_guid == null) {
            // Computed only once per process, by whichever activity is created first.
            Config.device_guid = UniqueDeviceIDFactory.getUniqueDeviceID(this);
        }

        handler = new Handler();

        Resources resources = getResources();
        color_bt_disable = resources.getColor(R.color.bt_disable);
        color_bt_font_disable = resources.getColor(R.color.bt_font_disable);
        color_green = resources.getColor(R.color.green);
        color_white = resources.getColor(R.color.white);
        color_red_pressed = resources.getColor(R.color.red_pressed);
        color_green_pressed = resources.getColor(R.color.green_pressed);
        color_red = resources.getColor(R.color.red);
        try {
            // Looks up this app's own installed package. On failure the catch below leaves
            // Config.version_name as it was, and onResume checks it for null before the
            // forced-update logic.
            PackageInfo info = getPackageManager().getPackageInfo("com.dranevex.cpmerchant", 0);
            Config.version_name = info.versionName;
            Config.version_code = info.versionCode;
            // An empty or missing last_version marks the first launch after install. It is written
            // here and by logout, and onResume compares it with the running version.
            String last_version = SharedPrefsUtil.loadValue(getApplicationContext(), "last_version");
            //代表是安装后的第一次启动
            if (last_version == null || last_version.trim().length() == 0) {
                SharedPrefsUtil.save(getApplicationContext(), "is_first_boot", "true");
                SharedPrefsUtil.save(this, "last_version", Config.version_name);
            }
            Log.d("cp", "APP版本号：" + Config.version_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        input_top = getResources().getDimensionPixelOffset(R.dimen.input_panel_top);
        if (metrics == null) {
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        // initCommonError returns early once the map is filled, but the update dialogs are rebuilt
        // for every activity because each Dialog belongs to its own activity's window.
        initCommonError();
        initUpdateDialog();

    }

    @Override
    protected void onResume() {
        super.onResume();
        //统计应用
        TCAgent.onResume(this);
        //如果是处于登陆状态，都做如下处理
        if(Util.isLogin(this)) {
            //检测强制更新
            if (Config.version_name != null) {
                // The stored flag survives restarts, so a forced update stays pending until the
                // installed version changes.
                if ("true".equals(SharedPrefsUtil.loadValue(this, "is_force_update"))) {//上一次检测是强制更新

                    // A positive Util.compareVersions result against last_version clears the flag.
                    // Otherwise the saved description and URL are restored and the non-cancelable
                    // dialog is posted, which shows it after onResume returns.
                    if (Util.compareVersions(Config.version_name, SharedPrefsUtil.loadValue(this, "last_version")) > 0) {//更新成功了恢复标记位
                        SharedPrefsUtil.save(this, "is_force_update", "false");
                    } else { //再次显示强制更新对话框
                        tv_update_immediately_description.setText(SharedPrefsUtil.loadValue(this, "description"));
                        app_url = SharedPrefsUtil.loadValue(this, "app_url");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                d_force_update.show();
                            }
                        });
                    }
                }
            }
            //一小时检测一次新版本
            if (System.currentTimeMillis() - SharedPrefsUtil.getMerchantLastCheckUpdateTimestamp(this) > 1000 * 60 * 60) {
                Log.d("cp", "检测新版本");
                // check_update blocks on the network, so it runs on a new thread. Passing true
                // suppresses the network-error and already-latest toasts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        check_update(true);
                    }
                }).start();
            }
            //定期检测Token,若有效，记录该检测时间
            //若Token无效，则退出登录
            if (System.currentTimeMillis() - SharedPrefsUtil.getMerchantCheckedTokenTimestamp(this) > Config.check_token_slot) {
                Log.d("cp", "检测token");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // isTokenValid returns false only when the server answers INVALID_TOKEN
                        // and treats network failures as valid, so logout follows only a token
                        // rejected on both attempts.
                        boolean result = isTokenValid();
                        if (!result) {
                            result = isTokenValid();
                        }
                        //若两次验证失败，则退掉到输入手机界面。
                        if (!result) {
                            // logout runs on this worker thread because it makes its own network
                            // request; only the navigation is posted to the UI thread.
                            logout();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    gotoActivity(InputPhoneActivity.class);
                                }
                            });
                        }
                    }

                }).start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //统计应用
        TCAgent.onPause(this);
        //Toast显示的时间都定义成了Toast.LENGTH_SHORT，导致切换到别的Activity还会显示上一个Activity的提示语
        //故当activity onPause的时候，调用Toast.cancel()
        if (toast != null) {
            toast.cancel();
        }
        if (loading_dialog != null) {
            // The field is not cleared, so showLoadingDialog reuses this same dialog later.
            loading_dialog.cancel();
        }
        if (d_force_update != null && d_force_update.isShowing()) {
            // A pending forced update is shown again from the stored flag at the next onResume,
            // provided the merchant is still logged in.
            d_force_update.dismiss();
        }
        if (d_update_tips != null && d_update_tips.isShowing()) {
            d_update_tips.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loading_dialog != null) {
            loading_dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        //关闭该Activity时，从ActivityStack中移除管理
        ActivityStack.remove(this);
        super.onDestroy();
    }

    /**
     * 显示网络错误
     */
    public void showNetworkErrorToast() {
        showToast("网络不给力", Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param text
     * @param duration
     */
    public void showToast(String text, int duration) {
        // Any loading dialog is dismissed first so it does not cover the message. This touches
        // views, which is why background code reaches it through handler.post.
        if (loading_dialog != null) {
            loading_dialog.dismiss();
        }
        // The first call creates the toast with the given duration; later calls only change its
        // text, so their duration argument has no effect.
        if (toast == null) {
            toast = Util.createToast(this, text, duration);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public void hideToast() {
        if (toast != null) {
            toast.cancel();
        }
        if (loading_dialog != null) {
            loading_dialog.dismiss();
        }
    }

    /**
     * 跳转到指定Activity.
     */
    protected void gotoActivity(Class<? extends Activity> clazz) {
        // If an instance of the target is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes
        // every activity above it; otherwise the target simply starts on top.
        Intent intent = new Intent(BaseActivity.this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 支持HTTP请求，先验证JSONObject是否有效
     *
     * @param data JSONObject
     * @return boolean 返回是否是合法的数据格式，合法的话可以进行解析
     */
    public boolean isValidJson(JSONObject data) {
        // A null response or status NETWORK_ERROR is invalid. A missing status defaults to an
        // empty string and counts as valid, so callers still check the status themselves.
        boolean result = false;
        if (data != null) {
            String status = data.optString("status", "");
            if (!"NETWORK_ERROR".equals(status)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 请求验证码
     *
     * @param phone         手机号码
     * @param sms_auth_type 短信验证码的类型
     */
    protected void requestVerifyCode(final String phone,
                                     final String sms_auth_type) {
        // Runs the request off the UI thread; the caller gets no result or callback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                backgroundRequestVerifyCode(phone, sms_auth_type);
            }
        });
        thread.start();
    }

    protected void backgroundRequestVerifyCode(final String phone,
                                               final String sms_auth_type) {
        Log.d("cp", "后台发送请求验证码");
        Map<String, String> params = new HashMap<>();
        params.put("cellphone", phone);
        params.put("sms_auth_type", sms_auth_type);
        params.put("auth", "true");
        params.put("merchant_secret", "MERCHANT_SECRET_PLACEHOLDER");
        long timestamp = System.currentTimeMillis();
        // The timestamp is epoch milliseconds sent as a decimal string.
        params.put("timestamp", String.valueOf(timestamp));
        // The postJson result is not examined, so a failed send goes unreported.
        HttpUtil.postJson(Config.http_send_dyn_code_auth, params);
    }

    /**
     * 设置是否可以使用勾选 false时候置灰
     */
    public void setClickable(boolean isClickable, View v) {
        // Enabled views get the green background and, if they are Buttons, white text, while
        // disabled ones get the disabled colors. When v already matches, nothing changes,
        // including isClickable.
        if (v.isClickable() != isClickable) {
            v.setClickable(isClickable);
            v.setEnabled(isClickable);
            v.setBackgroundColor(isClickable ? color_green : color_bt_disable);
            if (v instanceof Button) {
                Button bt = (Button) v;
                bt.setTextColor(isClickable ? color_white
                        : color_bt_font_disable);
            }
            this.isClickable = isClickable;
        }
    }

    private void initCommonError() {
        // Only the first activity fills the static map, reading the string resource through its
        // own context. The two cellphone codes share one message.
        if (common_error_msg.size() <= 0) {
            common_error_msg.put("TOO_MANY_INCORRECT_PASSWORD", getString(R.string.hint_too_many_incorrect_password));
            common_error_msg.put("NOT_REGISTERED", "用户未注册");
            common_error_msg.put("USER_BLOCKED", "您的账户已被冻结");
            common_error_msg.put("NOT_ACTIVATED", "您的账户未激活");
            common_error_msg.put("INVALID_CELLPHONE_NUMBER", "手机号码有误");
            common_error_msg.put("INCONSISTENT_CELLPHONE", "手机号码有误");

            common_error_msg.put("SMS_CODE_INVALID", "验证码错误,请重新输入");
        }
    }

    /**
     * 判断服务器返回码是否为通用错误码
     *
     * @param status 返回码
     */
    public boolean isCommonErrorStatus(String status) {
        return common_error_msg.containsKey(status);
    }

    public void processCommonError(String status, JSONObject data) {
        // Both branches post to handler, so this can be called from a worker thread. A known code
        // shows the local message, and any other status shows the server's message field, or an
        // empty toast if that field is absent. data is read only in that second branch.
        if (common_error_msg.containsKey(status)) {
            final String msg = common_error_msg.get(status);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg, Toast.LENGTH_SHORT);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = data.optString("message");
                    showToast(msg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Return codes of check_update.
     */
    protected final int UPDATE_NONE = 0;//无需更新
    protected final int UPDATE_FORCE = 1;//强制更新

    protected final int UPDATE_AVAILABLE = 2;//新版本可用
    /**
     * Set by check_update and onResume, and used by the dialog buttons in onClick as the download
     * link.
     */
    protected String app_url;
    protected String description;

    /**
     * 检测更新
     *
     * @return UPDATE_NONE, UPDATE_FORCE or UPDATE_AVAILABLE
     */
    protected int check_update(boolean isBackgroundCheck) {
        // Blocks on HttpUtil.getJson, so callers run it off the UI thread, and all view work is
        // posted. It returns UPDATE_NONE when the request fails or the server reports no update.
        int updateStatus = UPDATE_NONE;
        //更新的两种情况，一种是强制更新，另外一种是可用更新
        HashMap<String, String> params = new HashMap<>();
        SharedPrefsUtil.loadMerchant(this);
        params.put("auth", "false");
        params.put("device_guid", GlobalApplication.getDevice_guid());
        JSONObject data = HttpUtil.getJson(Config.http_check_update, params);
        if (!isValidJson(data)) {
            if (!isBackgroundCheck) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNetworkErrorToast();
                    }
                });
            }
        } else {
            //本次请求成功，更新上一次请求时间
            SharedPrefsUtil.setMerchantLastCheckUpdateTimestamp(this, System.currentTimeMillis());
            // force_update takes precedence over to_update: with both true, only the forced dialog
            // appears and UPDATE_FORCE is returned.
            boolean is_force = data.optBoolean("force_update", false);
            boolean is_notice = data.optBoolean("to_update", false);
            data.optString("version", "1.0");
            app_url = data.optString("app_url", "");
            description = data.optString("description", "");
            if (is_force) {
                // The flag, text and URL are persisted so that onResume can show the forced dialog
                // again after a restart, until the installed version rises above last_version.
                updateStatus = UPDATE_FORCE;
                //存储该标志位
                SharedPrefsUtil.save(this, "is_force_update", "true");
                SharedPrefsUtil.save(this, "description", description);
                SharedPrefsUtil.save(this, "app_url", app_url);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_update_immediately_description.setText(description);
                        d_force_update.show();
                    }
                });

            } else {
                // Clearing the flag here means a later response without force_update also stops
                // onResume from showing the forced dialog again.
                SharedPrefsUtil.save(this, "is_force_update", "false");
                if (!is_notice) {//  已经是最新版本了
                    if (!isBackgroundCheck) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                // For a check the user started, the confirmation goes through
                                // Util.showToast with the application context, not through this
                                // activity's reusable toast.
                                Util.showToast(getApplicationContext(), "已是最新版", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } else {
                    //非强制更新，但是有新版本提示更新
                    updateStatus = UPDATE_AVAILABLE;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_update_later_description.setText(description);
                            d_update_tips.show();
                        }
                    });
                }
            }
        }
        return updateStatus;
    }

    //强制更新
    protected Dialog d_force_update;
    //非强制更新
    protected Dialog d_update_tips;

    protected TextView tv_update_immediately;
    protected TextView tv_update_immediately_description;
    protected TextView tv_update_later_description;
    protected TextView tv_update_later;
    protected TextView tv_update_now;

    /**
     * Builds both update dialogs for this activity and sends their buttons to this activity's
     * onClick, so a subclass overriding onClick must pass these ids to super for the buttons to
     * respond. Neither dialog closes on back or outside touches, so each closes only through its
     * buttons.
     */
    private void initUpdateDialog() {

        d_force_update = new Dialog(this, R.style.ThemeDialogCustom);
        d_force_update.setContentView(R.layout.dialog_update_immediately);
        d_force_update.setCanceledOnTouchOutside(false);
        d_force_update.setCancelable(false);

        tv_update_immediately_description = (TextView) d_force_update.findViewById(R.id.tv_update_immediately_description);

        tv_update_immediately = (TextView) d_force_update.findViewById(R.id.tv_update_immediately);
        tv_update_immediately.setOnClickListener(this);

        d_update_tips = new Dialog(this, R.style.ThemeDialogCustom);
        d_update_tips.setContentView(R.layout.dialog_update_tips);
        d_update_tips.setCanceledOnTouchOutside(false);
        d_update_tips.setCancelable(false);

        tv_update_later_description = (TextView) d_update_tips.findViewById(R.id.tv_update_later_description);

        tv_update_later = (TextView) d_update_tips.findViewById(R.id.tv_update_later);
        tv_update_later.setOnClickListener(this);

        tv_update_now = (TextView) d_update_tips.findViewById(R.id.tv_update_now);
        tv_update_now.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_update_immediately:
                // Opens app_url in whatever app handles it. The forced flag stays set, so onResume
                // shows the dialog again until a newer version is installed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                startActivity(intent);
                d_force_update.dismiss();
                hideLoadingDialog();
                break;
            case R.id.tv_update_later:
                hideLoadingDialog();
                d_update_tips.dismiss();
                break;
            case R.id.tv_update_now:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                startActivity(intent);
                hideLoadingDialog();
                d_update_tips.dismiss();
                break;
        }
    }

    /**
     * Makes a network call and is called from worker threads. Temp data is deleted and
     * last_version recorded before the request, so both change even if it fails. Credentials come
     * from the stored merchant JSON, and a missing account number is sent as 0.
     */
    protected void logout() {
        //删除临时数据
        SharedPrefsUtil.deleteTemp(this);
        //记录当前版本号
        SharedPrefsUtil.save(this, "last_version", Config.version_name);

        Map<String, String> params = new HashMap<>();
        JSONObject merchantInfoJson = SharedPrefsUtil.loadMerchant(this);
        params.put("merchant_account_no", String.valueOf(merchantInfoJson.optLong("merchant_account_no", 0)));
        params.put("merchant_token", merchantInfoJson.optString("merchant_token"));
        params.put("auth", "true");
        long timestamp = System.currentTimeMillis();
        params.put("timestamp", String.valueOf(timestamp));
        params.put("merchant_id", merchantInfoJson.optString("merchant_id"));
        params.put("cellphone", merchantInfoJson.optString("cellphone"));
        JSONObject data = HttpUtil.postJson(Config.http_logout, params);
        if (!isValidJson(data)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showNetworkErrorToast();
                }
            });

        } else {
            String status = data.optString("status", "");
            // Only SUCCESS clears the stored login and posts navigation to the login screen. A
            // known error code shows its message, and any other status is only logged.
            if ("SUCCESS".equals(status)) {
                //清除本地的登陆数据
                Util.logoutMerchant(this);
                Log.d("cp", "注销成功，进入输入手机号界面");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gotoLoginActivity();
                    }
                });
            } else if (isCommonErrorStatus(status)) {
                processCommonError(status, data);
            } else {
                Log.d("cp", "注销失败，开始重试");
            }
        }
    }

    /**
     * 跳转到登陆界面
     */
    private void gotoLoginActivity() {
        // Carries a logout=true extra for InputPhoneActivity and clears any activities above it in
        // the task.
        Intent intent = new Intent(this, InputPhoneActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("logout", true);
        startActivity(intent);
    }

    /**
     * 显示LoadingDialog
     */
    public void showLoadingDialog() {
        // The dialog is created once per activity; later calls only show the existing one again.
        if (loading_dialog == null) {
            loading_dialog = ProgressDialog.show(this, null, "正在加载...", false);
        }
        loading_dialog.show();
    }

    public void showLoadingDialog(String tips) {
        if (loading_dialog == null) {
            loading_dialog = ProgressDialog.show(this, null, tips, false);
        }
        loading_dialog.show();
    }

    /**
     * 隐藏LoadingDialog
     */
    public void hideLoadingDialog() {
        if (loading_dialog != null) {
            // hide keeps the dialog attached for reuse, whereas onPause cancels it and onStop
            // dismisses it.
            loading_dialog.hide();
        }
    }

    boolean isTokenValid() {
        // Starts as true, so a null or NETWORK_ERROR response counts as valid and only an explicit
        // INVALID_TOKEN makes it false. Any other valid answer restarts the
        // Config.check_token_slot timer that onResume uses.
        boolean isValid = true;
        //检测本地token是否仍然有效
        Map<String, String> params = new HashMap<>();
        JSONObject merchantInfoJson = SharedPrefsUtil.loadMerchant(this);
        params.put("merchant_account_no", String.valueOf(merchantInfoJson.optLong("merchant_account_no", 0)));
        params.put("merchant_token", merchantInfoJson.optString("merchant_token"));
        params.put("auth", "true");
        long timestamp = System.currentTimeMillis();
        params.put("timestamp", String.valueOf(timestamp));
        params.put("merchant_id", merchantInfoJson.optString("merchant_id"));
        params.put("cellphone", merchantInfoJson.optString("cellphone"));
        JSONObject data = HttpUtil.getJson(Config.http_check_valid_login, params);
        if (isValidJson(data)) {
            String status = data.optString("status", "");
            if ("INVALID_TOKEN".equals(status)) {
                isValid = false;
                Log.d("cp", "token无效");
            } else {
                SharedPrefsUtil.setMerchantCheckedTokenTimestamp(getApplicationContext(), System.currentTimeMillis());
            }
        }
        return isValid;
    }

    public void showFindPasswordDialog(){
        ConfirmDialog dialog = new ConfirmDialog(this);
        SpannableString text = new SpannableString("请访问https://merchant.example/找回密码");
        String link = "https://merchant.example/";
        // The span starts at index 3, just after the three-character lead-in, and covers exactly
        // link.length() characters, so only the address is clickable and the trailing text is not.
        text.setSpan(new URLSpan(link), 3, 3 + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.setMessage(text);
        dialog.show();
    }
}
