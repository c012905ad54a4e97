/*
 * Contract the game calls. It resembles IChannelAPI, but onCreate takes a screen orientation
 * instead of ConfigParams, pay names the product instead of the user, and setGameData takes an
 * extra dataType. It also adds validUser and showCertification.
 */
package com.sp.sdk.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sp.sdk.core.callback.CertificationCallback;
import com.sp.sdk.core.callback.ExitListener;
import com.sp.sdk.core.callback.InitCallback;
import com.sp.sdk.core.callback.LoginCallback;
import com.sp.sdk.core.callback.LogoutCallback;
import com.sp.sdk.core.callback.PayCallback;
import com.sp.sdk.entity.GameData;

/**
 * 游戏调用SDK的接口
 */
public interface IGameController {
    void onCreate(Activity activity, Bundle savedInstanceState, int screenOrientation, InitCallback initCallback);

    void login(LoginCallback callBack);

    void logout();

    void setLogoutListener(LogoutCallback logoutListener);

    /**
     * Unlike IChannelAPI.pay, no user id or extData is passed; product name and description are
     * passed instead.
     */
    void pay(String productId, String productName, String productDesc, String money, PayCallback callBack);

    /**
     * GameData also has its own dataType field, and this argument is passed beside it.
     */
    void setGameData(GameData gameData, int dataType);

    void validUser(String name, int type);

    void showCertification(CertificationCallback callback);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onBackPressed(Activity activity);

    void onDestroy(Activity activity);

    void exit(ExitListener exitListener);
}
