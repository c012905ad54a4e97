/*
 * Process-wide singleton holding the SDK's state for the current activity. init records the game
 * params and the login system saved on disk, then has GameSdkLogic activate the device and load
 * config. Login, pay, role reporting and exit either call GameSdkLogic or open SPWebviewActivity
 * pages whose closing comes back through onActivityResult by requestCode. Most lifecycle methods
 * only refresh mActivity, so later dialogs, toasts and server calls use the latest activity.
 */
package com.sp.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.activity.SPWebviewActivity;
import com.sp.sdk.core.callback.CertificationCallback;
import com.sp.sdk.core.callback.ExitListener;
import com.sp.sdk.core.callback.LoginCallback;
import com.sp.sdk.core.callback.PayCallback;
import com.sp.sdk.core.callback.SPCallback;
import com.sp.sdk.entity.CPParams;
import com.sp.sdk.entity.ConfigInfo;
import com.sp.sdk.entity.GameData;
import com.sp.sdk.entity.LoginResult;
import com.sp.sdk.entity.PayOrder;
import com.sp.sdk.logic.GameSdkLogic;
import com.sp.sdk.utils.CommonUtil;
import com.sp.sdk.utils.FileManagerUtils;
import com.sp.sdk.utils.ToastUtils;
import com.sp.sdk.utils.XCommUtil;
import com.sp.sdk.utils.XPreferenceUtil;
import com.sp.sdk.view.AccSecurityDialog;
import com.sp.sdk.view.FloatManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK自身的功能: 把游戏的调用交给GameSdkLogic(服务端), 管理登录系统、登录页、支付页、退出框、滚动公告
 */
public class MasterAPI {
    /**
     * SDK网页的类型, 也是打开它时的requestCode(支付页类型1见GameSdkLogic.openPayPage)
     */
    private static final int PAGE_PAY = 1;
    /**
     * Login page requestCode; onActivityResult reports 202 for it while a login is still pending.
     */
    private static final int PAGE_LOGIN = 2;

    /**
     * Login page URL, never assigned in this class; null or empty makes login report 8.
     */
    public String gameurl;
    public int mIsIdcardVerify;
    public int buoy;
    public int nativeStatus;
    public int obtainedStatus;
    /**
     * Kept across init calls when no saved file exists, since the singleton is never recreated.
     */
    public int mLoginSys;

    private Activity mActivity;
    private GameSdkLogic mGameSdkLogic;
    private GameParams mGameParams;
    private boolean mSupportH5;
    /**
     * Starts non-null so its getters can be called before setConfigInfo.
     */
    private ConfigInfo mConfigInfo = new ConfigInfo();
    private String mUsername;
    private CPParams mCpParams;
    private PayOrder mPayOrder;
    /**
     * Starts empty so reqPayOrder can run before any setGameData.
     */
    private GameData mGameData = new GameData();
    private SPCallback<LoginResult> mLoginCallback;

    public interface PaySysResult {
        void onResult(int code);
    }

    /**
     * 游戏参数(game_id, sp_channel)
     */
    public static class GameParams {
        /**
         * Holds the map passed to init by reference.
         */
        private final Map<String, String> params;

        GameParams(Map<String, String> params) {
            this.params = params;
        }

        public String getGameId() {
            return params.get("game_id");
        }

        public String getChannel() {
            return params.get("sp_channel");
        }
    }

    private MasterAPI() {
    }

    public static MasterAPI getInstance() {
        // Holder class: the instance is created on the first getInstance through class
        // initialization, which the JVM performs once even with several threads.
        return MasterAPIHolder.INSTANCE;
    }

    private static class MasterAPIHolder {
        private static final MasterAPI INSTANCE = new MasterAPI();
    }

