/*
 * Drives the SDK's server traffic: one-time activation, config loading, login, pay-channel checks,
 * order creation, the web pay page and several reports. Each one builds a ParamsGenerate payload,
 * wraps it as the single "data" field and posts it to the prefixed base URL. Results come back
 * through OKHttpCallback subclasses, which update MasterAPI's shared state, the preferences and
 * the caller's callbacks. loadConfig passes the config's download URL to checkUpdate, which
 * prompts the user and calls downloadApk. The download thread reports progress as Messages to the
 * handler, which drives the loading dialog and, on completion, calls installApk. The handler's
 * dialogs and toasts use the activity field, which only activate assigns.
 */
package com.sp.sdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.activity.SPWebviewActivity;
import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.core.callback.LoginCallback;
import com.sp.sdk.core.callback.PayCallback;
import com.sp.sdk.entity.CPParams;
import com.sp.sdk.entity.ConfigInfo;
import com.sp.sdk.entity.GameData;
import com.sp.sdk.entity.LoginResult;
import com.sp.sdk.entity.ParamsGenerate;
import com.sp.sdk.entity.PayOrder;
import com.sp.sdk.http.DownloadListener;
import com.sp.sdk.http.OKHttpCallback;
import com.sp.sdk.http.OkHttp;
import com.sp.sdk.http.OkHttpParams;
import com.sp.sdk.utils.CommonUtil;
import com.sp.sdk.utils.FileManagerUtils;
import com.sp.sdk.utils.LogUtil;
import com.sp.sdk.utils.ToastUtils;
import com.sp.sdk.utils.XCommUtil;
import com.sp.sdk.utils.XDeviceManager;
import com.sp.sdk.utils.XDevicesUtil;
import com.sp.sdk.utils.XNetworkUtil;
import com.sp.sdk.utils.XPreferenceUtil;
import com.sp.sdk.utils.XResourceUtil;
import com.sp.sdk.view.MainLoadingDialog;
import com.ss.android.common.lib.EventUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkLogic {
    /**
     * Assigned only in activate. The handler builds the loading dialog, shows toasts and installs
     * through this reference, whatever activity was passed to downloadApk.
     */
    private Activity activity;
    /**
     * Created lazily on the first start message and then reused. It is hidden, not dismissed, on
     * completion or failure, so a later download can show it again.
     */
    private MainLoadingDialog loadingDialog;
    /**
     * Kept across checkUpdate calls, so repeated config loads reconfigure and re-show one dialog
     * instead of stacking new ones.
     */
    private MainDialog updateDialog;
    /**
     * Guards downloadApk against parallel downloads. It becomes true only when the start message
     * is handled, and false when a complete or fail message is handled.
     */
    private boolean downloading = false;
    /**
     * Message codes sent from the download thread to the handler. The values only need to be
     * distinct and to match the switch cases.
     */
    private final int msgStart = 2;
    private final int msgProgress = 7;
    private final int msgComplete = 0;
    private final int msgFail = -1;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this object. Download callbacks post here so that dialog updates leave the network
     * thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case msgStart:
                    // With update_switch 1 the progress dialog is shown. With any other value the
                    // download runs in the background with no dialog, though the downloading flag
                    // is still set.
                    int updateSwitch = MasterAPI.getInstance().getConfigInfo().getUpdate_switch();
                    if (loadingDialog == null) {
                        loadingDialog = new MainLoadingDialog(activity, "下载中 0m/0m");
                    }
                    if(updateSwitch == 1){
                        loadingDialog.show();
                    }
                    downloading = true;
                    break;
                case msgFail:
                    if(loadingDialog != null){
                        loadingDialog.hide();
                    }
                    // getAPNType returning -1 is treated as no network, so a localized no-network
                    // text replaces the raw failure message.
                    if(XNetworkUtil.getAPNType(activity) == -1){
                        ToastUtils.toastShort(activity, activity.getString(XResourceUtil.getStringId(activity,"no_network")));
                    }else {
                        ToastUtils.toastShort(activity,"下载失败[" + msg.obj + "]");
                    }
                    downloading = false;
                    break;
                case msgProgress:
                    if(loadingDialog != null){
                        // msg.obj is the "current/total" text built in loading, for example
                        // "3m/12m".
                        loadingDialog.setMessage("下载中 " + msg.obj);
                    }
                    break;
                case msgComplete:
                    // msg.obj carries the bare file name, which installApk resolves against the
                    // Download directory. The dialog is hidden after the install intent is sent.
                    installApk(activity, (String)msg.obj);
                    if(loadingDialog != null){
                        loadingDialog.hide();
                    }
                    downloading = false;
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * 激活SDK
     */
    public void activate(Context context) {
        // The cast throws ClassCastException if a context that is not an Activity is passed.
        this.activity = (Activity) context;
        // Activation is sent once per install. The flag is written only in onSuccess, so a failed
        // request is retried on the next call.
        boolean data_active = (boolean) XPreferenceUtil.getPreference(activity,"data_active",false);
        if(data_active){return;}
        ParamsGenerate params = new ParamsGenerate(activity);
        String httpParams = params.getHttpParams(LoginUrls.ACTIVATE, 1);
        OkHttpParams httpParam = new OkHttpParams();
        httpParam.put("data", httpParams);
        String url = params.getPrefixURL(LoginUrls.BASE_URL);
        OkHttp.getInstance(activity).post(url, httpParam, true, new OKHttpCallback() {
            @Override
            public void onSuccess(String response, Object object) {
                try {
                    XPreferenceUtil.savePreference(activity,"data_active",true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 服务端读取SDK配置
     */
    public void loadConfig(Context context) {
        // The request carries the app's version name alongside the standard parameters.
        ParamsGenerate params = new ParamsGenerate(context);
        //获取当前版本号
        params.put("ver", XDeviceManager.getVersionName(context));
        String data = params.getHttpParams(LoginUrls.CONFIG, 0);
        OkHttpParams httpParams = new OkHttpParams();
        httpParams.put("data", data);
        String url = params.getPrefixURL(LoginUrls.BASE_URL);
        OkHttp.getInstance(context).post(url, httpParams, true, new OKHttpCallback() {
            @Override
            public void onSuccess(String response, Object object) {
                try {

                    // A JSON parse error here skips everything below, so no config is stored, no
                    // update check runs and no URL is saved.
                    JSONObject jsonObject = new JSONObject(response);
                    // optJSONObject returns null when "config" is missing or is not an object.
                    JSONObject configJsonObject = jsonObject.optJSONObject("config");
                    String loginSystem = configJsonObject.optString("login_swift");
                    MasterAPI.getInstance().gameurl = configJsonObject.optString("enter_url");
                    try {
                        // A missing or non-numeric adult_verify falls back to 0.
                        MasterAPI.getInstance().mIsIdcardVerify = Integer.parseInt( configJsonObject.optString("adult_verify"));
                    }catch(Exception e){
                        MasterAPI.getInstance().mIsIdcardVerify = 0;
                    }
                    // login_swift defaults to 0 when it is not an integer. For example, "2" gives
                    // 2 and "" gives 0.
                    int system = 0;
                    try {
                        system = Integer.parseInt(loginSystem);
                    } catch (NumberFormatException e) {
                    }

                    if (!TextUtils.isEmpty(configJsonObject.optString("buoy"))) {
                        MasterAPI.getInstance().buoy = Integer.parseInt(configJsonObject.optString("buoy"));
                    }

                    // native is read from the server only when H5 is supported; otherwise
                    // nativeStatus is forced to 1.
                    if (MasterAPI.getInstance().isSupportH5()) {
                        if (!TextUtils.isEmpty(configJsonObject.optString("native"))) {
                            MasterAPI.getInstance().nativeStatus = Integer.parseInt(configJsonObject.optString("native"));
                        }
                    } else {
                        MasterAPI.getInstance().nativeStatus = 1;
                    }

                    // optInt gives 0 when channel_offline is missing or not numeric.
                    MasterAPI.getInstance().obtainedStatus = configJsonObject.optInt("channel_offline");

                    //获取配置mark,
                    String mark = "/sp_" + MasterAPI.getInstance().getGameParams().getGameId() + "_login_sys.json";
                    // One marker file per game id records the login system. It is written only
                    // when absent, so the first config wins, and mLoginSys is set here only on
                    // that first write.
                    String path = FileManagerUtils.BASE_FILE_PATH + mark;
                    if (!FileManagerUtils.exists(path)) {
                        //写入本地游戏参数
                        JSONObject loginSysJson = new JSONObject();
                        loginSysJson.put("status", system);
                        loginSysJson.put("game_id", MasterAPI.getInstance().getGameParams().getGameId());
                        MasterAPI.getInstance().mLoginSys = system;
                        FileManagerUtils.writeFile(path, loginSysJson.toString());
                    }

                    // Gson maps the whole config object onto ConfigInfo. checkUpdate and the
                    // download handler later read update_switch from it.
                    MasterAPI.getInstance().setConfigInfo(new Gson().fromJson(configJsonObject.toString(), ConfigInfo.class));

                    String url = configJsonObject.optString("download_url");
                    // checkUpdate runs before last_download_url is overwritten, so it still
                    // compares the new URL with the previous one and can delete the stale APK.
                    // Swapping these steps would make the two URLs always equal.
                    checkUpdate((Activity) context, configJsonObject.optInt("version_code"), url);
                    if (!TextUtils.isEmpty(url)) {
                        XPreferenceUtil.savePreference(context,"last_download_url", url);
                    }
                } catch (JsonSyntaxException e1){
                    e1.printStackTrace();
                    ConfigInfo configInfo = MasterAPI.getInstance().getConfigInfo();
                    if(configInfo == null){
                        MasterAPI.getInstance().setConfigInfo(new ConfigInfo());
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void openPayPage(Context context, GameData gameData, String username, String amount, String product, String extra) {
        ParamsGenerate params = new ParamsGenerate(context, false);
        params.put("username", username);
        params.put("_sid", gameData.getServerid());
        params.put("amount", amount);
        params.put("product", product);
        params.put("extra", extra);
        params.put("sdk", 3);
        //平台
        params.put("plf", 3);
        params.put("device_info", XDevicesUtil.getIMEI(context));
        params.put("mch_app_name", CommonUtil.getAppName(context));
        params.put("mch_app_id", context.getPackageName());
        String httpParams = params.getHttpParams(LoginUrls.PAY_PAGE, 0);
        // Nothing is posted here. The payload is wrapped as {"data": payload} and handed, with the
        // prefixed URL, to the web view activity under the "spsdk" mark.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", httpParams);
            String url = params.getPrefixURL(LoginUrls.BASE_URL);
            String mark = "spsdk";
            XCommUtil.startWebViewActivity(context, url, jsonObject.toString(), mark, 1,SPWebviewActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送有效用户
     */
    public void reportValidUser(Context context, String mSID, int type) {
        // Reports the current MasterAPI username together with the given server id and valid-user
        // type. Both outcomes are only logged.
        ParamsGenerate generate = new ParamsGenerate(context);
        generate.put("username", MasterAPI.getInstance().getUsername());
        generate.put("valid_user_type", type);
        generate.put("_sid", mSID);
        String httpParams = generate.getHttpParams(LoginUrls.VALID_USER, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", httpParams);
        String url = generate.getPrefixURL(LoginUrls.BASE_URL);
        OkHttp.getInstance(context).post(url, okHttpParams, false, new OKHttpCallback() {
            @Override
            public void onSuccess(String response, Object object) {
                LogUtil.e(LoginUrls.TAG, "发送有效用户数据成功: " + response);
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e(LoginUrls.TAG, "发送有效用户数据失败: " + e.getMessage());
            }
        });
    }

    /**
     * 上报支付回调
     */
    public void reportPayResult(Context context) {
        ParamsGenerate generate = new ParamsGenerate(context);
        String httpParams = generate.getHttpParams(LoginUrls.PAY_REPORT, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", httpParams);
        String url = generate.getPrefixURL(LoginUrls.BASE_URL);
        OkHttp.getInstance(context).post(url, okHttpParams, true, new OKHttpCallback() {
            @Override
            public void onSuccess(String response, Object object) {
                LogUtil.e(LoginUrls.TAG, "支付回调开始上报: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a status 0 response is used. An amount below 1 ends the handling
                    // without a purchase event.
                    if (jsonObject.optInt("status") == 0) {
                        double amount = Double.parseDouble(jsonObject.optString("amount"));
                        if(amount < 1){return;}
                        // A result of "1" marks the payment as successful; any other integer is
                        // reported as a failed purchase.
                        boolean payResult = Integer.parseInt(jsonObject.optString("result")) == 1;
                        if(payResult){
                            LogUtil.e(LoginUrls.TAG, "支付回调已上报: " + response);
                        }
                        // The amount is truncated to int, so "6.9" is reported as 6.
                        EventUtils.setPurchase("", "", "", 0, "", "", payResult, (int) amount);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e(LoginUrls.TAG, "支付回调上报失败: " + e.getMessage());
            }
        });
    }

    /**
     * 上报进入游戏
     */
    public void reportEnterGame(Context context, GameData gameData, String username) {
        ParamsGenerate generate = new ParamsGenerate(context);
        generate.put("username", username);
        generate.put("_sid", gameData.getServerid());
        generate.put("role", gameData.getRoleName());
        // For data type 1 the role level is sent as "0" whatever the GameData holds; other types
        // send getLevel().
        if (gameData.getDataType() == 1) {
            generate.put("role_level", "0");
        } else {
            generate.put("role_level", gameData.getLevel());
        }
        String httpParams = generate.getHttpParams(LoginUrls.ENTER_GAME, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", httpParams);
        String url = generate.getPrefixURL(LoginUrls.BASE_URL);
        // EnterGameCallback only logs the response or the error.
        OkHttp.getInstance(context).post(url, okHttpParams, true, new EnterGameCallback(this));
    }

    /**
     * 登陆
     */
    public void login(Context context, CPParams cpParams, String channels, LoginCallback callback) {
        ParamsGenerate params = new ParamsGenerate(context);
        params.put("cp", cpParams.getCpName());
        params.put("data", cpParams.getCPData());
        String data = params.getHttpParams(LoginUrls.LOGIN, 1);
        OkHttpParams httpParams = new OkHttpParams();
        httpParams.put("data", data);
        String url = params.getPrefixURL(LoginUrls.BASE_URL);

        // The typed callback receives the response already converted to LoginResult, alongside the
        // raw string.
        OkHttp.getInstance(context).post(url, httpParams, true, new OKHttpCallback<LoginResult>() {
            @Override
            public void onSuccess(String response, LoginResult loginResult) {
                handleResult(response, loginResult);
            }

            public void handleResult(String resultStr, LoginResult loginResult) {
                // Success means server status 0. The token, the timestamp (stored as a string) and
                // the whole result as JSON are saved to preferences before the status is
                // rewritten.
                if (loginResult != null && loginResult.getStatus() == 0) {
                    MasterAPI.getInstance().setUsername(loginResult.getUsername());
                    String token = loginResult.getToken();
                    long timestamp = loginResult.getTimestamp();
                    XPreferenceUtil.savePreference(context, "token", token);
                    XPreferenceUtil.savePreference(context, "timestamp", timestamp + "");
                    XPreferenceUtil.savePreference(context,"loginInfo", new Gson().toJson(loginResult));
                    // Callers see status 1 for a successful login, not the server's 0.
                    loginResult.setStatus(1);
                    try {
                        JSONObject json = new JSONObject(resultStr);
                        boolean isRegister = json.optBoolean("is_register");
                        if (isRegister && channels.contains("gdt")) {
                            JSONObject registerJson = new JSONObject();
                            registerJson.put("timestamp", timestamp);
                            registerJson.put("username", loginResult.getUsername());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null result (response not mapped) is replaced, so the error path still has
                    // an object to report.
                    if (loginResult == null) {
                        loginResult = new LoginResult();
                    }
                    // The server code is appended to the message, then the status collapses to 404
                    // unless it is 8. For example, status 3 with msg "x" becomes "x[错误码: 3]" with
                    // status 404.
                    String error = loginResult.getMsg() + "[错误码: " + loginResult.getStatus() + "]";
                    Log.e(LoginUrls.TAG + "_ERROR", error);
                    loginResult.setMsg(error);
                    loginResult.setStatus(loginResult.getStatus() == 8 ? 8 : 404); //8: 转SDK登录
                    XCommUtil.sendBroadcast(context, error);
                }
                // The raw response is attached in both branches before the single callback call.
                loginResult.setResultStr(resultStr);
                callback.onResult(loginResult);
            }

            @Override
            public void onFailure(Exception e) {
                // Network failures report status 404 with the exception message, the same status
                // the error branch uses for server errors.
                LoginResult loginResult = new LoginResult();
                Log.e(LoginUrls.TAG + "_ERROR", "登陆请求失败" + e.getMessage());
                loginResult.setStatus(404);
                loginResult.setMsg(e.getMessage());
                callback.onResult(loginResult);
                XCommUtil.sendBroadcast(context, e.getMessage());
            }
        });
    }

    /**
     * 检查当前渠道支付系统开发是否已经开通了该支付通道
     */
    public void checkPaySystem(final Activity activity, final MasterAPI.PaySysResult result) {
        ParamsGenerate params = new ParamsGenerate(activity);
        params.put("page", "game");
        params.put("postfix", "sdk_android_pay");
        params.put("name", "sdk_安卓支付" );
        params.put("ver", XDeviceManager.getVersionName(activity));
        String httpParams = params.getHttpParams(LoginUrls.PAY_SYSTEM, 0);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", httpParams);
        String url = params.getPrefixURL(LoginUrls.BASE_URL);
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback() {
            // Starts at 0 (not enabled) and becomes 1 only when the response has status 0 and
            // "bool" true. Parse errors leave it at 0.
            private int resultCode = 0;

            @Override
            public void onSuccess(String response, Object object) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    boolean opened = jsonObject.optBoolean("bool");
                    if (status == 0 && opened) {
                        resultCode = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LoginUrls.TAG + "_ERROR", "错误提示,支付选项解析异常");
                }
                // The success result is delivered on the UI thread, while the failure path below
                // calls result directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.onResult(resultCode);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(LoginUrls.TAG + "_ERROR", "支付选项请求失败" + e.getMessage());
                result.onResult(resultCode);
            }
        });
    }

    /**
     * 请求当前订单信息,获取订单号
     */
    public void requestPayOrder(final Activity activity, String money, String roleid, final String productId, final String productName, CPParams cpParams, final String channel, JSONObject sdkPayInfo, String username, String serverId, final PayCallback payCallback) {
        ParamsGenerate params = new ParamsGenerate(activity);
        if (cpParams != null) {
            // Every CP data entry is copied first as a string value. A JSONException stops the
            // copy at that key, keeping the entries already copied.
            try {
                JSONObject cpParamsCPData = cpParams.getCPData();
                Iterator<String> keys = cpParamsCPData.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    String valueString = cpParamsCPData.getString(next);
                    params.put(next, valueString);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        OkHttpParams httpParams = new OkHttpParams();
        // The fixed order fields are put after the CP entries.
        params.put("cp", channel);
        params.put("data", sdkPayInfo);
        params.put("username", username);
        params.put("amount", money);
        params.put("extra", roleid);
        params.put("_sid", serverId);
        String data = params.getHttpParams(LoginUrls.PAY_ORDER, 1);
        httpParams.put("data", data);
        String url = params.getPrefixURL(LoginUrls.BASE_URL);

        OkHttp.getInstance(activity).post(url, httpParams, true, new OKHttpCallback() {
            @Override
            public void onSuccess(final String response, Object object) {
                // Parsing and all callbacks run on the UI thread, so payCallback can touch views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PayOrder po = new PayOrder();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.optInt("status");
                            String msg = jsonObject.optString("msg");
                            if (status == 0) {
                                // getString throws when order_id is missing, which sends a status
                                // 0 response to the parse-error branch.
                                String orderId = jsonObject.getString("order_id");
                                // The amount is re-read from the server as a double and turned
                                // into text. For example, 6 becomes "6.0", and a missing amount
                                // gives "NaN".
                                po.setMoney(String.valueOf(jsonObject.optDouble("amount")));
                                po.setOrderid(orderId);
                                po.setExtendInfo(orderId);
                                po.setProductid(productId);
                                po.setProductname(productName);
                                po.setProductdesc("用于购买" + productName);
                                // Status 7 tells the caller the order exists and channel payment
                                // should start. The order id also serves as the extend info.
                                po.setStatus(7);
                                po.setMsg("获取支付信息成功,启动渠道支付");
                                po.setResult(response);
                                if (payCallback != null) {
                                    payCallback.onResult(po);
                                }
                            } else {
                                // Server-side refusals use 404 and fall back to a generic message
                                // when msg is empty.
                                po.setStatus(404);
                                if (TextUtils.isEmpty(msg))
                                    msg = "数据解析错误,服务器返回的信息有误";
                                po.setMsg(msg);
                                Log.e(LoginUrls.TAG + "_ERROR", msg);
                                XCommUtil.sendBroadcast(activity, "支付请求失败: " + msg);
                                if (payCallback != null) {
                                    payCallback.onResult(po);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(LoginUrls.TAG + "_ERROR", "错误提示,支付信息数据解析异常");
                            po.setStatus(404);
                            po.setMsg("支付信息数据解析异常");
                            if (payCallback != null) {
                                payCallback.onResult(po);
                            }
                            XCommUtil.sendBroadcast(activity, "错误提示,支付信息数据解析异常");
                        }
                        // The last order, successful or not, is stored on MasterAPI after the
                        // callback has run.
                        MasterAPI.getInstance().setPayOrder(po);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                Log.e(LoginUrls.TAG + "_ERROR", "错误提示,支付信息请求失败" + e.getMessage());
                // Unlike the success path, this runs without runOnUiThread. The user gets a long
                // toast and the callback gets a 404 order.
                Toast.makeText(activity, "支付请求失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                PayOrder po = new PayOrder();
                po.setStatus(404);
                po.setMsg("无法连接服务器,检查网络是否连接");
                if (payCallback != null) {
                    payCallback.onResult(po);
                }
                XCommUtil.sendBroadcast(activity, e.getMessage());
            }
        });
    }

    /**
     * 检查更新
     * @param versionCode
     * @param downloadUrl
     */
    public void checkUpdate(Activity activity, int versionCode, String downloadUrl) {
        // The previous download URL identifies which old APK in the external Download directory to
        // manage; its file name is the text after the last slash.
        String lastUrl = (String) XPreferenceUtil.getPreference(activity, "last_download_url", "");
        File lastFile = null;
        if (!TextUtils.isEmpty(lastUrl)) {
            String lastName = lastUrl.substring(lastUrl.lastIndexOf("/") + 1);
            lastFile = new File(Environment.getExternalStorageDirectory() + "/Download", lastName);
        }
        // An empty URL means no update: the old APK is removed and nothing is shown.
        if (TextUtils.isEmpty(downloadUrl)) {
            //如果新下载链接为空,就直接删除原来的apk
            if (lastFile != null && lastFile.exists()) {
                lastFile.delete();
            }
            return;
        } else {
            // A changed URL deletes the old file. An unchanged URL keeps it, so the download can
            // resume.
            if (!downloadUrl.equals(lastUrl)) {
                //新链接和旧链接如果不一样,那么如果旧链接下载的apk存在,就删除旧的
                if (lastFile != null && lastFile.exists()) {
                    lastFile.delete();
                }
            }
            //取出新链接的文件名称
            String name = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
            File file = new File(Environment.getExternalStorageDirectory() + "/Download", name);
            // A file with the new name means an earlier download was started, so it resumes
            // without asking.
            if (file.exists()) {
                //已有同名文件,从断点继续下载
                downloadApk(activity, downloadUrl);
            } else {
                // The same dialog instance is reused, and the setters below overwrite its texts
                // and listeners each time.
                if (updateDialog == null) {
                    updateDialog = new MainDialog(activity);
                }
                updateDialog.setCancelIsGone(true);
                final int updateSwitch = MasterAPI.getInstance().getConfigInfo().getUpdate_switch();
                // update_switch 1 makes the update mandatory: the "later" button is hidden, the
                // dialog cannot be cancelled or closed by touching outside, and the key listener
                // consumes every key except search.
                if (updateSwitch == 1) {
                    updateDialog.setOhterIsGone(true);
                    updateDialog.setCancelable(false);
                    //拦截返回键
                    updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                            // Returning true consumes the key, so back and other keys do nothing
                            // while this prompt is open.
                            return i != KeyEvent.KEYCODE_SEARCH;
                        }
                    });
                    updateDialog.setCanceledOnTouchOutside(false);
                }
                updateDialog.setTipText("发现新版本,是否安装?");
                updateDialog.setCancelText("继续游玩");
                updateDialog.setOtherText("下次再说");
                updateDialog.setConfimText("立即安装");
                updateDialog.setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateDialog.dismiss();
                    }
                });
                updateDialog.setOnOhterListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateDialog.dismiss();
                    }
                });
                updateDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any network type other than 1 gets a second prompt about mobile data
                        // before downloading; type 1 downloads immediately.
                        if (XNetworkUtil.getAPNType(activity) != 1) {
                            final MainDialog dialog = new MainDialog(activity);
                            dialog.setCancelIsGone(true);
                            dialog.setTipText("当前为使用数据流量,是否安装?");
                            dialog.setCancelText("继续游玩");
                            dialog.setOtherText("稍后下载");
                            dialog.setConfimText("立即安装");
                            dialog.setOnOhterListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setOnConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // With update_switch 0 no progress dialog appears, so the
                                    // toast is the only sign that the download has started.
                                    if (updateSwitch == 0) {
                                        ToastUtils.toastShort(activity, "将在后台下载,请稍后...");
                                    }
                                    downloadApk(activity, downloadUrl);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            if (updateSwitch == 0) {
                                ToastUtils.toastShort(activity, "将在后台下载,请稍后...");
                            }
                            downloadApk(activity, downloadUrl);
                        }
                        // The first dialog is dismissed right away in both cases, even while the
                        // data-traffic prompt is open.
                        updateDialog.dismiss();
                    }
                });
                updateDialog.setCancelable(true);
                if(!updateDialog.isShowing())
                    updateDialog.show();
            }
        }
    }

    /**
     * 下载apk
     */
    private void downloadApk(final Activity activity, String downloadUrl) {
        // Only URLs containing both "http" and ".apk" are downloaded; others are silently ignored.
        if (!downloadUrl.contains("http") || !downloadUrl.contains(".apk")) {
            return;
        }

        // A download in progress blocks a second one.
        if(downloading){return;}

        // The file name is the text after the last slash, the same rule checkUpdate uses to find
        // the file.
        final String apkName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);

        String sdPath=Environment.getExternalStorageDirectory()+"/Download";

        File file=new File(sdPath);

        // mkdir creates only the last directory level.
        if(!file.exists()){
            file.mkdir();
        }

        File apkFile=new File(sdPath,apkName);
         final DownloadListener listener=new DownloadListener() {
            private long totalLength;
            @Override
            public void start(long size) {
                totalLength=size;
               handler.sendEmptyMessage(msgStart);
            }

            @Override
            public void loading(int cursor) {
                // cursor arrives in KB, so one division by 1024 gives whole MB, while totalLength
                // is in bytes and needs two. For 3,145,728 bytes written, cursor is 3072 and the
                // text is "3m".
                String st = totalLength / 1024 / 1024 + "m";
                String ct = cursor / 1024 + "m";
                Message message=new Message();
                message.what=msgProgress;
                message.obj=ct + "/" + st;
                handler.sendMessage(message);
            }

            @Override
            public void complete(String url) {
                Message message=new Message();
                message.what=msgComplete;
                message.obj=url;
                handler.sendMessage(message);

            }

            @Override
            public void fail(int rescode, String msgs) {
                Message message=new Message();
                message.what=msgFail;
                message.obj=msgs;
                handler.sendMessage(message);
            }

            @Override
            public void loadfail(String msg) {
                Message message=new Message();
                message.what=msgFail;
                message.obj=msg;
                handler.sendMessage(message);
            }
        };
        // Resuming starts one byte before the end of the existing file, so that byte is fetched
        // and written again. An existing 1000-byte file gives 999; an empty or missing file gives
        // 0.
        long breakPoint=0;
        if (apkFile.length()>0) {
            breakPoint=apkFile.length() - 1;
        }else{
            breakPoint=apkFile.length();
        }
        final long finalBreakPoint = breakPoint;
        // The break point is passed to the download call and reused below as the write offset.
        OkHttp.getInstance(activity).download(downloadUrl, listener, breakPoint, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures go through loadfail, which posts the same fail message as a
                // read error.
                listener.loadfail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                BufferedInputStream isbuffer = null;
                RandomAccessFile savedFile = null;
                long total = response.body().contentLength();
                // A zero-length body is treated as already complete and goes straight to install
                // without a start message, so the downloading flag is not set for it.
                if (total == 0) {
                    listener.complete(apkName);
                    return;
                }
                // The reported total adds the resume offset to the remaining length, so progress
                // is measured against the whole file.
                listener.start(total+finalBreakPoint);
                try {
                    is = response.body().byteStream();
                    isbuffer=new BufferedInputStream(is);
                    // "rwd" writes file content synchronously to the device. Seeking to the break
                    // point places the new bytes after the part already on disk.
                    savedFile = new RandomAccessFile(apkFile, "rwd");
                    savedFile.seek(finalBreakPoint);
                    while ((len = isbuffer.read(buf)) != -1) {
                        savedFile.write(buf, 0, len);
                        // The file pointer is the absolute position, including the resumed part,
                        // converted to KB for loading.
                        listener.loading((int) (savedFile.getFilePointer() / 1024));
                    }
                    // complete passes only the file name; installApk rebuilds the path.
                    listener.complete(apkName);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.loadfail(e.getMessage());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if(isbuffer != null){
                            isbuffer.close();
                        }
                        if (savedFile != null) {
                            savedFile.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }});

    }

    /**
     * 安装apk
     */
    private void installApk(Activity activity, String apkName) {
        // The archive is parsed before installing. An unreadable file, or one whose package name
        // differs from this app's, is deleted and reported instead of launched.
        File apk = new File(Environment.getExternalStorageDirectory() + "/Download", apkName);
        PackageInfo apkInfo = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        //只安装本游戏的安装包(系统安装时再校验其签名与本游戏一致)
        if (apkInfo == null || !activity.getPackageName().equals(apkInfo.packageName)) {
            apk.delete();
            ToastUtils.toastShort(activity, "安装包校验失败");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // From Android 7.0, file URIs may not be exposed to other apps, so a FileProvider content
        // URI under the "<package>.fileprovider" authority is used with a read grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            Log.d("SPSDK", "版本 :" + Build.VERSION.SDK_INT);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            // Older versions accept a plain file URI, and the new-task flag is set instead of the
            // read grant.
            i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(i);
    }


}
