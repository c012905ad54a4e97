/*
 * Maps the shell's IChannelAPI calls onto UCGameSdk. onCreate registers an event receiver and
 * starts SDK init; login, logout, pay and exit then start SDK actions whose outcomes come back
 * later as events on that receiver. Each public method stores its callback in a field, and the
 * receiver's handlers read those fields, so an event reaches only the callback from the most
 * recent matching call. A login event is verified through MasterAPI, and the accountId taken from
 * that answer is carried into later pay orders, so pay needs an earlier verified login. Every
 * lifecycle hook refreshes mGameActivity, so later SDK calls use the activity the shell last
 * reported.
 */
package com.sp.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.core.MainSDK;
import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.core.callback.ExitListener;
import com.sp.sdk.core.callback.InitCallback;
import com.sp.sdk.core.callback.LoginCallback;
import com.sp.sdk.core.callback.LogoutCallback;
import com.sp.sdk.core.callback.PayCallback;
import com.sp.sdk.entity.CPParams;
import com.sp.sdk.entity.ConfigParams;
import com.sp.sdk.entity.GameData;
import com.sp.sdk.entity.LoginResult;
import com.sp.sdk.entity.PayOrder;
import com.sp.sdk.master.IChannelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SPChannelAPI implements IChannelAPI {
    /**
     * Activity 以 FLAG_ACTIVITY_BROUGHT_TO_FRONT 重复创建时为 true
     */
    private boolean mRepeatCreate;
    /**
     * Activity passed to every SDK call and used by the exit dialog; reassigned by onCreate and by
     * every lifecycle hook.
     */
    private Activity mGameActivity;


    /**
     * Read from the "appid" game config in onCreate; sent as a string with login verification and
     * pay orders, and parsed to an int for the SDK's game parameters.
     */
    private String gameId;
    private ConfigParams mConfigParams;
    private GameData mXGameData;
    private InitCallback mChInitCallback;
    /**
     * Filled from the verification answer after a login event; optString gives an empty string
     * when the key is absent, and the field stays null until the first verification, in which case
     * pay sends null.
     */
    private String accountId;

    @Override
    public void onCreate(final Activity activity, Bundle savedInstanceState, ConfigParams configParams,
                         InitCallback callback) {
        mGameActivity = activity;
        mConfigParams = configParams;
        mChInitCallback = callback;
        // The receiver is created and registered before initSdk below, so the init result events
        // already have a listener when they are delivered.
        ucGameSdk = UCGameSdk.defaultSdk();
        sdkEventReceiver = new SDKEventReceiver() {

            // Each handler is bound to an SDK event id by @Subscribe and reports through the
            // callback fields that the public methods set.
            @Subscribe(event = 1)
            private void onInitSucc() {
                // Init reports 1 on success and 404 on failure to the InitCallback given to
                // onCreate; the SDK's failure message is not passed on.
                mChInitCallback.onResult(1, "初始化成功");
            }

            @Subscribe(event = 2)
            private void onInitFailed(String msg) {
                mChInitCallback.onResult(404, "初始化失败");
            }


            @Subscribe(event = 4)
            private void onLoginSucc(String accessToken) {
                // The SDK access token goes to MasterAPI as "sid" together with gameId for server
                // verification, so the game hears of a login only after that answer returns.
                CPParams c = new CPParams((String) MainSDK.getGameConfig().get("CP_NAME"));
                c.put("sid", accessToken);
                c.put("gameId", gameId);//游戏id
                MasterAPI.getInstance().verificationLogin(c, new LoginCallback() {
                    @Override
                    public void onResult(LoginResult loginResult) {
                        JSONObject object = null;
                        try {
                            // Any exception while parsing the result string, a null string
                            // included, turns the result into status 404 with the exception
                            // message, and accountId keeps whatever value it held before.
                            object = new JSONObject(loginResult.getResultStr());
                            accountId = object.optString("accountId");
                        } catch (Exception e) {
                            e.printStackTrace();
                            loginResult.setStatus(404);
                            loginResult.setMsg(e.getMessage());
                        }
                        // mChLoginCallback is null until login() has been called, so a login event
                        // before then is dropped.
                        if (mChLoginCallback != null) {
                            //回调登录信息
                            mChLoginCallback.onResult(loginResult);
                        }
                    }
                });
            }

            @Subscribe(event = 5)
            private void onLoginFailed(String msg) {
                if (mChLoginCallback != null) {
                    // A failed SDK login becomes a LoginResult with status 404 carrying the SDK's
                    // message.
                    LoginResult result = new LoginResult();
                    result.setMsg(msg);
                    result.setStatus(404);
                    mChLoginCallback.onResult(result);
                }
            }


            @Subscribe(event = 13)
            private void onLogoutSucc() {
                // Logout success goes to the listener set by setLogoutListener, not to anything
                // passed to logout(); the failure event below does nothing.
                if (mChLogoutCallback != null) {
                    mChLogoutCallback.onResult();
                }
            }

            @Subscribe(event = 14)
            private void onLogoutFailed() {
            }


            @Subscribe(event = 7)
            private void onCreateOrderSucc(OrderInfo orderInfo) {
                // Order creation is only logged; no callback of the game is invoked here.
                if (orderInfo != null) {
                    Log.i("",
                            "此处为订单生成回调，客户端无支付成功回调，订单是否成功以服务端回调为准: callback orderInfo = "
                                    + new StringBuilder()
                                    .append(String.format("'orderId':'%s'",
                                            orderInfo.getOrderId()))
                                    .append(String.format("'orderAmount':'%s'",
                                            orderInfo.getOrderAmount()))
                                    .append(String.format("'payWay':'%s'",
                                            orderInfo.getPayWay()))
                                    .append(String.format("'payWayName':'%s'",
                                            orderInfo.getPayWayName())));
                }
            }

            @Subscribe(event = 8)
            private void onPayUserExit(OrderInfo orderInfo) {
                // Reports through the PayOrder that MasterAPI holds from the last reqPayOrder: a
                // non-null orderInfo from the SDK sets status 1 and a null one sets 404, each only
                // when a pay callback has been stored.
                PayOrder order = MasterAPI.getInstance().getPayOrder();
                if (orderInfo != null) {
                    StringBuilder callback = new StringBuilder()
                            .append(String.format("'orderId':'%s'", orderInfo.getOrderId()))
                            .append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()))
                            .append(String.format("'payWay':'%s'", orderInfo.getPayWay()))
                            .append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
                    if (mChPayCallback != null) {
                        order.setStatus(1);
                        order.setMsg("支付成功");
                        mChPayCallback.onResult(order);
                    }
                    Log.i("", "支付界面关闭: callback orderInfo = " + callback);
                } else {
                    if (mChPayCallback != null) {
                        order.setStatus(404);
                        order.setMsg("支付失败");
                        mChPayCallback.onResult(order);
                    }
                }
            }

            //退出游戏大厅
            @Subscribe(event = 15)
            private void onExitSucc() {
                // The exit is reported before the activity is finished; System.exit(0) then ends
                // the whole process, so onDestroy and its unregistering may never run.
                if (mChExitListener != null) {
                    mChExitListener.onExit(1, "退出游戏");
                }
                mGameActivity.finish();
                System.exit(0);
            }

            //取消退出游戏大厅
            @Subscribe(event = 16)
            private void onExitCanceled() {
                // Cancelling the SDK exit only notifies the listener with 404; the activity stays
                // open.
                if (mChExitListener != null) {
                    mChExitListener.onExit(404, "取消退出");
                }
            }
        };
        // 注册SDK 回调事件监听器
        ucGameSdk.registerSDKEventReceiver(sdkEventReceiver);
        Intent intent = activity.getIntent();
        String data = intent.getDataString();
        if (TextUtils.isEmpty(data)) {
            data = intent.getStringExtra("data");
        }
        // "appid" must hold a decimal integer string; a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of onCreate, after the receiver is
        // already registered.
        gameId = (String) MainSDK.getGameConfig().get("appid");
        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(Integer.parseInt(gameId));
        // Landscape orientation is fixed here and again in login.
        gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        // Only a missing activity is caught, and it is only printed, so the InitCallback is not
        // called on that path.
        try {
            ucGameSdk.initSdk(activity, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }

        // Checked after init and registration: an instance started with
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT is finished at once, and mRepeatCreate makes the
        // lifecycle hooks return early and onDestroy skip unregistering once.
        if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.i("", "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            mRepeatCreate = true;
            mGameActivity.finish();
            return;
        }

    }

    /**
     * Callback of the latest login(); the receiver's login success and failure handlers read it.
     */
    private LoginCallback mChLoginCallback;

    @Override
    public void login(LoginCallback callback) {
        mChLoginCallback = callback;
        // The real outcome comes later through the login events; only the not-initialised and
        // missing-activity cases are answered here, straight to the passed callback with status
        // 404.
        try {
            ParamInfo gameParamInfo = new ParamInfo();
            gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("gameParams", gameParamInfo);
            UCGameSdk.defaultSdk()
                    .login(mGameActivity, sdkParams);

        } catch (AliNotInitException | AliLackActivityException e) {
            LoginResult result = new LoginResult();
            result.setMsg("SDK未能正常初始化,请重启游戏");
            result.setStatus(404);
            callback.onResult(result);
        }
    }

    @Override
    public void logout() {
        // Failures are swallowed, so the game learns of a logout only through the success event
        // and mChLogoutCallback.
        try {
            UCGameSdk.defaultSdk()
                    .logout(mGameActivity, null);
        } catch (AliNotInitException | AliLackActivityException e) {
        }

    }

    /**
     * Set by pay() and reused by the event raised when the payment window closes.
     */
    private PayCallback mChPayCallback;
    private LogoutCallback mChLogoutCallback;
    private ExitListener mChExitListener;
    /**
     * Amount taken from the server's order response and sent to the SDK in place of the money
     * argument; it lives in a field, so it persists between pay calls.
     */
    private String money;
    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private SDKEventReceiver sdkEventReceiver;
    /**
     * Set only in onCreate; onDestroy checks it for null so that a destroy without an earlier
     * create does not unregister.
     */
    private UCGameSdk ucGameSdk;

    @Override
    public void pay(String productId, String userId, String money, String extData,
                    final PayCallback callback) {
        mChPayCallback = callback;
        CPParams c = new CPParams(
                (String) MainSDK.getGameConfig().get("CP_NAME"));
        // The same millisecond timestamp goes into the server order and into the SDK request as
        // callbackInfo, so both sides carry one value for this payment.
        final String currTime = String.valueOf(System.currentTimeMillis());
        c.put("callbackInfo", currTime);
        c.put("notifyUrl", "");
        c.put("accountId", accountId);
        c.put("gameId", gameId);
        MasterAPI.getInstance().reqPayOrder(productId, userId, money, extData, c, new PayCallback() {
            @Override
            public void onResult(PayOrder payOrder) {
                // Only an order answered with status 7 goes on to the SDK; for any other status
                // neither the SDK nor the callback is called.
                if (payOrder.getStatus() == 7) {
                    try {
                        // When the response has no "amount" key, optString leaves money as an
                        // empty string, and that is what the SDK receives.
                        JSONObject object = new JSONObject(payOrder.getResult());
                        SPChannelAPI.this.money = object.optString("amount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SDKParams sdkParams = new SDKParams();
                    sdkParams.put("callbackInfo", currTime);
                    sdkParams.put("notifyUrl", "");
                    sdkParams.put("amount", SPChannelAPI.this.money);
                    sdkParams.put("cpOrderId", payOrder.getOrderid());
                    sdkParams.put("accountId", accountId);
                    sdkParams.put("signType", "MD5");
                    // If parsing fails, sign stays empty and payOrder gets status 404 with the
                    // exception message, which the callback below reports.
                    String sign = "";
                    try {
                        JSONObject jsonObject = new JSONObject(payOrder.getResult());
                        sign = jsonObject.optString("sign");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        payOrder.setStatus(404);
                        payOrder.setMsg(e.getMessage());
                    }
                    sdkParams.put("sign", sign);

                    Log.e("SPSDK", "SDK PP:  " + sdkParams.toString());

                    // Each SDK error maps to status 404 with its own message, replacing any status
                    // set above.
                    try {
                        UCGameSdk.defaultSdk()
                                .pay(mGameActivity, sdkParams);
                    } catch (IllegalArgumentException e) {
                        payOrder.setStatus(404);
                        payOrder.setMsg("传入参数错误");
                    } catch (AliNotInitException e) {
                        payOrder.setStatus(404);
                        payOrder.setMsg("未初始化或正在初始化时异常");
                    } catch (AliLackActivityException e) {
                        payOrder.setStatus(404);
                        payOrder.setMsg("Activity为空");
                    }
                    // The callback receives payOrder right away, still status 7 when no error was
                    // set; closing the payment window later reports again through mChPayCallback,
                    // which holds this same callback.
                    if (callback != null) {
                        callback.onResult(payOrder);
                    }
                }
            }
        });
    }

    @Override
    public void setLogoutListener(LogoutCallback callback) {
        // Read only by the logout success handler; a null listener just makes that event do
        // nothing.
        mChLogoutCallback = callback;
    }

    @Override
    public void setGameData(final GameData mXGameData) {
        this.mXGameData = mXGameData;
        // Copies the GameData getters onto the SDK's role keys; IllegalArgumentException and the
        // SDK errors are swallowed, so a failed submit is silent.
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("roleId", mXGameData.getRoleId());//角色ID
        sdkParams.put("roleName", mXGameData.getRoleName());//角色名称
        sdkParams.put("roleLevel", mXGameData.getLevel());//角色等级
        sdkParams.put("roleCTime", mXGameData.getRoleCTime());//用户角色创建时间
        sdkParams.put("zoneId", mXGameData.getServerid());//区服ID
        sdkParams.put("zoneName", mXGameData.getServerName());//区服名称
        try {
            UCGameSdk.defaultSdk()
                    .submitRoleData(mGameActivity, sdkParams);
        } catch (IllegalArgumentException | AliNotInitException | AliLackActivityException e) {
        }

    }

    @Override
    public void exit(ExitListener chExitListener) {
        // Stored for the receiver's exit handlers. If the SDK cannot start its own exit, a
        // MainDialog is shown instead: cancel and 再玩一会 both report 404 and 退出 reports 1.
        mChExitListener = chExitListener;
        try {
            UCGameSdk.defaultSdk()
                    .exit(mGameActivity, null);
        } catch (AliNotInitException | AliLackActivityException e) {
            MainDialog dialog = new MainDialog(mGameActivity);
            dialog.setTitleText("退出游戏");
            dialog.setTipText("确定要退出游戏吗?");
            dialog.setCancelText("取消");
            dialog.setOtherText("再玩一会");
            dialog.setConfimText("退出");
            dialog.setOnCancelListener(new CancelExitClickListener(this, chExitListener, dialog));
            dialog.setOnOhterListener(new CancelExitDialogClickListener(this, chExitListener, dialog));
            dialog.setOnConfirmListener(new ConfirmExitClickListener(this, chExitListener, dialog));
            dialog.show();
        }
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Each lifecycle hook first stores the activity it is given, so SDK calls after a
        // recreation target the live activity.
        mGameActivity = activity;
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onDestroy(Activity activity) {

        mGameActivity = activity;

        // For the instance finished in onCreate, the flag is cleared and unregistering is skipped;
        // a later destroy of the kept activity then unregisters the receiver.
        if (mRepeatCreate) {
            mRepeatCreate = false;
            return;
        }
        // 注销SDK 回调事件监听器
        if (ucGameSdk != null) {
            // Unregistering stops event delivery to a receiver that reads mGameActivity and the
            // callback fields.
            ucGameSdk.unregisterSDKEventReceiver(sdkEventReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        mGameActivity = activity;
    }

    @Override
    public void onStart(Activity activity) {
        mGameActivity = activity;
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onResume(Activity activity) {
        mGameActivity = activity;
        if (mRepeatCreate) {
            // Only logs when the duplicate instance resumes, before it is destroyed.
            Log.i("onResume", "is repeat activity!");
            return;
        }
    }

    @Override
    public void onPause(Activity activity) {
        mGameActivity = activity;
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onStop(Activity activity) {
        mGameActivity = activity;

        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onRestart(Activity activity) {
        mGameActivity = activity;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // The new intent is not read; only the activity reference is refreshed.
        mGameActivity = activity;
        if (mRepeatCreate) {
            return;
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        mGameActivity = activity;
    }
}
