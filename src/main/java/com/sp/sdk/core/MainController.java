/*
 * Routes a game's SDK calls either to the SDK's own login and payment flow through MasterAPI or to
 * a channel implementation supplied through setChannelAPI. onCreate has to run first: it checks
 * the configs held by MainSDK, and initChannel then asks for phone-state and storage permissions.
 * Once both are granted, initChannel sets the shared Constant URLs and the encrypt key,
 * initialises MasterAPI and calls the channel's onCreate, whose callback sets isInit. login, pay,
 * logout and exit choose a path from SDK_CHANNEL and MasterAPI's login-system value, and a status
 * of 8 from either login path hands over to the other one. Activity lifecycle events are forwarded
 * to the channel, and most of them also go to MasterAPI.
 */
package com.sp.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.activity.SplashActivity;
import com.sp.sdk.core.callback.CertificationCallback;
import com.sp.sdk.core.callback.ExitListener;
import com.sp.sdk.core.callback.InitCallback;
import com.sp.sdk.core.callback.LoginCallback;
import com.sp.sdk.core.callback.LogoutCallback;
import com.sp.sdk.core.callback.PayCallback;
import com.sp.sdk.core.callback.SPCallback;
import com.sp.sdk.entity.Account;
import com.sp.sdk.entity.CPParams;
import com.sp.sdk.entity.ConfigParams;
import com.sp.sdk.entity.GameData;
import com.sp.sdk.entity.LoginResult;
import com.sp.sdk.entity.ParamsGenerate;
import com.sp.sdk.entity.PayOrder;
import com.sp.sdk.http.OkHttp;
import com.sp.sdk.http.WsStatusListener;
import com.sp.sdk.logic.Constant;
import com.sp.sdk.logic.MsgBroadcastReceiver;
import com.sp.sdk.master.IChannelAPI;
import com.sp.sdk.master.IGameController;
import com.sp.sdk.utils.AESEncryptor;
import com.sp.sdk.utils.CommonUtil;
import com.sp.sdk.utils.LogUtil;
import com.sp.sdk.utils.PermissionUtils;
import com.sp.sdk.utils.SensorManagerHelper;
import com.sp.sdk.utils.XDeviceManager;
import com.sp.sdk.utils.XResourceUtil;
import com.sp.sdk.view.FloatManager;
import com.ss.android.common.lib.EventUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okio.ByteString;

import org.json.JSONObject;

/**
 * One process-wide instance holds the session state that every flow reads. setChannelAPI must be
 * called before onCreate, because initChannel and every lifecycle forward use mIChannelAPI
 * directly.
 */
public class MainController implements IGameController {

    /**
     * Channel implementation that receives login, pay, logout, exit and lifecycle calls whenever
     * the channel path is chosen.
     */
    private IChannelAPI mIChannelAPI;
    private Activity mGameActivity;
    private ConfigParams mConfigParams;
    private LogoutCallback mLogoutListener;

    /**
     * Keeps the splash screen to one launch per process, even when a new game activity calls
     * onCreate on this long-lived singleton again.
     */
    private boolean isRunSplash = false;
    private MsgBroadcastReceiver mMsgBroadcastReceiver;
    /**
     * Orientation received in onCreate and kept so initChannel can hand it to MasterAPI.init,
     * including when initChannel is rerun from a permission callback.
     */
    private int mScreenOrientation = 0;
    /**
     * Receives the init result on the UI thread. It also receives a 404 when the user dismisses
     * the permission dialog.
     */
    private InitCallback mSPInitCallback;
    /**
     * Assigned only inside init, so the log call at the top of onCreate uses the previous value,
     * which is null on the very first call.
     */
    private String TAG;
    /**
     * Becomes true only in the channel's onCreate callback, whatever code that callback reports.
     * Until then, login and pay answer with status 404.
     */
    private boolean isInit = false;
    /**
     * A value of 0 sends every call to MasterAPI alone; any other value lets the login system
     * decide between channel and own flow. initChannel overwrites it from the game config key
     * SDK_CHANNEL.
     */
    private int SDK_CHANNEL = 1; //默认渠道接入
    /**
     * Kept so initChannel can pass it to the channel's onCreate when a permission grant reruns
     * initChannel after onCreate has returned.
     */
    private Bundle mSavedInstanceState;


