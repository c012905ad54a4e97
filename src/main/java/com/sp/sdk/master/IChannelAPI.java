/*
 * Contract a channel adapter implements. It covers setup with loaded config and an init callback,
 * then login, logout, payment and game-data reporting, with results coming back through their own
 * callbacks. It also forwards Activity lifecycle, result and permission events.
 */
package com.sp.sdk.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sp.sdk.core.callback.ExitListener;
import com.sp.sdk.core.callback.InitCallback;
import com.sp.sdk.core.callback.LoginCallback;
import com.sp.sdk.core.callback.LogoutCallback;
import com.sp.sdk.core.callback.PayCallback;
import com.sp.sdk.entity.ConfigParams;
import com.sp.sdk.entity.GameData;

/**
 * 渠道接入接口
 */
public interface IChannelAPI {
    /**
     * Receives ConfigParams already loaded, together with the callback that reports the setup
     * result.
     */
    void onCreate(Activity activity, Bundle savedInstanceState, ConfigParams configParams, InitCallback callback);

    void login(LoginCallback callback);

    void logout();

    /**
     * money is text; the outcome comes back to PayCallback as a PayOrder.
     */
    void pay(String productId, String userId, String money, String extData, PayCallback callback);

    /**
     * logout takes no callback, so logout notification arrives only through the listener set here.
     */
    void setLogoutListener(LogoutCallback callback);

    void setGameData(GameData gameData);

    void exit(ExitListener exitListener);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onDestroy(Activity activity);

    /**
     * These hooks receive the Activity on each call rather than keeping the one from onCreate.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onBackPressed(Activity activity);
}
