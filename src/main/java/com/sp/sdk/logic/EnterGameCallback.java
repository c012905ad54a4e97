/*
 * Receives the result of the enter-game report posted by GameSdkLogic.reportEnterGame and only
 * logs the server response or the failure message; the stored GameSdkLogic reference is never read
 * here.
 */
package com.sp.sdk.logic;

import com.sp.sdk.http.OKHttpCallback;
import com.sp.sdk.utils.LogUtil;

class EnterGameCallback extends OKHttpCallback{
    final GameSdkLogic gameSdkLogic;
    EnterGameCallback(GameSdkLogic gameSdkLogic) {
        this.gameSdkLogic = gameSdkLogic;
    }

    @Override
    public void onSuccess(String response, Object object) {
        LogUtil.e(LoginUrls.TAG, "进入游戏发送成功: " + response);
    }

    @Override
    public void onFailure(Exception e) {
        LogUtil.e(LoginUrls.TAG, "进入游戏发送失败: " + e.getMessage());
    }
}