    /**
     * Private so the holder class below creates the only instance.
     */
    private MainController() {

    }

    public void setChannelAPI(IChannelAPI mIChannelAPI) {
        this.mIChannelAPI = mIChannelAPI;
    }

    public static MainController getInstance() {
        return SPGameControllerHolder.INSTANCE;
    }

    /**
     * The JVM initialises this holder class once, on the first getInstance call, so every caller
     * receives the same object without explicit locking.
     */
    private static class SPGameControllerHolder {
        private static final MainController INSTANCE = new MainController();
    }

    /**
     * Stores the activity, callback and orientation before the checks, because the exception
     * messages below read the package name from mGameActivity.
     */
    private void init(Activity context, int screenOrientation, InitCallback initCallback) {

        this.mGameActivity = context;
        this.mSPInitCallback = initCallback;
        this.mScreenOrientation = screenOrientation;


        // Fails fast with a RuntimeException if MainSDK has no base config; nothing later in this
        // class could work without it.
        if (null == MainSDK.getSdkBaseConfig()) {
            throw new RuntimeException("包名:" + mGameActivity.getPackageName() + "--请检查MainSDK的init方法是否调用," +
                    "其次是检查文件'plugin_config.properties'是否在Assets目录下");
        }

        if (null == MainSDK.getGameConfig()) {
            throw new RuntimeException("包名:" + mGameActivity.getPackageName() + "--请检查MainSDK的init方法是否调用," +
                    "其次是检查文件'game_config.properties'是否在Assets目录下");
        }

        mConfigParams = new ConfigParams(MainSDK.getSdkBaseConfig());

        // Constant.TAG is also the tag for the WebSocket and purchase-report logs, which are
        // written outside this instance's own TAG field.
        Constant.TAG = mConfigParams.getString("DEBUG_TAG");
        TAG = mConfigParams.getString("DEBUG_TAG");

        Log.i(TAG, "start sp init...");
        initChannel();
    }

    /**
     * Each permission check returns early once a request has been issued.
     * onRequestPermissionsResult calls this method again from the top, so a storage grant rechecks
     * phone state first; request codes 107 and 102 must match the cases handled there.
     */
    private void initChannel() {
        Log.i(TAG, "start sp initChannel...");
        if (!PermissionUtils.cheackPermissionAndRequest(mGameActivity, Manifest.permission.READ_PHONE_STATE, 107)) {
            return;
        }
        final String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // From API 16 on, read access to external storage is requested alongside write access;
        // older versions ask for write only.
        final String[] storagePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE} : permission;
        if (!PermissionUtils.cheackMorePermissionAndRequest(mGameActivity, storagePermissions, 102)) {
            return;
        }

        // game_id and sp_channel go into the map given to MasterAPI.init; an absent key puts null
        // into that map.
        String game_id = (String) MainSDK.getGameConfig().get("game_id");
        String channel_src = (String) MainSDK.getGameConfig().get("sp_channel");
        String SDK_URL = mConfigParams.getString("SDK_URL");

        String WS_URL = (String) MainSDK.getGameConfig().get("WS_URL"); //websocket

        Map<String, String> map = new HashMap<>();
        map.put("game_id", game_id);
        // Integer.parseInt throws NumberFormatException when SDK_CHANNEL is missing or not a whole
        // number, so init stops here for such a config.
        SDK_CHANNEL = Integer.parseInt((String) MainSDK.getGameConfig().get("SDK_CHANNEL"));
        map.put("sp_channel", channel_src);

        // Both URLs are written to Constant before MasterAPI.init runs, and WebSocketSconnect
        // reads WS_URL from Constant later.
        Constant.BASE_URL = SDK_URL;
        Constant.WS_URL = WS_URL;
        // Compares only hosts: when SDK_URL points at a host other than the built-in default,
        // DB_NAME becomes that host string, so each server gets its own local database.
        if (!CommonUtil.getHost("http://i.sdk.example/").equals(CommonUtil.getHost(SDK_URL))) {
            //凡修改过url则需要重新生成db
            CommonUtil.DB_NAME = CommonUtil.getHost(SDK_URL);
        }

