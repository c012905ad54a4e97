/*
 * Broadcast receiver that shows the intent's msg extra as a short toast.
 */
package com.sp.sdk.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sp.sdk.utils.ToastUtils;

/**
 * 显示XCommUtil.sendBroadcast发出的"com.sp.msg"消息
 */
public class MsgBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        // A missing or empty msg is ignored, so such a broadcast shows nothing.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.toastShort(context, msg);
        }
    }
}