    /**
     * 初始化(UI线程): 游戏参数, 本地保存的登录系统, 激活设备, 读取服务端配置
     */
    public void init(Activity activity, Map<String, String> params, int screenOrientation, boolean supportH5) {
        mActivity = activity;
        // GameParams must be set before getLoginSysPath, which builds the file name from game_id.
        mGameParams = new GameParams(params);
        mSupportH5 = supportH5;
        CommonUtil.init(activity);
        mGameSdkLogic = new GameSdkLogic();
        String path = getLoginSysPath();
        if (FileManagerUtils.exists(path)) {
            try {
                // A file without "status" gives 0; a missing file or bad JSON leaves mLoginSys
                // unchanged.
                mLoginSys = new JSONObject(FileManagerUtils.readFile(path)).optInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Activation and config loading start last, once the activity, params and login system are
        // in place.
        mGameSdkLogic.activate(activity);
        mGameSdkLogic.loadConfig(activity);
    }

    private String getLoginSysPath() {
        // For example game_id 100 gives BASE_FILE_PATH + "/sp_100_login_sys.json".
        return FileManagerUtils.BASE_FILE_PATH + "/sp_" + mGameParams.getGameId() + "_login_sys.json";
    }

    public GameParams getGameParams() {
        return mGameParams;
    }

    public ConfigInfo getConfigInfo() {
        return mConfigInfo;
    }

    public void setConfigInfo(ConfigInfo configInfo) {
        mConfigInfo = configInfo;
    }

    public boolean isSupportH5() {
        return mSupportH5;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setCpParams(CPParams cpParams) {
        mCpParams = cpParams;
    }

    public PayOrder getPayOrder() {
        return mPayOrder;
    }

    public void setPayOrder(PayOrder payOrder) {
        mPayOrder = payOrder;
    }

    /**
     * @return 0 渠道登录, 1/2 SDK登录
     */
    public int getLoginSys() {
        return mLoginSys;
    }

    /**
     * 切换渠道登录/SDK登录, 并保存到本地
     */
    public void updateLoginSys() {
        // 0 becomes 1 and any nonzero value, 1 or 2, becomes 0; status and game_id are written so
        // init can restore it.
        mLoginSys = mLoginSys == 0 ? 1 : 0;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", mLoginSys);
            jsonObject.put("game_id", mGameParams.getGameId());
            FileManagerUtils.writeFile(getLoginSysPath(), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 服务端验证渠道登录
     */
    public void verificationLogin(CPParams cpParams, LoginCallback callback) {
        // The channel comes from the sp_channel game parameter.
        mGameSdkLogic.login(mActivity, cpParams, mGameParams.getChannel(), callback);
    }

    /**
     * SDK登录: 打开服务端配置的登录页; 未配置登录页时回调8(转渠道登录)
     */
    public void login(Activity activity, final SPCallback<LoginResult> callback) {
        mActivity = activity;
        // The wrapper clears mLoginCallback before passing success or failure on, so
        // getLoginCallback going null marks the end of the login; onStartLogin passes through and
        // keeps it.
        mLoginCallback = new SPCallback<LoginResult>() {
            @Override
            public void onSuccess(int status, LoginResult data) {
                mLoginCallback = null;
                callback.onSuccess(status, data);
            }

            @Override
            public void onFailure(int status) {
                mLoginCallback = null;
                callback.onFailure(status);
            }

            @Override
            public void onStartLogin(int status, String message) {
                callback.onStartLogin(status, message);
            }
        };
        // A null or empty gameurl fails at once with 8, which also clears mLoginCallback, and no
        // page is opened.
        if (TextUtils.isEmpty(gameurl)) {
            mLoginCallback.onFailure(8);
        } else {
            XCommUtil.startWebViewActivity(activity, gameurl, null, "login", PAGE_LOGIN, SPWebviewActivity.class);
        }
    }

    /**
     * 登录页登录中时的回调, 登录结束后为null
     */
    public SPCallback<LoginResult> getLoginCallback() {
        return mLoginCallback;
    }

    public void logout() {
        // Clears the username and saved sessionId and removes the floating view; mLoginSys and any
        // pending login callback are left as they are.
        mUsername = null;
        XPreferenceUtil.savePreference(mActivity, "sessionId", "");
        FloatManager.getInstance(mActivity).removeView();
    }

    /**
     * 渠道支付: 向服务端下单, 带上最近一次上报的角色和区服
     */
    public void reqPayOrder(String productId, String productName, String productDesc, String money, CPParams cpParams, PayCallback callback) {
        // Role id and server id come from the last setGameData, and the username from setUsername.
        mGameSdkLogic.requestPayOrder(mActivity, money, mGameData.getRoleId(), productId, productName, cpParams,
                cpParams.getCpName(), null, mUsername, mGameData.getServerid(), callback);
    }

    /**
     * SDK支付: 支付通道开通时打开支付页
     */
    public void thirdPay(final String productId, final String money, final String productName) {
        mGameSdkLogic.checkPaySystem(mActivity, new PaySysResult() {
            @Override
            public void onResult(int code) {
                // The callback reads mActivity when it fires, so the page opens on the latest
                // activity; any code other than 1 shows a toast.
                if (code == 1) {
                    mGameSdkLogic.openPayPage(mActivity, mGameData, mUsername, money, productName, productId);
                } else {
                    ToastUtils.toastShort(mActivity, "支付暂未开放");
                }
            }
        });
    }

    public void setGameData(GameData gameData) {
        // Stored before reporting so later pay orders use this role.
        mGameData = gameData;
        mGameSdkLogic.reportEnterGame(mActivity, gameData, mUsername);
    }

    public void validUser(String name, int type) {
        mGameSdkLogic.reportValidUser(mActivity, name, type);
    }

    /**
     * 实名认证框, 结果: 1 认证成功, 404 失败
     */
    public void showCertification(CertificationCallback callback) {
        AccSecurityDialog dialog = new AccSecurityDialog(mActivity);
        dialog.setCertificationCallback(callback);
        dialog.show();
    }

    public void updataApk() {
        mGameSdkLogic.checkUpdate(mActivity, 0, mConfigInfo.getDownload_url());
    }

    /**
     * 滚动公告: 服务端配置的notice在游戏界面顶部滚动显示15秒
     */
    public void startScrollText() {
        // Read once before posting; null or empty skips the whole notice.
        final String notice = mConfigInfo.getNotice();
        if (TextUtils.isEmpty(notice)) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
                final TextView textView = new TextView(mActivity);
                textView.setText(notice);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // -1 repeats the marquee forever, and the view must be selected for it to scroll.
                textView.setMarqueeRepeatLimit(-1);
                textView.setSelected(true);
                textView.setTextColor(Color.WHITE);
                // ARGB with alpha 0x99 over black, so the notice is translucent.
                textView.setBackgroundColor(0x99000000);
                decorView.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                // The view removes itself from the decor view after 15000 ms.
                textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        decorView.removeView(textView);
                    }
                }, 15000);
            }
        });
    }

    /**
     * SDK的退出框: 1 退出游戏, 404 取消退出
     */
    public void exit(final ExitListener exitListener) {
        final MainDialog dialog = new MainDialog(mActivity);
        dialog.setTitleText("退出游戏");
        dialog.setTipText("确定要退出游戏吗?");
        // With cancelGone true and otherGone false, MainDialog shows otherText and otherListener
        // on its left button.
        dialog.setCancelIsGone(true);
        dialog.setOtherText("取消");
        dialog.setConfimText("退出");
        dialog.setOnOhterListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                exitListener.onExit(404, "取消退出");
            }
        });
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                exitListener.onExit(1, "退出游戏");
            }
        });
        // No cancel listener is set, so dismissing by back key or outside touch does not call
        // exitListener.
        dialog.show();
    }

    /**
     * 支付页关闭时上报支付结果; 登录页未登录就关闭时回调202(用户取消)
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mActivity = activity;
        // The pay page result is reported whatever resultCode is.
        if (requestCode == PAGE_PAY) {
            mGameSdkLogic.reportPayResult(activity);
        } else if (requestCode == PAGE_LOGIN && mLoginCallback != null) {
            // Reported only while the login is still pending; 202 goes through the wrapper and
            // clears it, and after a finished login the callback is null and nothing is sent.
            mLoginCallback.onFailure(202);
        }
    }

    /**
     * These hooks only refresh mActivity so later dialogs, toasts and server calls use the current
     * activity.
     */
    public void onStart(Activity activity) {
        mActivity = activity;
    }

    public void onResume(Activity activity) {
        mActivity = activity;
    }

    public void onPause(Activity activity) {
        mActivity = activity;
    }

    public void onStop(Activity activity) {
        mActivity = activity;
    }

    public void onRestart(Activity activity) {
        mActivity = activity;
    }

    public void onDestroy(Activity activity) {
        // mActivity is not cleared here; the floating view is removed from the given activity.
        FloatManager.getInstance(activity).removeView();
    }
}