        // The key is read from the string resource named pupu_client_id. Later, AESEncryptor uses
        // it when account passwords are filled in after a channel login.
        ParamsGenerate.ENCRYPT_KEY = mGameActivity.getResources().getString(XResourceUtil.getStringId(mGameActivity, "pupu_client_id"));
        MasterAPI.getInstance().init(mGameActivity, map, mScreenOrientation, true);
        // The wrapped callback sets isInit before anything else, so it is set even when no game
        // callback exists. The game's callback is then posted to the UI thread, because the
        // channel may answer on another thread.
        mIChannelAPI.onCreate(mGameActivity, mSavedInstanceState, mConfigParams, new InitCallback() {
            @Override
            public void onResult(final int code, final String msg) {
                isInit = true;
                if (null != mSPInitCallback) {
                    mGameActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSPInitCallback.onResult(code, msg);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, int screenOrientation, InitCallback initCallback) {
        // Order matters: init must run before mConfigParams is read below, and the receiver is
        // registered last.
        Log.i(TAG, "start sp onCreate");
        mSavedInstanceState=savedInstanceState;
        init(activity, screenOrientation, initCallback);

        // Example: with SDK_SPLASH set to 1, the first onCreate starts SplashActivity with the
        // sp_splash_img name and the orientation; a later onCreate skips it because isRunSplash is
        // already true. A value of 0 never shows the splash.
        if (!isRunSplash && mConfigParams.getInt("SDK_SPLASH") != 0) {
            isRunSplash = true;
            Intent mIntent = new Intent();
            mIntent.setClass(mGameActivity, SplashActivity.class);
            mIntent.putExtra("splashImgName", "sp_splash_img");
            mIntent.putExtra("orientation", screenOrientation);
            mGameActivity.startActivity(mIntent);
        }
        // The receiver object is created once and reused. It is registered on each onCreate call
        // with the given activity and unregistered in onDestroy.
        if (mMsgBroadcastReceiver == null) {
            // 广播接收器
            mMsgBroadcastReceiver = new MsgBroadcastReceiver();
        }
        // 动态注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sp.msg");
        activity.registerReceiver(mMsgBroadcastReceiver, intentFilter);


    }


    @Override
    public void login(final LoginCallback callBack) {
        Log.i(TAG, "start sp doLogin...");
        // Refuses with status 404 until the channel's init callback has fired and MasterAPI holds
        // game params, for example when the game calls login before permissions are granted.
        if (!isInit || MasterAPI.getInstance().getGameParams() == null) {
            if (callBack != null) {
                LoginResult response = new LoginResult();
                response.setMsg("SDK未能正常初始化,请重启游戏");
                response.setStatus(404);
                callBack.onResult(response);
            }
            Log.i(TAG, "Login error: SDK未能初始化");
            return;
        }


        // A forced update applies only when a download URL is present and update_switch equals 1.
        // Then updataApk runs and login ends with status 404; an update_switch of 0 lets login
        // continue.
        int update_switch = MasterAPI.getInstance().getConfigInfo().getUpdate_switch();
        if (!TextUtils.isEmpty(MasterAPI.getInstance().getConfigInfo().getDownload_url()) && update_switch == 1) {//有版本更新而且能强制更新,强制提醒用户更新
            MasterAPI.getInstance().updataApk();
            if (null != callBack) {
                LoginResult result = new LoginResult();
                result.setMsg("游戏版本过低需要更新才能游玩");
                result.setStatus(404);
                callBack.onResult(result);
            }
            return;
        }


        // With SDK_CHANNEL at 0, the channel API is never asked to log in.
        if (SDK_CHANNEL == 0) {//原包接入
            ppLogin(callBack);
        } else {  //渠道接入
            // Wraps the channel's result. The username is stored for every status, but the
            // scrolling notice starts only on status 1. All UI-thread work, including saving the
            // account, happens only when the game passed a callback.
            LoginCallback channelLoginCallback = new LoginCallback() {
                @Override
                public void onResult(final LoginResult response) {

                    MasterAPI.getInstance().setUsername(response.getUsername());
                    if(response.getStatus()==1){
                        MasterAPI.getInstance().startScrollText(); //开启滚动公告弹框
                    }
                    if (callBack != null) {

                        mGameActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The game id from MasterAPI's params must parse as an int;
                                // otherwise this runnable throws on the UI thread.
                                int gameId = Integer.parseInt(MasterAPI.getInstance().getGameParams().getGameId());
                                // Status 8 switches the login system and hands over to the own
                                // login. Before that, every stored account of this game without a
                                // password gets one, so the own login can use those accounts.
                                if (response.getStatus() == 8) { //渠道登录的异常状态码,转到sp登录
                                    MasterAPI.getInstance().updateLoginSys();
                                    List<Account> accountList = CommonUtil.getGameAllAccount(gameId);
                                    // Only accounts with an empty password are changed. Each such
                                    // account gets the AES result of the encrypt key, the fixed
                                    // 16-character string and the device IMEI; accounts that
                                    // already have a password keep it.
                                    for (Account account : accountList) {
                                        if (TextUtils.isEmpty(account.getPassword()))
                                            account.setPassword(AESEncryptor.encrypt(ParamsGenerate.ENCRYPT_KEY, "1234567890123456", XDeviceManager.getInstance().getImei(mGameActivity)));
                                    }
                                    CommonUtil.getDaoSession().getAccountDao().insertOrReplaceInTx(accountList);
                                    ppLogin(callBack);
                                } else {
                                    // The game receives a fresh LoginResult with the channel's
                                    // fields copied into it, not the channel's own object.
                                    LoginResult result = new LoginResult();
                                    result.setUsername(response.getUsername());
                                    result.setSession_id(response.getSession_id());
                                    result.setToken(response.getToken());
                                    result.setMoney(response.getMoney());
                                    result.setTimestamp(response.getTimestamp());
                                    result.setMsg(response.getMsg());
                                    result.setStatus(response.getStatus());
                                    callBack.onResult(result);
                                }
                                // After a successful channel login, an account already known
                                // locally keeps its stored password, while a new username is saved
                                // with the IMEI-derived password.
                                if (response.getStatus() == 1) { //渠道登录成功，保存登陆账号到本地
                                Account account = CommonUtil.getLoginAccount(response.getUsername());
                                if (null == account) {
                                    String mPassword = AESEncryptor.encrypt(ParamsGenerate.ENCRYPT_KEY, "1234567890123456", XDeviceManager.getInstance().getImei(mGameActivity));
                                    CommonUtil.saveLoginAccount(mGameActivity, response.getUsername(), mPassword, gameId);
                                } else {
                                    CommonUtil.saveLoginAccount(mGameActivity, response.getUsername(), account.getPassword(), gameId);
                                }
                                }
                            }

                        });
                    }

                }
            };

            // Values 1 and 2 both use the own login, while 0 and any other value go through the
            // channel.
            switch (MasterAPI.getInstance().getLoginSys()) { //根据登录系统选择登录方式
                case 0:
                    mIChannelAPI.login(channelLoginCallback);
                    break;
                case 1:
                    ppLogin(callBack);
                    break;
                case 2:
                    ppLogin(callBack);
                    break;
                default:
                    mIChannelAPI.login(channelLoginCallback);
                    break;

            }
        }

    }

