/*
 * Builds intents for the SDK's web page activity and for its in-app message broadcast.
 */
package com.sp.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class XCommUtil {
    /**
     * 打开SDK网页, 从Activity打开时以type为requestCode, 页面关闭后经onActivityResult回到SDK
     */
    public static void startWebViewActivity(Context context, String url, String postData, String mark, int type, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("url", url);
        intent.putExtra("postData", postData);
        intent.putExtra("mark", mark);
        intent.putExtra("type", type);
        // Only an Activity can start another one for a result, so type doubles as the request
        // code. A plain Context needs FLAG_ACTIVITY_NEW_TASK, and no result comes back to it.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, type);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 发送"com.sp.msg"消息, 由MsgBroadcastReceiver显示
     */
    public static void sendBroadcast(Context context, String msg) {
        Intent intent = new Intent("com.sp.msg");
        intent.putExtra("msg", msg);
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