    /**
     * sp登录
     */
    private void ppLogin(final LoginCallback callBack) {

        // The CP name has to be set on MasterAPI before MasterAPI.login is called.
        MasterAPI.getInstance().setCpParams(new CPParams(mConfigParams.getString("CP_NAME")));
        MasterAPI.getInstance().login(mGameActivity, new SPCallback<LoginResult>() {
            @Override
            public void onSuccess(int status, LoginResult loginResult) {
                // Username and scrolling notice are set before the null check on the callback. The
                // float view and the WebSocket, however, start only when the game passed a
                // callback.
                MasterAPI.getInstance().setUsername(loginResult.getUsername());
                MasterAPI.getInstance().startScrollText(); //开启滚动公告弹框
                if (null != callBack) {
                    LoginResult response = new LoginResult();
                    // The game always receives status 1 and money 0.0 here, with the session
                    // fields copied from MasterAPI's result.
                    response.setStatus(1);
                    response.setMsg("登陆成功");
                    response.setMoney(0.0);
                    response.setSession_id(loginResult.getSession_id());
                    response.setTimestamp(loginResult.getTimestamp());
                    response.setToken(loginResult.getToken());
                    response.setUsername(loginResult.getUsername());
                    response.setIs_real_auth(loginResult.isIs_real_auth());
                    callBack.onResult(response);
                    // Runs after the game callback has returned. The shake listener recreates the
                    // float view only while MasterAPI still holds a non-empty username, so shaking
                    // the device after the username is cleared does nothing.
                    mGameActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatManager.getInstance(mGameActivity).createView();
                            SensorManagerHelper sensorManagerHelper = new SensorManagerHelper(mGameActivity);
                            sensorManagerHelper.setOnShakeListener(new SensorManagerHelper.OnShakeListener() {
                                @Override
                                public void onShake() {
                                    if (!TextUtils.isEmpty(MasterAPI.getInstance().getUsername())) {
                                        FloatManager.getInstance(mGameActivity).createView();
                                    }
                                }
                            });
                        }
                    });

                    // Connects only when WS_URL is non-empty and starts with "ws:". An empty
                    // WS_URL or any other prefix skips the connection.
                    if (!TextUtils.isEmpty(Constant.WS_URL) && Constant.WS_URL.startsWith("ws:")) {
                        WebSocketSconnect(loginResult.getSession_id());
                    }
                }
            }


            @Override
            public void onFailure(int status) {
                // Status 8 switches the login system, removes the float view and retries through
                // the channel. The result goes through the same status-8, copy and save steps as
                // channelLoginCallback in login, but the scrolling notice is not started.
                if (status == 8) { //走渠道登录
                    MasterAPI.getInstance().updateLoginSys();
                    FloatManager.getInstance(mGameActivity).removeView();
                    mIChannelAPI.login(new LoginCallback() {
                        @Override
                        public void onResult(final LoginResult response) {
                            MasterAPI.getInstance().setUsername(response.getUsername());
                            if (callBack != null) {
                                mGameActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        int gameId = Integer.parseInt(MasterAPI.getInstance().getGameParams().getGameId());
                                        if (response.getStatus() == 8) { //渠道登录的异常状态码,转到sp登录
                                            MasterAPI.getInstance().updateLoginSys();
                                            List<Account> accountList = CommonUtil.getGameAllAccount(gameId);
                                            for (Account account : accountList) {
                                                if (TextUtils.isEmpty(account.getPassword()))
                                                    account.setPassword(AESEncryptor.encrypt(ParamsGenerate.ENCRYPT_KEY, "1234567890123456", XDeviceManager.getInstance().getImei(mGameActivity)));
                                            }
                                            CommonUtil.getDaoSession().getAccountDao().insertOrReplaceInTx(accountList);
                                            ppLogin(callBack);
                                        } else {
                                            LoginResult result = new LoginResult();
                                            result.setUsername(response.getUsername());
                                            result.setSession_id(response.getSession_id());
                                            result.setToken(response.getToken());
                                            result.setMoney(response.getMoney());
                                            result.setTimestamp(response.getTimestamp());
                                            result.setMsg(response.getMsg());
                                            result.setStatus(response.getStatus());
                                            callBack.onResult(result);
                                        }
                                        if (response.getStatus() == 1) { //渠道登录成功，保存登陆账号到本地
                                            Account account = CommonUtil.getLoginAccount(response.getUsername());
                                            if (null == account) {
                                                String mPassword = AESEncryptor.encrypt(ParamsGenerate.ENCRYPT_KEY, "1234567890123456", XDeviceManager.getInstance().getImei(mGameActivity));
                                                CommonUtil.saveLoginAccount(mGameActivity, response.getUsername(), mPassword, gameId);
                                            } else {
                                                CommonUtil.saveLoginAccount(mGameActivity, response.getUsername(), account.getPassword(), gameId);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else if (null != callBack) { //其他异常状态码直接返回
                    // Every other status becomes 404: status 202 reports that the user cancelled,
                    // and any other value reports a failed login.
                    LoginResult response = new LoginResult();
                    response.setStatus(404);
                    response.setMsg(status==202?"用户取消登陆":"登陆失败--SDK未初始化");
                    callBack.onResult(response);
                }

            }

            // Left empty, so nothing reaches the game when the login starts.
            @Override
            public void onStartLogin(int status, String message) {

            }

        });
    }


    /**
     * webSocket链接主方法
     */
    public void WebSocketSconnect(String mSession_id) {
        // Only text frames are acted on; open, binary, closing and closed events just call the
        // base listener.
        WsStatusListener mWsStatusListener = new WsStatusListener() {
            @Override
            public void onOpen(Response response) {
                super.onOpen(response);
            }

            @Override
            public void onMessage(String text) {
                super.onMessage(text);
                Log.e("SPSDK", text);
                try {
                    // The opt getters fill in defaults for missing keys: status 0, an empty
                    // order_id and send false. A message without a status field therefore counts
                    // as a success.
                    JSONObject jsonObject = new JSONObject(text);
                    int ad_status = jsonObject.optInt("status");//0:成功 其他值：失败
                    String orderId = jsonObject.optString("order_id");
                    boolean send = jsonObject.optBoolean("send");//true 需要通知 false不需要通知
                    // The broadcast carries the raw JSON text, but only when an order id is
                    // present and send is true; other messages are logged and dropped.
                    if (!TextUtils.isEmpty(orderId) && send) {
                        Intent intent = new Intent();
                        intent.setAction("com.sp.ad");//广播的action
                        intent.putExtra("ad_type", "ad_purchase");
                        intent.putExtra("ad_params", text);
                        mGameActivity.sendBroadcast(intent);
                        // Applies only when MainSDK.getJrttType() returns 1 and the status is 0.
                        // The amount is cut to an int, so 6.5 is reported as 6 and 0.5 is not
                        // reported. A bad amount is caught here, after the broadcast has already
                        // gone out.
                        if (MainSDK.getJrttType() == 1) {
                            try {
                                if (ad_status == 0) {
                                    double amount = Double.parseDouble(jsonObject.optString("amount"));
                                    LogUtil.e(Constant.TAG, "数据上报: " + amount);
                                    if (amount >= 1) { //头条上报逻辑  大于等于1才会上报
                                        LogUtil.e(Constant.TAG, "数据已上报:");
                                        EventUtils.setPurchase("", "", "", 0, "", "", true, (int) amount);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(ByteString bytes) {
                super.onMessage(bytes);
            }

            @Override
            public void onClosing(int code, String reason) {
                super.onClosing(code, reason);
            }

            @Override
            public void onClosed(int code, String reason) {
                super.onClosed(code, reason);
            }

            @Override
            public void onFailure(Throwable t, Response response) {
                super.onFailure(t, response);
                // The response may be absent on a failure, so the logged value can read as null.
                Log.i(Constant.TAG, "连接报错" + response);
            }
        };

        // The parameters are appended straight onto WS_URL, so the configured value must already
        // end in a separator. For example, a WS_URL ending in "?" with session abc gives
        // "...?session_id=abc&order_id=".
        String url = Constant.WS_URL + "session_id=" + mSession_id + "&order_id=";
        OkHttp.getInstance(mGameActivity).wbsSconnect(mGameActivity, url, mWsStatusListener);

    }

    @Override
    public void logout() {
        // MasterAPI.logout runs on every path. The channel logs out only when SDK_CHANNEL is
        // non-zero and the login system is 0, and the stored listener is called afterwards in
        // every case.
        Log.i(TAG, "start sp doLogout...");

        if (SDK_CHANNEL == 0) {
            MasterAPI.getInstance().logout();
        } else {
            if (MasterAPI.getInstance().getLoginSys() == 0) {
                MasterAPI.getInstance().logout();
                mIChannelAPI.logout();
            } else {
                MasterAPI.getInstance().logout();
            }
        }

        if (mLogoutListener != null) {
            mLogoutListener.onResult();
        }


    }

    /**
     * The same listener is also given to the channel, so a logout started from the channel side
     * can reach the game.
     */
    @Override
    public void setLogoutListener(LogoutCallback logoutListener) {
        this.mLogoutListener = logoutListener;
        mIChannelAPI.setLogoutListener(logoutListener);
    }

    public LogoutCallback getLogoutListener() {

        return mLogoutListener;
    }


    @Override
    public void pay(String productId, String productName, String productDesc, String money, final PayCallback callBack) {
        Log.i(TAG, "start sp doPay...");

        // Same initialisation guard as login, answering with a PayOrder of status 404.
        if (!isInit || MasterAPI.getInstance().getGameParams() == null) {
            if (callBack != null) {
                PayOrder payOrder = new PayOrder();
                payOrder.setMsg("SDK未能正常初始化,请重启游戏");
                payOrder.setStatus(404);
                callBack.onResult(payOrder);
            }
            Log.i(TAG, "Pay error: SDK未能初始化");
            return;
        }


        // On the own path, thirdPay is started and status 7 is returned as soon as it comes back.
        // Status 7 does not carry the payment's outcome.
        if (SDK_CHANNEL == 0) { //原包接入支付
            MasterAPI.getInstance().thirdPay(productId, money, productName);
            //做兼容
            PayOrder response = new PayOrder();
            response.setStatus(7);
            if (callBack != null) {
                callBack.onResult(response);
            }

        } else {
            if (MasterAPI.getInstance().getLoginSys() == 0) {
                // Channel payment is used only while the login system is 0; the channel's result
                // is copied into a new PayOrder and delivered on the UI thread.
                mIChannelAPI.pay(productId, productName, productDesc, money, new PayCallback() {
                    @Override
                    public void onResult(final PayOrder response) {
                        if (callBack != null) {
                            mGameActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    PayOrder payOrder = new PayOrder();
                                    payOrder.setMoney(response.getMoney());
                                    payOrder.setExtendInfo(response.getExtendInfo());
                                    payOrder.setAccount(response.getAccount());
                                    payOrder.setAccountname(response.getAccountname());
                                    payOrder.setOrderid(response.getOrderid());
                                    payOrder.setProcessing(response.isProcessing());
                                    payOrder.setProductid(response.getProductid());
                                    payOrder.setProductname(response.getProductname());
                                    payOrder.setProductdesc(response.getProductdesc());
                                    payOrder.setStatus(response.getStatus());
                                    payOrder.setMsg(response.getMsg());
                                    callBack.onResult(payOrder);
                                }
                            });
                        }
                    }
                });
            } else {
                // Any login system other than 0 uses thirdPay with the same immediate status 7 as
                // the own path.
                MasterAPI.getInstance().thirdPay(productId, money, productName);
                //做兼容
                PayOrder response = new PayOrder();
                response.setStatus(7);
                if (callBack != null) {
                    callBack.onResult(response);
                }
            }

        }


    }

    @Override
    public void setGameData(GameData gameData, int dataType) {
        Log.i(TAG, "start sp set gameData...");

        // Changes the caller's GameData in place, setting its data type and the game_name from the
        // base config, before MasterAPI and, on the channel path, the channel receive that same
        // object.
        gameData.setDataType(dataType);
        gameData.setGameName(mConfigParams.getString("game_name"));
        MasterAPI.getInstance().setGameData(gameData);
        if (SDK_CHANNEL != 0) {
            mIChannelAPI.setGameData(gameData);
        }
    }

    @Override
    public void validUser(String name, int type) { //角色创建时实名验证
        // Both certification calls are passed straight to MasterAPI, whatever the channel setting.
        MasterAPI.getInstance().validUser(name, type);
    }

    @Override
    public void showCertification(CertificationCallback callback) { //实名验证需要跳转弹出窗口
        MasterAPI.getInstance().showCertification(callback);
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "start sp onActivityResult");

        // The channel sees the result before MasterAPI does.
        mIChannelAPI.onActivityResult(activity, requestCode, resultCode, data);
        MasterAPI.getInstance().onActivityResult(activity, requestCode, resultCode, data);

    }


    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        Log.i(TAG, "start sp onRequestPermissionsResult");
        // The channel receives every permission result first, including codes this class does not
        // handle.
        mIChannelAPI.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

        switch (requestCode) {
            // A grant reruns initChannel, which moves on to the next missing permission or
            // finishes init. A denial, or an empty grantResults from a cancelled request, opens
            // the explanation dialog.
            case 107: { //获取手机状态码回调
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initChannel();
                else
                    permission("需要获取手机状态用于提供更优质的游戏服务", "无法初始化SDK,请在设置里启用读取手机权限");
                break;
            }
            case 102: { //获取外部存储码回调
                // Only grantResults[0] is checked, so when both storage permissions were
                // requested, the write permission alone decides this case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initChannel();
                else
                    permission("需要获取手机存储权限用于账号保存和新版本下载等功能", "无法自动登陆,若要自动登陆请在设置中开启读写权限");
                break;
            }

        }
    }

    /**
     * Builds a blocking dialog that explains why a permission is needed. Confirming reruns
     * initChannel, which asks for the permission again; the other buttons end init with code 404.
     */
    private void permission(String title, final String msg) {
        final MainDialog dialog = new MainDialog(mGameActivity);
        dialog.setCancelIsGone(true);
        dialog.setOhterIsGone(true);
        dialog.setTitleText("权限申请");
        dialog.setTipText(title);
        dialog.setCancelText("否");
        dialog.setOtherText("否");
        dialog.setConfimText("授权");
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 除搜索键外的按键均被拦截
                return keyCode != KeyEvent.KEYCODE_SEARCH;
            }
        });

        // With touches outside ignored and most keys swallowed by the listener above, the user has
        // to choose one of the dialog's buttons.
        dialog.setCanceledOnTouchOutside(false);

        // Passes the caller's message to the init callback, so the text depends on which
        // permission was refused.
        dialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mSPInitCallback != null)
                    mSPInitCallback.onResult(404, msg);
            }
        });
        // Unlike the cancel button, this one always reports the phone-state message, even for a
        // storage refusal.
        dialog.setOnOhterListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mSPInitCallback != null)
                    mSPInitCallback.onResult(404, "无法初始化SDK,请在设置里启用读取手机权限");
            }
        });
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                initChannel();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onStart(Activity activity) {
        Log.i(TAG, "start sp onStart");

        // Lifecycle events go to the channel before MasterAPI; onNewIntent and onBackPressed below
        // go to the channel only.
        mIChannelAPI.onStart(activity);
        MasterAPI.getInstance().onStart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        Log.i(TAG, "start sp onResume");

        mIChannelAPI.onResume(activity);
        MasterAPI.getInstance().onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        Log.i(TAG, "start sp onPause");

        mIChannelAPI.onPause(activity);
        MasterAPI.getInstance().onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Log.i(TAG, "start sp onStop");

        mIChannelAPI.onStop(activity);
        MasterAPI.getInstance().onStop(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        Log.i(TAG, "start sp onRestart");

        mIChannelAPI.onRestart(activity);
        MasterAPI.getInstance().onRestart(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "start sp onNewIntent");

        mIChannelAPI.onNewIntent(activity, intent);
    }

    @Override
    public void onBackPressed(Activity activity) {
        Log.i(TAG, "start sp onBackPressed");

        mIChannelAPI.onBackPressed(activity);
    }


    @Override
    public void onDestroy(Activity activity) {
        Log.i(TAG, "start sp onDestroy");

        mIChannelAPI.onDestroy(activity);
        MasterAPI.getInstance().onDestroy(activity);
        // The receiver field stays set after unregistering, so the next onCreate registers the
        // same object again with its new activity.
        if (null != mMsgBroadcastReceiver) {
            activity.unregisterReceiver(mMsgBroadcastReceiver);
        }

    }

    @Override
    public void exit(final ExitListener exitListener) {
        Log.i(TAG, "start sp exit...");

        // Mirrors logout: the channel handles exit only when SDK_CHANNEL is non-zero and the login
        // system is 0, and its result reaches the game through a wrapper that checks for a null
        // listener.
        if (SDK_CHANNEL == 0) {
            MasterAPI.getInstance().exit(exitListener);
        } else {
            if (MasterAPI.getInstance().getLoginSys() == 0) {
                mIChannelAPI.exit(new ExitListener() {
                    @Override
                    public void onExit(int code, String msg) {
                        if (exitListener != null) {
                            exitListener.onExit(code, msg);
                        }
                    }
                });
            } else {
                MasterAPI.getInstance().exit(exitListener);
            }
        }


    }

}
